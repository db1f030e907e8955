package unnamed;

import android.view.View;

import com.jaltaria.rcloud.photoview.model.Video;
import com.jaltaria.rcloud.photoview.ui.VideoAdapter;

/**
 * Click listener for one bound video cell: kind 0 is a tap on the image, any other kind a tap on
 * the select box. Video and position are the ones captured at bind time.
 */
public final class VideoClickListener implements View.OnClickListener {

    public final VideoAdapter adapter;
    public final Video video;
    public final int position;
    public final int kind;

    public VideoClickListener(VideoAdapter adapter, Video video, int position, int kind) {
        this.adapter = adapter;
        this.video = video;
        this.position = position;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                VideoAdapter.VideoViewHolder.handleImageClick(this.adapter, this.video, this.position, view);
                return;
            default:
                VideoAdapter.VideoViewHolder.handleSelectClick(this.adapter, this.video, this.position, view);
        }
    }
}
