/*
 * One click listener class serves many screens. The selector fixed at construction picks a
 * handler, and target and argument are stored as plain Objects and cast in that case. Their types
 * must match the case, or the click fails with a ClassCastException.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jaltaria.rcloud.adapter.RecentPlaylistAdapter;
import com.jaltaria.rcloud.container.CreatePlaylistPanel;
import com.jaltaria.rcloud.container.PlayerPanel;
import com.jaltaria.rcloud.container.SongOperatePanel;
import com.jaltaria.rcloud.container.UpdatePanel;
import com.jaltaria.rcloud.databinding.IncludeDetailsBinding;
import com.jaltaria.rcloud.floating.SuspensionPlayerWindow;
import com.jaltaria.rcloud.fragment.profile.DownFragment;
import com.jaltaria.rcloud.fragment.profile.HistoryFragment;
import com.jaltaria.rcloud.fragment.profile.ProfileFragment;
import com.jaltaria.rcloud.model.PlaylistInfo;
import com.jaltaria.rcloud.photoview.PhotoViewerOverlay;
import com.jaltaria.rcloud.photoview.model.PhotoFolder;
import com.jaltaria.rcloud.photoview.model.VideoFolder;
import com.jaltaria.rcloud.photoview.ui.PhotoFolderAdapter;
import com.jaltaria.rcloud.photoview.ui.VideoFolderAdapter;
import com.jaltaria.rcloud.profile.local.LocalUserManager;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;
import com.jaltaria.rcloud.toolkit.PlayerViewController;
import com.jaltaria.rcloud.ui.PlaylistDetails;

import java.util.List;
import java.util.Set;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class ViewClickDispatcher implements View.OnClickListener {

    /**
     * Values 0 to 12 each pick one case, and any other value takes the video-folder default.
     */
    public final int selector;
    public final Object target;
    public final Object argument;


    public ViewClickDispatcher(Object target, Object argument, int selector) {
        this.selector = selector;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0:
                // target is the privacy icon, and argument a Kotlin BooleanRef holding the mutable
                // flag the handler reads or flips.
                CreatePlaylistPanel.onPrivacyClick((ImageView) target, (Ref.BooleanRef) argument, view);
                return;
            case 1:
                ((DownFragment) this.target).onPlayAllClick((List) this.argument);
                return;
            case 2:
                ((HistoryFragment) this.target).playAllSongs((List) this.argument);
                return;
            case 3:
                // target is the adapter and argument the tapped folder; the clicked view is passed
                // too.
                PhotoFolderAdapter.FolderViewHolder.onItemClick((PhotoFolderAdapter) this.target, (PhotoFolder) this.argument, view);
                return;
            case 4:
                // target is a one-argument callback, given the selected set from argument when the
                // confirm button is tapped.
                PhotoViewerOverlay.Companion.onConfirmClick((Function1) this.target, (Set) this.argument);
                return;
            case 5:
                // target is the card being clicked, and argument the Context the handler uses.
                PlayerPanel.handleQualityClick((TraceMaterialCardView) this.target, (Context) this.argument, view);
                return;

            case 6:
                // Goes through the shared PlayerViewController instance, passing the activity and
                // the view whose layout is switched.
                PlayerViewController.INSTANCE.toggleLandscapeLayout((FragmentActivity) this.target, (View) this.argument);
                return;

            case 7:
                ((PlaylistDetails) this.target).onLocateCurrentClick((IncludeDetailsBinding) this.argument);
                return;


            case 8:
                ((ProfileFragment) argument).onListenDurationClick((LocalUserManager) target);
                return;

            case 9:
                ((RecentPlaylistAdapter.RecentPlaylistViewHolder) target).handleClick((PlaylistInfo) argument);
                return;

            case 10:
                // target is a View and argument the Fragment, followed by the clicked view.
                SongOperatePanel.INSTANCE.onTimerClick((View) target, (Fragment) argument, view);
                return;
            case 11:
                // target is the floating window itself, and argument the view whose lock state is
                // toggled.
                SuspensionPlayerWindow.toggleLockClick((SuspensionPlayerWindow) target, (View) argument, view);
                return;
            case 12:
                // The clicked view comes first; the target is the panel's content view.
                UpdatePanel.handleDownloadClick(view, (Context) argument, (View) target);
                return;

            default:
                // Selector 13 and every value not matched above end up here, so a wrong selector
                // shows up as a cast failure in this handler.
                VideoFolderAdapter.FolderViewHolder.handleClick((VideoFolderAdapter) target, (VideoFolder) argument, view);
        }

    }
}
