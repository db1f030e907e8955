package unnamed;

import android.view.View;

import com.jaltaria.rcloud.photoview.model.Photo;
import com.jaltaria.rcloud.photoview.ui.PhotoAdapter;

/**
 * Click listener for one bound photo cell: kind 0 is a tap on the image, any other kind a tap on
 * the select box. Photo and position are the ones captured at bind time.
 */
public final class PhotoClickDispatcher implements View.OnClickListener {

    public final int position;
    public final PhotoAdapter adapter;
    public final int kind;
    public final Photo photo;

    public PhotoClickDispatcher(int position, PhotoAdapter adapter, int kind, Photo photo) {
        this.position = position;
        this.adapter = adapter;
        this.kind = kind;
        this.photo = photo;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                PhotoAdapter.PhotoViewHolder.onImageClick(this.adapter, this.photo, this.position, view);
                return;
            default:
                PhotoAdapter.PhotoViewHolder.onSelectClick(this.adapter, this.photo, this.position, view);
        }
    }
}
