package unnamed;

import android.view.View;

import com.jaltaria.rcloud.ui.PlaylistDetails;

/**
 * One listener class serves every button on the details screen. The action code fixed at
 * construction picks which PlaylistDetails handler runs.
 */
public final class PlaylistClickListener implements View.OnClickListener {

    public final int action;
    public final PlaylistDetails details;

    public PlaylistClickListener(PlaylistDetails details, int action) {
        this.action = action;
        this.details = details;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                PlaylistDetails.onBackClick(this.details, view);
                return;
            case 1:
                PlaylistDetails.onPlayAllClick(this.details, view);
                return;
            case 2:
                PlaylistDetails.onShuffleClick(this.details, view);
                return;
            case 3:
                PlaylistDetails.onSortClick(this.details, view);
                return;
            case 4:
                PlaylistDetails.onSearchClick(this.details, view);
                return;
            case 5:
                PlaylistDetails.onMoreClick(this.details, view);
                return;
            case 6:
                PlaylistDetails.onDownloadClick(this.details, view);
                return;
            case 7:
                PlaylistDetails.onEditClick(this.details, view);
                return;
            case 8:
                PlaylistDetails.onShareClick(this.details, view);
                return;
            // Any code outside 0 to 8 ends up here, not only 9.
            default:
                PlaylistDetails.onCollectClick(this.details, view);
        }
    }
}
