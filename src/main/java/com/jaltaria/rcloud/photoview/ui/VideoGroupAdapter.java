package com.jaltaria.rcloud.photoview.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.photoview.model.Video;
import com.jaltaria.rcloud.photoview.model.VideoGroup;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.NoOpSelectionListener;
import unnamed.SwitchingFunction2;

/**
 * 分组视频列表适配器
 */
public final class VideoGroupAdapter extends RecyclerView.Adapter<VideoGroupAdapter.GroupViewHolder> {
    
    private List<VideoGroup> videoGroups;
    private final Function2<? super Video, ? super Integer, Unit> onVideoClick;
    private final Function2<? super Video, ? super Integer, Unit> onVideoLongClick;
    private final Function0<Unit> onSelectionChanged;
    /**
     * Holds the child adapters that have been bound, and every aggregate selection call goes
     * through it. Groups whose rows were never bound are not counted. Re-adding the same adapter
     * on rebind has no effect.
     */
    private final Set<VideoAdapter> adapters = new LinkedHashSet<VideoAdapter>();
    
    public VideoGroupAdapter(List<VideoGroup> videoGroups,
                      Function2<? super Video, ? super Integer, Unit> onVideoClick,
                      Function2<? super Video, ? super Integer, Unit> onVideoLongClick,
                      Function0<Unit> onSelectionChanged) {
        super();
        this.videoGroups = videoGroups;
        this.onVideoClick = onVideoClick;
        this.onVideoLongClick = onVideoLongClick;
        this.onSelectionChanged = onSelectionChanged;
    }

    // mask 中置位的参数使用默认值
    public VideoGroupAdapter(List videoGroups,
                      Function2<? super Video, ? super Integer, Unit> onVideoClick,
                      Function2<? super Video, ? super Integer, Unit> onVideoLongClick,
                      Function0<Unit> onSelectionChanged,
                      int mask,
                      DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? CollectionsKt.emptyList() : videoGroups,
                onVideoClick,
                (mask & 4) != 0 ? new SwitchingFunction2(25) : onVideoLongClick,
                (mask & 8) != 0 ? new NoOpSelectionListener(5) : onSelectionChanged);
    }

    private static Unit ignoreVideoClick(Video video, int position) {
        return Unit.INSTANCE;
    }

    private static Unit ignoreSelectionChange() {
        return Unit.INSTANCE;
    }

    public static Unit noOpAction() {
        return ignoreSelectionChange();
    }

    public static Unit noOpVideoAction(Video video, int position) {
        return ignoreVideoClick(video, position);
    }
    
    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_photo_group, parent, false);
        return new GroupViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
        holder.bind(videoGroups.get(position));
    }
    
    @Override
    public int getItemCount() {
        return videoGroups.size();
    }
    
    public void updateVideoGroups(List<VideoGroup> newVideoGroups) {
        // Cleared before the new data binds; holders re-add their adapters as they rebind.
        adapters.clear();
        this.videoGroups = newVideoGroups;
        notifyDataSetChanged();
    }
    
    public void selectAllVideos() {
        // Each child fires onSelectionChanged itself, so the callback runs once per tracked
        // adapter.
        for (VideoAdapter adapter : adapters) {
            adapter.selectAll();
        }
    }
    
    public void clearAllSelections() {
        for (VideoAdapter adapter : adapters) {
            adapter.clearSelection();
        }
    }
    
    public int getTotalSelectedCount() {
        int count = 0;
        // This counts only selected videos present in each child's current list.
        for (VideoAdapter adapter : adapters) {
            count += adapter.getSelectedVideos().size();
        }
        return count;
    }
    
    public long getTotalSelectedSize() {
        long totalSize = 0;
        for (VideoAdapter adapter : adapters) {
            // Only videos present in each child's current list add to the total; sizes 5 and 7 sum
            // to 12.
            for (Video video : adapter.getSelectedVideos()) {
                totalSize += video.getSize();
            }
        }
        return totalSize;
    }
    
    public List<Video> getAllSelectedVideos() {
        List<Video> selectedVideos = new ArrayList<Video>();
        for (VideoAdapter adapter : adapters) {
            // Order follows when each adapter first joined the set, then each group's list order.
            CollectionsKt.addAll(selectedVideos, adapter.getSelectedVideos());
        }
        return selectedVideos;
    }
    
    public final class GroupViewHolder extends RecyclerView.ViewHolder {

        private final TextView dateText;
        private final RecyclerView recyclerView;
        private final VideoAdapter adapter;
        
        public GroupViewHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.tv_date);
            recyclerView = itemView.findViewById(R.id.rv_photos);
            // Mask 1 makes the child start with an empty list instead of the null list. The listeners pass
            // through unchanged.
            adapter = new VideoAdapter(null,
                    onVideoClick,
                    onVideoLongClick,
                    onSelectionChanged,
                    1,
                    null
            );
            // Each holder builds one child adapter and one 4-column grid once, then reuses them
            // across binds.
            recyclerView.setLayoutManager(new GridLayoutManager(itemView.getContext(), 4));
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutAnimation(
                    AnimationUtils.loadLayoutAnimation(itemView.getContext(), R.anim.layout_animation_fade_in)
            );
        }
        
        public void bind(VideoGroup videoGroup) {
            dateText.setText(videoGroup.getDate());
            // Selection state lives in the holder's child adapter, so it follows the holder rather
            // than the group.
            adapter.updateVideos(videoGroup.getVideos());
            adapters.add(adapter);
            // Replays the fade-in each time the row is bound.
            recyclerView.scheduleLayoutAnimation();
        }
    }

}
