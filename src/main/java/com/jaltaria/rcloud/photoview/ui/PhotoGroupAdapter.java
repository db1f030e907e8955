/*
 * Shows photos grouped by date. Each outer row holds its own three-column grid backed by a nested
 * PhotoAdapter with no selection limit. All groups share the outer click, long-click and
 * selection-changed callbacks, so onSelectionChanged fires for a change in any group. Inner
 * adapters register in photoAdapters when their row is bound. The totals and bulk actions loop
 * over that set, so they cover only adapters bound since the last updatePhotoGroups.
 */
package com.jaltaria.rcloud.photoview.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.photoview.model.Photo;
import com.jaltaria.rcloud.photoview.model.PhotoGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.LazyInitializer;
import unnamed.SwitchingFunction2;

public final class PhotoGroupAdapter extends RecyclerView.Adapter<PhotoGroupAdapter.GroupViewHolder> {
   private List<PhotoGroup> photoGroups;
   private final Function2<? super Photo, ? super Integer, Unit> onPhotoClick;
   private final Function2<? super Photo, ? super Integer, Unit> onPhotoLongClick;
   private final Function0<Unit> onSelectionChanged;
   /**
    * Holds one entry per view holder, not per group, since each holder owns a single inner adapter
    * and PhotoAdapter keeps default identity equality. A holder rebound to another group keeps its
    * entry, and its adapter keeps its selected ids.
    */
   private final Set<PhotoAdapter> photoAdapters;

   // Bits in mask select the default value for the matching argument
   public PhotoGroupAdapter(List photoGroups, Function2<? super Photo, ? super Integer, Unit> onPhotoClick, Function2<? super Photo, ? super Integer, Unit> onPhotoLongClick, Function0<Unit> onSelectionChanged, int mask, DefaultConstructorMarker marker) {
      // Bit 1 defaults the group list, bit 4 the long-click callback and bit 8 the selection
      // callback; onPhotoClick has no default.
      this((mask & 1) != 0 ? CollectionsKt.emptyList() : photoGroups, onPhotoClick,
              (mask & 4) != 0 ? new SwitchingFunction2(8) : onPhotoLongClick,
              (mask & 8) != 0 ? new LazyInitializer(20) : onSelectionChanged);
   }

   public static Unit emptySelectionListener() {
      return Unit.INSTANCE;
   }

   public static Unit emptyPhotoClickListener(Photo photo, int position) {
      return Unit.INSTANCE;
   }

   /**
    * Each inner clearSelection calls onSelectionChanged, so the shared callback fires once per
    * registered adapter.
    */
   public final void clearAllSelections() {
      Iterator iterator = this.photoAdapters.iterator();

      while(iterator.hasNext()) {
         PhotoAdapter adapter = (PhotoAdapter)iterator.next();
         adapter.clearSelection();
      }
   }

   /**
    * Photos come in adapter registration order, then in each adapter's list order. Selected ids
    * missing from an adapter's current photos are left out.
    */
   public final List<Photo> getAllSelectedPhotos() {
      Iterable adapters = (Iterable)this.photoAdapters;
      Collection result = (Collection)(new ArrayList());
      Iterator iterator = adapters.iterator();

      while(iterator.hasNext()) {
         Object element = iterator.next();
         PhotoAdapter adapter = (PhotoAdapter)element;
         CollectionsKt.addAll(result, adapter.getSelectedPhotos());
      }

      return (List)result;
   }

   @Override
   public int getItemCount() {
      return this.photoGroups.size();
   }

   /**
    * Counts through getSelectedPhotos, so it matches getAllSelectedPhotos rather than the raw id
    * counts from getSelectedCount.
    */
   public final int getTotalSelectedCount() {
      int count = 0;

      PhotoAdapter adapter;
      for(Iterator iterator = this.photoAdapters.iterator(); iterator.hasNext(); count += adapter.getSelectedPhotos().size()) {
         adapter = (PhotoAdapter)iterator.next();
      }

      return count;
   }

   /**
    * Sums getSize of every selected photo per adapter, then across adapters, in long arithmetic.
    */
   public final long getTotalSelectedSize() {
      long totalSize = 0L;
      Iterator adapterIterator = this.photoAdapters.iterator();

      while(adapterIterator.hasNext()) {
         PhotoAdapter adapter = (PhotoAdapter)adapterIterator.next();
         Iterator photoIterator = adapter.getSelectedPhotos().iterator();
         long adapterSize = 0L;

         while(photoIterator.hasNext()) {
            adapterSize += ((Photo)photoIterator.next()).getSize();
         }

         totalSize += adapterSize;
      }

      return totalSize;
   }

   @Override
   public void onBindViewHolder(GroupViewHolder holder, int position) {
      PhotoGroup group = (PhotoGroup)this.photoGroups.get(position);
      holder.bind(group);
   }

   @Override
   public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo_group, parent, false);
      return new GroupViewHolder(view);
   }

   /**
    * Inner adapters have no limit, so each selects all its photos, and the shared callback fires
    * once per adapter.
    */
   public final void selectAllPhotos() {
      Iterator iterator = this.photoAdapters.iterator();

      while(iterator.hasNext()) {
         PhotoAdapter adapter = (PhotoAdapter)iterator.next();
         adapter.selectAll();
      }
   }

   public final void updatePhotoGroups(List<PhotoGroup> groups) {
      // Clearing the registry first drops the old rows' selections from every total; rows bound
      // after the refresh register again.
      this.photoAdapters.clear();
      this.photoGroups = groups;
      this.notifyDataSetChanged();
   }

   public PhotoGroupAdapter(List<PhotoGroup> photoGroups, Function2<? super Photo, ? super Integer, Unit> onPhotoClick, Function2<? super Photo, ? super Integer, Unit> onPhotoLongClick, Function0<Unit> onSelectionChanged) {
      super();
      this.photoGroups = photoGroups;
      this.onPhotoClick = onPhotoClick;
      this.onPhotoLongClick = onPhotoLongClick;
      this.onSelectionChanged = onSelectionChanged;
      this.photoAdapters = new LinkedHashSet<>();
   }

   public final class GroupViewHolder extends RecyclerView.ViewHolder {
      private final TextView dateText;
      private final RecyclerView photosRecyclerView;
      private final PhotoAdapter photoAdapter;

      public GroupViewHolder(View itemView) {
         super(itemView);
         View view = itemView.findViewById(R.id.tv_date);
         this.dateText = (TextView)view;
         view = itemView.findViewById(R.id.rv_photos);
         this.photosRecyclerView = (RecyclerView)view;
         // Mask 17: default photo list and no selection limit
         this.photoAdapter = new PhotoAdapter((List)null, PhotoGroupAdapter.this.onPhotoClick, PhotoGroupAdapter.this.onPhotoLongClick, PhotoGroupAdapter.this.onSelectionChanged, 0, 17, (DefaultConstructorMarker)null);
         // Each group shows its photos in three columns.
         this.photosRecyclerView.setLayoutManager(new GridLayoutManager(itemView.getContext(), 3));
         this.photosRecyclerView.setAdapter(this.photoAdapter);
         this.photosRecyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(itemView.getContext(), R.anim.layout_animation_fade_in));
      }

      public final void bind(PhotoGroup group) {
         this.dateText.setText(group.getDate());
         this.photoAdapter.updatePhotos(group.getPhotos());
         // Runs on every bind; repeats are ignored because the set already holds this holder's
         // adapter.
         PhotoGroupAdapter.this.photoAdapters.add(this.photoAdapter);
         // Replays the fade-in animation each time the row shows a group.
         this.photosRecyclerView.scheduleLayoutAnimation();
      }
   }
}
