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
     * Holds the child adapters that have been bound, to clear and redraw their selections.
     * Re-adding the same adapter on rebind has no effect.
     */
    private final Set<VideoAdapter> adapters = new LinkedHashSet<VideoAdapter>();
    /**
     * The selected video ids of every group, in pick order. All child adapters share this set, so a
     * group keeps its selection whichever holder binds it.
     */
    private final LinkedHashSet<Long> selected = new LinkedHashSet<Long>();
    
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
        // Every group's videos, bound or not; the callback runs once.
        selected.clear();
        for (VideoGroup group : videoGroups) {
            for (Video video : group.getVideos()) {
                selected.add(video.getId());
            }
        }
        for (VideoAdapter adapter : adapters) {
            adapter.notifyDataSetChanged();
        }
        onSelectionChanged.invoke();
    }
    
    public void clearAllSelections() {
        for (VideoAdapter adapter : adapters) {
            adapter.clearSelection();
        }
    }
    
    public int getTotalSelectedCount() {
        // This counts only selected videos present in the current groups.
        return getAllSelectedVideos().size();
    }
    
    public long getTotalSelectedSize() {
        long totalSize = 0;
        // Only videos present in the current groups add to the total; sizes 5 and 7 sum to 12.
        for (Video video : getAllSelectedVideos()) {
            totalSize += video.getSize();
        }
        return totalSize;
    }
    
    public List<Video> getAllSelectedVideos() {
        List<Video> selectedVideos = new ArrayList<Video>();
        for (VideoGroup group : videoGroups) {
            // Order follows the groups, then each group's list order.
            for (Video video : group.getVideos()) {
                if (selected.contains(video.getId())) {
                    selectedVideos.add(video);
                }
            }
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
            adapter.shareSelection(selected);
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
            // The selection is the shared set, so it follows the videos rather than the holder.
            adapter.updateVideos(videoGroup.getVideos());
            adapters.add(adapter);
            // Replays the fade-in each time the row is bound.
            recyclerView.scheduleLayoutAnimation();
        }
    }

}
