/*
 * Lists photo folders. Each row shows the folder name, its photo count in parentheses and a
 * Glide-loaded cover image, plus a check icon when the name equals selectedFolderName. Row taps go
 * to onFolderClick. setSelectedFolder and updateFolders replace their state and refresh every row.
 */
package com.jaltaria.rcloud.photoview.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.photoview.model.PhotoFolder;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import unnamed.ViewClickDispatcher;

public final class PhotoFolderAdapter extends RecyclerView.Adapter<PhotoFolderAdapter.FolderViewHolder> {
   private List<PhotoFolder> folders;
   private final Function1<? super PhotoFolder, Unit> onFolderClick;
   /**
    * Selection is matched by name, so two folders with the same name would both show the icon. It
    * starts at a fixed default name, and a row is marked only if its name is exactly equal to it.
    */
   private String selectedFolderName;

   // Bit 1 of mask selects an empty folder list
   public PhotoFolderAdapter(List folders, Function1<? super PhotoFolder, Unit> onFolderClick, int mask, DefaultConstructorMarker marker) {
      this((mask & 1) != 0 ? CollectionsKt.emptyList() : folders, onFolderClick);
   }

   @Override
   public int getItemCount() {
      // Counts the current folder list, which updateFolders replaces as a whole.
      return this.folders.size();
   }

   @Override
   public void onBindViewHolder(FolderViewHolder holder, int position) {
      PhotoFolder folder = (PhotoFolder)this.folders.get(position);
      holder.bind(folder);
   }

   @Override
   public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo_folder, parent, false);
      return new FolderViewHolder(view);
   }

   /**
    * A full refresh is needed because both the old and the new selected rows must redraw, and the
    * adapter tracks only names, not positions.
    */
   public final void setSelectedFolder(String folderName) {
      this.selectedFolderName = folderName;
      this.notifyDataSetChanged();
   }

   /**
    * The selection name is kept, so the icon reappears on any folder in the new list that has the
    * same name.
    */
   public final void updateFolders(List<PhotoFolder> newFolders) {
      this.folders = newFolders;
      this.notifyDataSetChanged();
   }

   public PhotoFolderAdapter(List<PhotoFolder> folders, Function1<? super PhotoFolder, Unit> onFolderClick) {
      super();
      this.folders = folders;
      this.onFolderClick = onFolderClick;
      this.selectedFolderName = "最近照片";
   }

   public final class FolderViewHolder extends RecyclerView.ViewHolder {
      private final ImageView folderCover;
      private final TextView folderName;
      private final TextView photoCount;
      private final ImageView selectedIcon;

      public FolderViewHolder(View itemView) {
         super(itemView);
         View view = itemView.findViewById(R.id.iv_folder_cover);
         this.folderCover = (ImageView)view;
         view = itemView.findViewById(R.id.tv_folder_name);
         this.folderName = (TextView)view;
         view = itemView.findViewById(R.id.tv_photo_count);
         this.photoCount = (TextView)view;
         view = itemView.findViewById(R.id.iv_selected);
         this.selectedIcon = (ImageView)view;
      }

      public static void onItemClick(PhotoFolderAdapter adapter, PhotoFolder folder, View view) {
         adapter.onFolderClick.invoke(folder);
      }

      public final void bind(PhotoFolder folder) {
         this.folderName.setText(folder.getName());
         // With a photo count of 12, the row reads (12).
         this.photoCount.setText("(" + folder.getPhotoCount() + ")");
         // 0 and 8 are View.VISIBLE and View.GONE.
         this.selectedIcon.setVisibility(Intrinsics.areEqual(folder.getName(), PhotoFolderAdapter.this.selectedFolderName) ? 0 : 8);
         // A folder without a cover photo shows the placeholder drawable instead of starting a
         // load.
         if (folder.getCoverPhoto() != null) {
            RequestBuilder request = (RequestBuilder)((RequestBuilder)((RequestBuilder)Glide.with(this.itemView.getContext()).asDrawable().load(folder.getCoverPhoto()).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)).transition(DrawableTransitionOptions.withCrossFade()).placeholder(R.drawable.placeholder_bg)).error(R.drawable.placeholder_bg);
            ((RequestBuilder)request.centerCrop()).into(this.folderCover);
         } else {
            // Clearing cancels any pending Glide load on this recycled view, so an earlier
            // folder's cover can't arrive later over the placeholder.
            Glide.with(this.itemView.getContext()).clear(this.folderCover);
            this.folderCover.setImageResource(R.drawable.placeholder_bg);
         }

         // A new listener on each bind ties the row to the folder it shows now.
         this.itemView.setOnClickListener(new ViewClickDispatcher(PhotoFolderAdapter.this, folder, 3));
      }
   }
}
