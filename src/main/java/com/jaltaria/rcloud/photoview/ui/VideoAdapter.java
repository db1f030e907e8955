/*
 * Shows a grid of video thumbnails with duration labels and lets the user pick videos, numbering
 * each pick by its order. Selection is a LinkedHashSet of video ids whose insertion order is the
 * pick order. shareSelection can swap in a set shared with other adapters, so the set may hold ids
 * that are not in this list. Each bind reads the set to draw the overlay and the pick number.
 * Every method that changes the list or the set notifies the adapter so the affected rows rebind,
 * and selection changes then run onSelectionChanged. The holder's static handlers send a thumbnail
 * click to onVideoClick and a select-box click to toggleSelection.
 */
package com.jaltaria.rcloud.photoview.ui;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.load.resource.gif.GifOptions;
import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.photoview.model.Video;
import com.jaltaria.rcloud.photoview.utils.VideoUtils;
import com.jaltaria.rcloud.theme.TraceColorManager;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.NoOpSelectionListener;
import unnamed.SwitchingFunction2;
import unnamed.VideoClickListener;

/**
 * 视频列表适配器
 */
public final class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {
    
    /**
     * Replaced, not copied, by updateVideos; it is indexed by adapter position, so it must not
     * change without a notify call.
     */
    private List<Video> videos;
    private final Function2<? super Video, ? super Integer, Unit> onVideoClick;
    private final Function2<? super Video, ? super Integer, Unit> onVideoLongClick;
    private final Function0<Unit> onSelectionChanged;
    
    // 选中的视频ID集合
    private LinkedHashSet<Long> selected = new LinkedHashSet<Long>();
    
    /**
     * Stores the list and callbacks as given; onSelectionChanged runs at the end of selectAll,
     * clearSelection and toggleSelection.
     */
    public VideoAdapter(List<Video> videos,
                      Function2<? super Video, ? super Integer, Unit> onVideoClick,
                      Function2<? super Video, ? super Integer, Unit> onVideoLongClick,
                      Function0<Unit> onSelectionChanged) {
        super();
        this.videos = videos;
        this.onVideoClick = onVideoClick;
        this.onVideoLongClick = onVideoLongClick;
        this.onSelectionChanged = onSelectionChanged;
    }

    // mask 中置位的参数使用默认值
    public VideoAdapter(List videos,
                      Function2<? super Video, ? super Integer, Unit> onVideoClick,
                      Function2<? super Video, ? super Integer, Unit> onVideoLongClick,
                      Function0<Unit> onSelectionChanged,
                      int mask,
                      DefaultConstructorMarker marker) {
        // Bits 1, 4 and 8 of mask swap in defaults for the list, the long-click callback and the
        // selection callback. No bit replaces onVideoClick, so it is always the caller's. With
        // mask 1 a null list becomes an empty one, so getItemCount returns 0 instead of failing.
        this((mask & 1) != 0 ? CollectionsKt.emptyList() : videos,
                onVideoClick,
                (mask & 4) != 0 ? new SwitchingFunction2(23) : onVideoLongClick,
                (mask & 8) != 0 ? new NoOpSelectionListener(4) : onSelectionChanged);
    }

    /**
     * Both helpers ignore their arguments and always return Unit.INSTANCE.
     */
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
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because RecyclerView attaches item views itself; the
        // layout must contain every view id the holder looks up.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_photo, parent, false);
        return new VideoViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        holder.bind(videos.get(position), position);
    }
    
    @Override
    public int getItemCount() {
        return videos.size();
    }
    
    /**
     * Takes the new list as is and rebinds every row. Ids selected from the old list stay in the
     * set, and onSelectionChanged is not called.
     */
    public void updateVideos(List<Video> newVideos) {
        this.videos = newVideos;
        notifyDataSetChanged();
    }
    
    /**
     * Makes this adapter read and change the given set, so that a selection follows the videos
     * and not the adapter that shows them.
     */
    void shareSelection(LinkedHashSet<Long> selection) {
        // Later reads and writes go to the given set; ids already in the previous set are not
        // carried over.
        this.selected = selection;
    }

    public void selectAll() {
        // Clearing first empties the whole set, including picks from any other list sharing it.
        // Afterwards only this list's videos are selected, in list order, so they are numbered 1
        // to n.
        selected.clear();
        // 将当前列表中的视频ID全部添加到选中集合
        List<Long> ids = new ArrayList<Long>(CollectionsKt.collectionSizeOrDefault(videos, 10));
        for (Video video : videos) {
            ids.add(video.getId());
        }
        selected.addAll(ids);
        notifyDataSetChanged();
        onSelectionChanged.invoke();
    }
    
    public void clearSelection() {
        // Empties the whole set, shared or not, then redraws all rows before the callback runs.
        selected.clear();
        notifyDataSetChanged();
        onSelectionChanged.invoke();
    }
    
    public boolean isSelected(long videoId) {
        return selected.contains(videoId);
    }
    
    /**
     * Counts every id in the set, including ids from other lists that share it.
     */
    public int getSelectedCount() {
        return selected.size();
    }

    /**
     * 切换选中状态，取消选中时同时刷新其余选中项的序号
     */
    public void toggleSelection(long videoId, int position) {
        // Adding redraws only this row, because the new id goes last in the set and earlier picks
        // keep their numbers. Removing shifts the number of every later pick, so those rows are
        // redrawn too.
        if (selected.contains(videoId)) {
            selected.remove(videoId);
            
            // 保存下当前选中项的列表，用于后续更新位置变化
            List<Long> currentSelectedPositions = CollectionsKt.toList(selected);
            
            // 更新自身
            notifyItemChanged(position);
            
            // 更新其他所有选中项的序号
            for (Long id : currentSelectedPositions) {
                // Example: picks A, B and C show 1, 2 and 3; removing A redraws this row, then
                // finds B and C in this list and redraws them as 1 and 2. Ids not in this list
                // leave pos at -1 and are skipped. The search is linear, so the cost grows with
                // picks times videos.
                int pos = -1;
                int index = 0;
                for (Video v : videos) {
                    if (v.getId() == id) {
                        pos = index;
                        break;
                    }
                    index++;
                }
                if (pos != -1) {
                    // 只更新序号，不更新其他不必要的元素
                    if (pos != position) {
                        // This row was already notified above, so it is not notified twice.
                        notifyItemChanged(pos);
                    }
                }
            }
        } else {
            selected.add(videoId);
            notifyItemChanged(position);
        }
        
        // Runs after the notify calls, for both adding and removing.
        onSelectionChanged.invoke();
    }
    
    /**
     * The result is in list order, not pick order, and leaves out set ids that are not in this
     * list.
     */
    public List<Video> getSelectedVideos() {
        List<Video> result = new ArrayList<Video>();
        for (Video v : videos) {
            if (selected.contains(v.getId())) {
                result.add(v);
            }
        }
        return result;
    }
    
    public final class VideoViewHolder extends RecyclerView.ViewHolder {

        private final ImageView imageView;
        private final CardView durationContent;
        private final TextView durationText;
        private final View selectedOverlay;
        private final TraceMaterialCardView cardSelect;
        private final View selectContainer;
        private final TextView tvSelectNumber;
        
        /**
         * Looks up the views once per holder, so bind only updates them.
         */
        public VideoViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_photo);
            durationContent = itemView.findViewById(R.id.tv_content);
            durationText = itemView.findViewById(R.id.tv_duration);
            selectedOverlay = itemView.findViewById(R.id.view_selected_overlay);
            cardSelect = itemView.findViewById(R.id.card_select);
            selectContainer = itemView.findViewById(R.id.rl_select_container);
            tvSelectNumber = itemView.findViewById(R.id.tv_select_number);
        }

        /**
         * The view argument is not used by either handler.
         */
        public static void handleImageClick(VideoAdapter adapter, Video video, int position, View view) {
            onImageClick(adapter, video, position, view);
        }

        public static void handleSelectClick(VideoAdapter adapter, Video video, int position, View view) {
            onSelectClick(adapter, video, position, view);
        }

        private static void onImageClick(VideoAdapter adapter, Video video, int position, View view) {
            adapter.onVideoClick.invoke(video, position);
        }

        private static void onSelectClick(VideoAdapter adapter, Video video, int position, View view) {
            adapter.toggleSelection(video.getId(), position);
        }

        public void bind(Video video, final int position) {
            // Skips the disk cache, so each bind decodes from the uri again. RGB_565 uses two
            // bytes per pixel instead of four, and the placeholder also stands in when loading
            // fails.
            Glide.with(itemView.getContext())
                    .asDrawable()
                    .load(video.getUri())
                    .set(Downsampler.DECODE_FORMAT, DecodeFormat.PREFER_RGB_565)
                    .set(GifOptions.DECODE_FORMAT, DecodeFormat.PREFER_RGB_565)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .placeholder(R.drawable.placeholder_bg)
                    .error(R.drawable.placeholder_bg)
                    .centerCrop()
                    .into(imageView);

            durationContent.setVisibility(View.VISIBLE);
            String timeStr = VideoUtils.INSTANCE.formatDuration(video.getDuration());
            durationText.setText(timeStr);

            // Both branches set the overlay, the card colour and the number, so a recycled holder
            // never keeps a previous video's selection look.
            if (isSelected(video.getId())) {
                selectedOverlay.setVisibility(View.VISIBLE);
                cardSelect.setCardBackgroundColor(TraceColorManager.INSTANCE.getColor(
                        "colorPrimary",
                        0xFF0266D6
                ));

                // 获取选择序号并显示
                // The set keeps selection order and may hold other lists' picks, so the shown
                // number counts this list's picks up to this one. The third one selected shows "3".
                int selectNumber = 1;
                for (Long id : selected) {
                    if (id == video.getId()) {
                        break;
                    }
                    for (Video other : videos) {
                        if (other.getId() == id) {
                            selectNumber++;
                            break;
                        }
                    }
                }
                tvSelectNumber.setText(String.valueOf(selectNumber));
                tvSelectNumber.setVisibility(View.VISIBLE);
                // Starting again from alpha 0 replays a 200 ms fade-in on every bind, including
                // the rebinds that toggleSelection triggers for renumbered picks.
                tvSelectNumber.setAlpha(0f);
                tvSelectNumber.animate().alpha(1f).setDuration(200).start();
            } else {
                selectedOverlay.setVisibility(View.GONE);
                // Black at alpha 51 out of 255, about 20% opaque.
                cardSelect.setCardBackgroundColor(Color.argb(51, 0, 0, 0));
                tvSelectNumber.setVisibility(View.GONE);
            }

            selectContainer.setVisibility(View.VISIBLE);

            // Listeners are rebuilt on each bind and capture this bind's video and position, so
            // callbacks get the position from the latest bind.
            imageView.setOnClickListener(new VideoClickListener(VideoAdapter.this, video, position, 0));
            imageView.setOnLongClickListener(view -> {
                onVideoLongClick.invoke(video, position);
                // Returning true consumes the long press, so Android does not also deliver a
                // click.
                return true;
            });
            selectContainer.setOnClickListener(new VideoClickListener(VideoAdapter.this, video, position, 1));
        }
    }
}
