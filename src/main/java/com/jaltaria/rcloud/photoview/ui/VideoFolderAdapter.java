/*
 * Lists video folders with a cover thumbnail, a name and a video count, and marks the folder whose
 * name equals selectedFolderName. The list and the marked name change only through methods that
 * rebind every row. handleClick passes the folder to onFolderClick. Matching is by name, so two
 * folders with the same name are both marked.
 */
package com.jaltaria.rcloud.photoview.ui;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.gif.GifOptions;
import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.photoview.model.VideoFolder;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import unnamed.ViewClickDispatcher;

/**
 * 视频文件夹列表适配器
 */
public final class VideoFolderAdapter extends RecyclerView.Adapter<VideoFolderAdapter.FolderViewHolder> {
    
    /**
     * Replaced, not copied, by updateFolders.
     */
    private List<VideoFolder> folders;
    private final Function1<? super VideoFolder, Unit> onFolderClick;
    /**
     * Starts as a fixed folder name, so the folder with that name is marked before any
     * setSelectedFolder call; it is compared by equality, not identity.
     */
    private String selectedFolderName = "最近视频";
    
    public VideoFolderAdapter(List<VideoFolder> folders, Function1<? super VideoFolder, Unit> onFolderClick) {
        super();
        this.folders = folders;
        this.onFolderClick = onFolderClick;
    }

    // mask 中置位的参数使用默认值
    public VideoFolderAdapter(List folders, Function1<? super VideoFolder, Unit> onFolderClick, int mask, DefaultConstructorMarker marker) {
        // Only bit 1 of mask is read: when set, the given list is replaced by an empty one.
        // onFolderClick is always the caller's.
        this((mask & 1) != 0 ? CollectionsKt.emptyList() : folders, onFolderClick);
    }
    
    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_photo_folder, parent, false);
        return new FolderViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position) {
        holder.bind(folders.get(position));
    }
    
    @Override
    public int getItemCount() {
        return folders.size();
    }
    
    /**
     * Takes the list as is and keeps the marked name, so a folder with that name in the new list
     * shows as marked.
     */
    public void updateFolders(List<VideoFolder> newFolders) {
        this.folders = newFolders;
        notifyDataSetChanged();
    }
    
    /**
     * Rebinds all rows because both the previously marked row and the new one must update; a name
     * that matches no folder marks none.
     */
    public void setSelectedFolder(String folderName) {
        this.selectedFolderName = folderName;
        notifyDataSetChanged();
    }
    
    public final class FolderViewHolder extends RecyclerView.ViewHolder {

        private final ImageView folderCover;
        private final TextView folderName;
        private final TextView videoCount;
        private final ImageView selectedIcon;
        
        public FolderViewHolder(View itemView) {
            super(itemView);
            folderCover = itemView.findViewById(R.id.iv_folder_cover);
            folderName = itemView.findViewById(R.id.tv_folder_name);
            videoCount = itemView.findViewById(R.id.tv_photo_count);
            selectedIcon = itemView.findViewById(R.id.iv_selected);
        }

        /**
         * The view argument is not used.
         */
        public static void handleClick(VideoFolderAdapter adapter, VideoFolder folder, View view) {
            onItemClick(adapter, folder, view);
        }

        private static void onItemClick(VideoFolderAdapter adapter, VideoFolder folder, View view) {
            adapter.onFolderClick.invoke(folder);
        }
        
        public void bind(VideoFolder folder) {
            folderName.setText(folder.getName());
            // A count of 12 shows as (12).
            videoCount.setText("("+folder.getVideoCount()+")");
            // Intrinsics.areEqual compares with equals and treats two nulls as equal, so a null
            // name matches a null selection.
            selectedIcon.setVisibility(Intrinsics.areEqual(folder.getName(), selectedFolderName)
                    ? View.VISIBLE : View.GONE);

            // Decodes at 80 by 80 pixels with the disk cache enabled, unlike the video grid, which
            // caches nothing on disk.
            if (folder.getCoverVideo() != null) {
                Glide.with(itemView.getContext())
                        .as(Drawable.class)
                        .load(folder.getCoverVideo())
                        .override(80, 80)
                        .set(Downsampler.DECODE_FORMAT, DecodeFormat.PREFER_RGB_565)
                        .set(GifOptions.DECODE_FORMAT, DecodeFormat.PREFER_RGB_565)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .centerCrop()
                        .into(folderCover);
            } else {
                // Cancels any load still pending for this recycled view first, so that load cannot
                // later overwrite the placeholder.
                Glide.with(itemView.getContext()).clear(folderCover);
                folderCover.setImageResource(R.drawable.placeholder_bg);
            }
            
            // A new listener is created on each bind and captures this bind's folder.
            itemView.setOnClickListener(new ViewClickDispatcher(
                    VideoFolderAdapter.this,
                    folder,
                    13
                    ));

        }
    }
}
