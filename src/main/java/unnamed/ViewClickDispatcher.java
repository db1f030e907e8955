package unnamed;

import android.view.View;

import com.jaltaria.rcloud.photoview.model.PhotoFolder;
import com.jaltaria.rcloud.photoview.model.VideoFolder;
import com.jaltaria.rcloud.photoview.ui.PhotoFolderAdapter;
import com.jaltaria.rcloud.photoview.ui.VideoFolderAdapter;

/**
 * Shared click listener: the selector picks one handler, and target and argument are cast to the
 * types that handler expects. A mismatched pair throws ClassCastException only when the view is
 * clicked.
 */
public final class ViewClickDispatcher implements View.OnClickListener {

    public final int selector;
    public final Object target;
    public final Object argument;


    /**
     * Nothing is checked here. A wrong target or argument type surfaces only on click.
     */
    public ViewClickDispatcher(Object target, Object argument, int selector) {
        this.selector = selector;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void onClick(View view) {
        // Selector 3 is the photo folder row; any other value (13) falls through to the video
        // folder handler.
        switch (this.selector) {
            case 3:
                PhotoFolderAdapter.FolderViewHolder.onItemClick((PhotoFolderAdapter) this.target, (PhotoFolder) this.argument, view);
                return;
            default:
                VideoFolderAdapter.FolderViewHolder.handleClick((VideoFolderAdapter) target, (VideoFolder) argument, view);
        }

    }
}
