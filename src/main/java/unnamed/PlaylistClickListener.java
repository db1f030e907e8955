package unnamed;

import android.view.View;

import com.jaltaria.rcloud.ui.PlaylistDetails;

/**
 * One listener class serves every button on the details screen. The action code fixed at
 * construction picks which PlaylistDetails handler runs: 0 close, 1 play all, 2 start search,
 * 4 search mode, 7 batch editing, 9 import; 3, 5, 6 and 8 are the share buttons, one for each
 * playlist kind that has one. The screen has no shuffle, sort or download button.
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
                this.details.onCloseClick();
                return;
            case 1:
                this.details.onPlayAllClick();
                return;
            case 2:
                this.details.performSearch();
                return;
            case 3:
                this.details.sharePlaylist();
                return;
            case 4:
                this.details.showSearchMode();
                return;
            case 5:
                this.details.sharePlaylist();
                return;
            case 6:
                this.details.sharePlaylist();
                return;
            case 7:
                this.details.onOperateClick();
                return;
            case 8:
                this.details.sharePlaylist();
                return;
            // Any code outside 0 to 8 ends up here, not only 9.
            default:
                this.details.importCurrentPlaylist();
        }
    }
}
