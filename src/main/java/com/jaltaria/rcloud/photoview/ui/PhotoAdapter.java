/*
 * Binds a grid of photos and tracks a numbered multi-selection by photo id. selectedPhotos keeps
 * ids in the order they were picked, which gives each selected cell its 1-based badge number.
 * maxSelection caps the selection, and cells refresh when the cap is reached or left so unpickable
 * cells look disabled. Selection changes come from taps on a cell's select control or from
 * selectAll, setSelectedIds and clearSelection, and each change ends in onSelectionChanged. Image
 * taps and long presses go to the caller's callbacks with the photo and its position.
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
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.load.resource.gif.GifOptions;
import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.photoview.model.Photo;
import com.jaltaria.rcloud.theme.TraceColorManager;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;

import java.util.AbstractCollection;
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
import unnamed.PhotoClickDispatcher;
import unnamed.SwitchingFunction2;

public final class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {
   /**
    * Replaced as a whole by updatePhotos and only read here, never modified.
    */
   private List<Photo> photos;
   private final Function2<? super Photo, ? super Integer, Unit> onPhotoClick;
   private final Function2<? super Photo, ? super Integer, Unit> onPhotoLongClick;
   private final Function0<Unit> onSelectionChanged;
   /**
    * The upper bound on selectedPhotos' size; the default constructor passes Integer.MAX_VALUE
    * when no limit is given.
    */
   private final int maxSelection;
   /**
    * Insertion order matters: bind numbers each selected cell by its id's position in this set,
    * and getSelectedIds exposes that order.
    */
   private final LinkedHashSet<Long> selectedPhotos;

   // Bits in mask select the default value for the matching argument
   public PhotoAdapter(List photos, Function2<? super Photo, ? super Integer, Unit> onPhotoClick, Function2<? super Photo, ? super Integer, Unit> onPhotoLongClick, Function0<Unit> onSelectionChanged, int maxSelection, int mask, DefaultConstructorMarker marker) {
      // Bit 1 defaults the photo list, bit 4 the long-click callback, bit 8 the selection callback
      // and bit 16 the limit; onPhotoClick has no default. For example, mask 17 gives an empty
      // list and a limit of Integer.MAX_VALUE.
      this((mask & 1) != 0 ? CollectionsKt.emptyList() : photos, onPhotoClick,
              (mask & 4) != 0 ? new SwitchingFunction2(7) : onPhotoLongClick,
              (mask & 8) != 0 ? new LazyInitializer(18) : onSelectionChanged,
              (mask & 16) != 0 ? Integer.MAX_VALUE : maxSelection);
   }

   public static Unit emptyPhotoClickListener(Photo photo, int position) {
      return Unit.INSTANCE;
   }

   public static Unit emptySelectionListener() {
      return Unit.INSTANCE;
   }

   /**
    * A full refresh is needed because any visible cell may be showing a number or the disabled
    * look.
    */
   public final void clearSelection() {
      this.selectedPhotos.clear();
      this.notifyDataSetChanged();
      this.onSelectionChanged.invoke();
   }

   @Override
   public int getItemCount() {
      return this.photos.size();
   }

   public final List<Photo> getPhotos() {
      return this.photos;
   }

   public final int getSelectedCount() {
      return this.selectedPhotos.size();
   }

   /**
    * Returns the adapter's own set, not a copy, in selection order, so changes made through it
    * skip the refresh and callback.
    */
   public final Set<Long> getSelectedIds() {
      return (Set)this.selectedPhotos;
   }

   /**
    * The result follows list order, not selection order, and leaves out selected ids absent from
    * the current photos. With photos [A, B, C] and selection [C, A], it returns [A, C].
    */
   public final List<Photo> getSelectedPhotos() {
      Iterable allPhotos = (Iterable)this.photos;
      Collection result = (Collection)(new ArrayList());
      Iterator iterator = allPhotos.iterator();

      while(iterator.hasNext()) {
         Object element = iterator.next();
         Photo photo = (Photo)element;
         if (this.selectedPhotos.contains(photo.getId())) {
            result.add(element);
         }
      }

      return (List)result;
   }

   public final boolean isSelected(long photoId) {
      return this.selectedPhotos.contains(photoId);
   }

   @Override
   public void onBindViewHolder(PhotoViewHolder holder, int position) {
      Photo photo = (Photo)this.photos.get(position);
      holder.bind(photo, position);
   }

   @Override
   public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo, parent, false);
      return new PhotoViewHolder(view);
   }

   /**
    * Replaces the selection with the photos in list order, up to maxSelection, so numbers run 1..n
    * top to bottom.
    */
   public final void selectAll() {
      this.selectedPhotos.clear();
      AbstractCollection selected = (AbstractCollection)this.selectedPhotos;
      Iterable allPhotos = (Iterable)this.photos;
      // The capacity hint is the photo count, or 10 when the size isn't known.
      Collection ids = (Collection)(new ArrayList(CollectionsKt.collectionSizeOrDefault(allPhotos, 10)));
      Iterator iterator = allPhotos.iterator();

      while(iterator.hasNext()) {
         Object item = iterator.next();
         Photo photo = (Photo)item;
         Long id = photo.getId();
         ids.add(id);
      }

      // take keeps the first maxSelection ids. With 10 photos and a limit of 4, the first four
      // photos become numbers 1 to 4.
      selected.addAll((Collection)CollectionsKt.take(ids, this.maxSelection));
      this.notifyDataSetChanged();
      this.onSelectionChanged.invoke();
   }

   /**
    * Copies the ids in the given set's iteration order. No maxSelection cap is applied, and ids
    * absent from the photos still count toward getSelectedCount.
    */
   public final void setSelectedIds(Set<Long> ids) {
      this.selectedPhotos.clear();
      this.selectedPhotos.addAll((Collection)ids);
      this.notifyDataSetChanged();
      this.onSelectionChanged.invoke();
   }

   /**
    * position is the tapped cell's adapter position. It is refreshed directly; other cells are
    * refreshed only when their numbers or look can change.
    */
   public final void toggleSelection(long photoId, int position) {
      boolean wasSelected = this.selectedPhotos.contains(photoId);
      int oldSelectedCount = this.selectedPhotos.size();
      if (wasSelected) {
         this.selectedPhotos.remove(photoId);
         // A snapshot of the ids still selected, in order; each id that came after the removed one
         // now has a number one lower.
         Iterable remainingIds = (Iterable)CollectionsKt.toList((Collection)this.selectedPhotos);
         this.notifyItemChanged(position);
         Iterator idIterator = remainingIds.iterator();

         // Refresh the remaining selected items so their order numbers are updated
         while(true) {
            if (!idIterator.hasNext()) {
               break;
            }

            Object element = idIterator.next();
            long selectedId = ((Number)element).longValue();
            // A linear search finds each remaining id's list position, so the cost is selected
            // count times photo count; -1 marks an id no longer in the list.
            Iterable allPhotos = (Iterable)this.photos;
            int index = 0;
            Iterator photoIterator = allPhotos.iterator();

            while(true) {
               if (photoIterator.hasNext()) {
                  Photo photo = (Photo)photoIterator.next();
                  if (photo.getId() != selectedId) {
                     ++index;
                     continue;
                  }
               } else {
                  index = -1;
               }

               // The tapped position was already refreshed above, so it is skipped here.
               if (index != -1 && index != position) {
                  this.notifyItemChanged(index);
               }
               break;
            }
         }
      } else {
         // At the limit the tap is ignored, and the method returns before onSelectionChanged
         // fires.
         if (this.selectedPhotos.size() >= this.maxSelection) {
            return;
         }

         this.selectedPhotos.add(photoId);
         this.notifyItemChanged(position);
      }

      // Reaching or leaving the limit changes the look of every unselected item
      if (oldSelectedCount != this.selectedPhotos.size() && (oldSelectedCount == this.maxSelection || this.selectedPhotos.size() == this.maxSelection)) {
         // With a limit of 3, going from 2 to 3 selected or from 3 to 2 refreshes everything,
         // while going from 1 to 2 refreshes only the cells handled above.
         this.notifyDataSetChanged();
      }

      this.onSelectionChanged.invoke();
   }

   /**
    * The selection is kept, so ids from the previous list stay selected and count even if they are
    * missing from the new one.
    */
   public final void updatePhotos(List<Photo> newPhotos) {
      this.photos = newPhotos;
      this.notifyDataSetChanged();
   }

   public PhotoAdapter(List<Photo> photos, Function2<? super Photo, ? super Integer, Unit> onPhotoClick, Function2<? super Photo, ? super Integer, Unit> onPhotoLongClick, Function0<Unit> onSelectionChanged, int maxSelection) {
      super();
      this.photos = photos;
      this.onPhotoClick = onPhotoClick;
      this.onPhotoLongClick = onPhotoLongClick;
      this.onSelectionChanged = onSelectionChanged;
      this.maxSelection = maxSelection;
      this.selectedPhotos = new LinkedHashSet<>();
   }

   public final class PhotoViewHolder extends RecyclerView.ViewHolder {
      private final ImageView imageView;
      private final View selectedOverlay;
      private final TraceMaterialCardView cardSelect;
      private final View selectContainer;
      private final TextView tvSelectNumber;

      public PhotoViewHolder(View itemView) {
         super(itemView);
         View view = itemView.findViewById(R.id.iv_photo);
         this.imageView = (ImageView)view;
         view = itemView.findViewById(R.id.view_selected_overlay);
         this.selectedOverlay = view;
         view = itemView.findViewById(R.id.card_select);
         this.cardSelect = (TraceMaterialCardView)view;
         view = itemView.findViewById(R.id.rl_select_container);
         this.selectContainer = view;
         view = itemView.findViewById(R.id.tv_select_number);
         this.tvSelectNumber = (TextView)view;
      }

      public static void onImageClick(PhotoAdapter adapter, Photo photo, int position, View view) {
         adapter.onPhotoClick.invoke(photo, position);
      }

      public static void onSelectClick(PhotoAdapter adapter, Photo photo, int position, View view) {
         adapter.toggleSelection(photo.getId(), position);
      }

      public final void bind(Photo photo, int position) {
         // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888. It is set for both the
         // bitmap and the GIF decoders, and one drawable serves as placeholder and error image.
         RequestBuilder request = Glide.with(this.itemView.getContext()).asDrawable().load(photo.getUri());
         DecodeFormat format = DecodeFormat.PREFER_RGB_565;
         RequestBuilder styledRequest = (RequestBuilder)((RequestBuilder)((RequestBuilder)((RequestBuilder)request.set(Downsampler.DECODE_FORMAT, format).set(GifOptions.DECODE_FORMAT, format)).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)).transition(DrawableTransitionOptions.withCrossFade()).placeholder(R.drawable.placeholder_bg)).error(R.drawable.placeholder_bg);
         ((RequestBuilder)styledRequest.centerCrop()).into(this.imageView);
         boolean isSelected = PhotoAdapter.this.isSelected(photo.getId());
         // Unselected items can no longer be picked once the limit is reached
         boolean canSelect = !(PhotoAdapter.this.selectedPhotos.size() >= PhotoAdapter.this.maxSelection && !isSelected);
         if (isSelected) {
            this.selectedOverlay.setVisibility(View.VISIBLE);
            this.selectedOverlay.setAlpha(1.0F);
            this.cardSelect.setCardBackgroundColor(TraceColorManager.INSTANCE.getColor("colorPrimary", -16619818));
            // Turns the 1-based index of the id in selection order into the badge text. With
            // selection [42, 7, 19], photo 7 shows 2.
            int number = CollectionsKt.toList((Collection)PhotoAdapter.this.selectedPhotos).indexOf(photo.getId()) + 1;
            this.tvSelectNumber.setText(String.valueOf(number));
            this.tvSelectNumber.setVisibility(View.VISIBLE);
            // Each bind fades the number in from transparent over 200 ms, including rebinds caused
            // by notifyDataSetChanged.
            this.tvSelectNumber.setAlpha(0.0F);
            this.tvSelectNumber.animate().alpha(1.0F).setDuration(200L).start();
            this.selectContainer.setVisibility(View.VISIBLE);
         } else if (!canSelect) {
            this.selectedOverlay.setVisibility(View.VISIBLE);
            this.selectedOverlay.setAlpha(0.5F);
            this.cardSelect.setCardBackgroundColor(855638016);
            this.tvSelectNumber.setVisibility(View.GONE);
            this.selectContainer.setVisibility(View.GONE);
         } else {
            this.selectedOverlay.setVisibility(View.GONE);
            this.cardSelect.setCardBackgroundColor(855638016);
            this.tvSelectNumber.setVisibility(View.GONE);
            this.selectContainer.setVisibility(View.VISIBLE);
         }

         // Listeners are set again on every bind so they hold this bind's photo and position; the
         // third argument differs between the image and the select control.
         this.imageView.setOnClickListener(new PhotoClickDispatcher(position, PhotoAdapter.this, 0, photo));
         // Returning true consumes the long press, so a click is not also delivered for it.
         this.imageView.setOnLongClickListener(view -> {
            PhotoAdapter.this.onPhotoLongClick.invoke(photo, position);
            return true;
         });
         this.selectContainer.setOnClickListener(new PhotoClickDispatcher(position, PhotoAdapter.this, 1, photo));
      }
   }
}
