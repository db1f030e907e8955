package com.jaltaria.rcloud.container

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewStub
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.event.PlaylistEventBus
import com.jaltaria.rcloud.manager.PlaylistManager
import com.jaltaria.rcloud.overlay.TipsDialogBuilder
import com.jaltaria.rcloud.overlay.TipsDialogPosition
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.profile.local.UserManager
import com.jaltaria.rcloud.utils.EditTextStyle
import com.jaltaria.rcloud.utils.HapticFeedbackHelper
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * CreatePlaylistPanel - Manages the create playlist panel dialog
 *
 * This object handles the creation of the create playlist panel
 * using the TipsDialogBuilder framework. It provides a form interface for users
 * to create new playlists with name input and privacy settings.
 *
 * Features:
 * - Playlist name input with validation
 * - Character count display (30 character limit)
 * - Privacy checkbox toggle (public/private)
 * - Keyboard management and auto-focus
 */
object CreatePlaylistPanel {

    /**
     * Toggles privacy state and updates icon.
     */
    @JvmStatic fun onPrivacyClick(privacyCheckbox: ImageView, state: Ref.BooleanRef, view: View) {
        // Haptic feedback fires before the state flips, so every tap gets the same feedback
        // whether it checks or unchecks.
        HapticFeedbackHelper.performKeyboardTap(privacyCheckbox)
        // This box is shared with the complete button's listener, which reads the flag at submit
        // time.
        state.element = !state.element
        privacyCheckbox.setImageResource(
            if (state.element) R.drawable.check_circle else R.drawable.radio_button_unchecked
        )
    }

    /**
     * Shows keyboard and focuses on the input field.
     */
    private fun showKeyboard(editText: EditText, context: Context) {
        editText.requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    /** Initializes panel UI, character counter, and button states. */
    private fun setUpPanelContent(
        fragment: Fragment,
        userManager: UserManager,
        playlistManager: PlaylistManager,
        context: Context,
        dialogView: View
    ) {
        // The ViewStub can be inflated only once, so the dialog view passed in must still hold an
        // uninflated R.id.vs stub.
        val stub = dialogView.findViewById<ViewStub>(R.id.vs)
        // The layout must be set before inflate(); the stub replaces itself with this layout.
        stub.layoutResource = R.layout.create_playlist
        val inflated = stub.inflate()

        val close = inflated.findViewById<ImageView>(R.id.closeBtn)
        val complete = inflated.findViewById<TextView>(R.id.completeBtn)
        val edit = inflated.findViewById<EditText>(R.id.playlistNameEditText)
        val amount = inflated.findViewById<TextView>(R.id.amount)
        val private = inflated.findViewById<ImageView>(R.id.privacyCheckbox)

        // Starts at the full limit because the field starts empty.
        amount.text = "30"

        EditTextStyle.applyTheme(fragment.requireActivity(), edit)

        // BooleanRef starts false, so the panel opens unchecked and sends privacy 1 unless
        // toggled.
        val privacyState = Ref.BooleanRef()

        // Close, privacy and complete tolerate a missing view; edit and amount are dereferenced
        // directly and must exist in the layout.
        close?.setOnClickListener { onCloseClick(close, fragment) }
        private?.setOnClickListener { onPrivacyClick(private, privacyState, it) }

        edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString() ?: ""
                // Computed before truncation, so 32 characters briefly shows -2. The setText below
                // re-runs this watcher with 30 characters, which writes 0.
                val remainingChars = MAX_PLAYLIST_NAME_LENGTH - text.length
                amount.text = remainingChars.toString()
                // The recursion stops after one level because the truncated text is exactly at the
                // limit.
                if (text.length > MAX_PLAYLIST_NAME_LENGTH) {
                    edit.setText(text.substring(0, MAX_PLAYLIST_NAME_LENGTH))
                    // Puts the caret at the end of the truncated text, since setText does not keep
                    // the old cursor position.
                    edit.setSelection(MAX_PLAYLIST_NAME_LENGTH)
                }
                // Uses the untrimmed text, so a name of only spaces enables the button;
                // onCompleteClick trims it and returns without submitting.
                complete?.alpha = if (text.isNotEmpty()) 1.0f else 0.5f
                complete?.isEnabled = text.isNotEmpty()
            }
        })

        complete?.setOnClickListener { onCompleteClick(complete, edit, userManager, fragment, privacyState, playlistManager) }

        // The watcher runs only on edits, so the empty initial state must be applied here.
        complete?.alpha = 0.5f
        complete?.isEnabled = false

        // Posted so focus and the soft-input request run after the view is attached and laid out.
        edit.post { showKeyboard(edit, context) }
    }

    /** Emits the dismissal event and dismisses the panel. */
    private fun onCloseClick(close: ImageView, fragment: Fragment) {
        HapticFeedbackHelper.performKeyboardTap(close)
        // Runs in the fragment's lifecycleScope, so it is cancelled with the fragment. The
        // dismissal event is emitted before the overlay closes.
        fragment.lifecycleScope.launch {
            PlaylistEventBus.emitPanelDismissed()
            TipsOverlayManager.dismiss()
        }
    }

    /** Creates playlist via PlaylistManager and emits result event. */
    private fun onCompleteClick(
        complete: TextView,
        edit: EditText,
        userManager: UserManager,
        fragment: Fragment,
        privacyState: Ref.BooleanRef,
        playlistManager: PlaylistManager
    ) {
        HapticFeedbackHelper.performKeyboardTap(complete)
        // The trimmed name is both sent to the server and reported in the event.
        val text = edit.text.toString().trim()
        // An empty name or a logged-out user ends the action silently, with no event emitted.
        if (text.isEmpty() || !userManager.isLoggedIn()) {
            return
        }
        fragment.lifecycleScope.launch {
            try {
                // Checked, meaning private, maps to 0; unchecked maps to 1.
                val privacy = if (privacyState.element) 0 else 1
                val result = playlistManager.createPlaylist(
                    userManager.getUserToken(), text, privacy
                )
                // Only a 200 status closes the panel. Other statuses and failures report false and
                // leave the panel open for another try.
                result.fold(
                    onSuccess = { response ->
                        if (response.status == 200) {
                            PlaylistEventBus.emitPlaylistCreated(text, true)
                            TipsOverlayManager.dismiss()
                        } else {
                            PlaylistEventBus.emitPlaylistCreated(text, false)
                        }
                    },
                    onFailure = {
                        PlaylistEventBus.emitPlaylistCreated(text, false)
                    }
                )
            } catch (e: Exception) {
                // Errors during creation are ignored.
            }
        }
    }

    /**
     * Shows the create playlist panel dialog.
     *
     * This method creates and displays the create playlist panel using the
     * TipsDialogBuilder framework. The panel is positioned at the bottom of
     * the screen and includes playlist creation form functionality.
     *
     * The panel includes features for:
     * - Playlist name input with validation
     * - Character count with 30 character limit
     * - Privacy checkbox toggle (public/private)
     * - Keyboard auto-focus and management
     * - Form validation (enable/disable complete button)
     * - Integration with PlaylistEventBus for result communication
     *
     * Panel Properties:
     * - Position: TipsDialogPosition.BOTTOM
     * - Bottom translate animation: enabled
     * - Status bar control: enabled
     * - Follow IME (keyboard): enabled
     * - Layout margins: 0 (full width control)
     * - Corner radius: 22 top, 0 bottom
     * - Stroke width: 0 (no border)
     * - Background: transparent
     *
     * Lifecycle Management:
     * - Focuses input field and shows keyboard after layout
     * - Emits dismissal event on panel close
     * - Integrates with PlaylistEventBus for state management
     *
     * @param fragment The fragment from which to show the panel
     */
    fun show(fragment: Fragment) {
        // Exit early if fragment is not in a valid state
        if (!fragment.isAdded) return

        // Reached only when the fragment is added, so requireContext() does not throw here.
        val context = fragment.requireContext()
        val userManager = UserManager.getInstance(context)
        // A new PlaylistManager is created on each show.
        val playlistManager = PlaylistManager(context)

        // Build and display the create playlist panel using TipsDialogBuilder
        TipsDialogBuilder(context)
            .setTipsCardRadius(22, 22, 0, 0)
            .setTipsStrokeWidth(0)
            .setBottomTranslateOnlyEnabled(true)
            .setControlStatusBar(true)
            .setTipsCardBackgroundColor(android.R.color.transparent)
            .setTipsStrokeColor(android.R.color.transparent)
            .setLayoutMargin(0, 0, 0, 0)
            .setView(R.layout.father_dialog_ui,{
                // Called by the builder with the inflated father_dialog_ui view, which supplies
                // the stub.
                setUpPanelContent(fragment,userManager,playlistManager,context,it)
            })
            .setPosition(TipsDialogPosition.BOTTOM)
            .setFollowImeEnabled(true)
            .show()
    }

    /**
     * Counted in String.length units, the same measure used by the counter and truncation.
     */
    private const val MAX_PLAYLIST_NAME_LENGTH = 30
}
