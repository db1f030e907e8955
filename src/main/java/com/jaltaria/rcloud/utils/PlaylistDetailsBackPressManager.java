/*
 * Routes back presses to the most recently registered PlaylistDetails still open. Screens register
 * and unregister themselves on one static stack shared by the whole process, and
 * handleOnBackPressed asks only the top entry. The stack holds strong references, so an entry
 * stays until it is unregistered or clearAll runs.
 */
package com.jaltaria.rcloud.utils;

import android.util.Log;

import androidx.activity.OnBackPressedCallback;

import com.jaltaria.rcloud.ui.PlaylistDetails;

import java.util.Stack;

import unnamed.CountLabelFormatter;

public final class PlaylistDetailsBackPressManager {
   public static final PlaylistDetailsBackPressManager INSTANCE = new PlaylistDetailsBackPressManager();
    private static OnBackPressedCallback onBackPressedCallback;
    private static final Stack<PlaylistDetails> playlistDetailsStack = new Stack<PlaylistDetails>();

    private PlaylistDetailsBackPressManager() {
    }

    public static boolean hasPlaylistDetailsOpen() {
        return !playlistDetailsStack.isEmpty();
    }

    public final int getOpenCount() {
        return playlistDetailsStack.size();
    }

    public final void clearAll() {
        playlistDetailsStack.clear();
    }

    public static void registerPlaylistDetails(final PlaylistDetails playlistDetails) {
        // contains uses equals, so registering the same screen twice keeps one entry at its first
        // position and does not move it to the top.
        if (!playlistDetailsStack.contains(playlistDetails)) {
            playlistDetailsStack.push(playlistDetails);
            CountLabelFormatter.logCount(playlistDetailsStack.size(), "Registered playlist details, stack size=", "PlaylistDetailsBackPress");
        } else {
            Log.d("PlaylistDetailsBackPress", "Playlist details already in stack");
        }
    }

    public static void unregisterPlaylistDetails(final PlaylistDetails playlistDetails) {
        // Removes the first equal entry wherever it sits, not only the top. An absent entry gives
        // removed=false.
        boolean removed = playlistDetailsStack.remove(playlistDetails);
        Log.d("PlaylistDetailsBackPress", "Unregistered playlist details, removed=" + removed + ", stack size=" + playlistDetailsStack.size());
    }

    public static boolean handleOnBackPressed() {
        Log.d("PlaylistDetailsBackPress", "handleOnBackPressed called, stack size=" + playlistDetailsStack.size());
        if (!playlistDetailsStack.isEmpty()) {
            PlaylistDetails topPlaylistDetails = (PlaylistDetails)playlistDetailsStack.peek();
            Log.d("PlaylistDetailsBackPress", "Calling onBackPressed on top playlist details");
            // The top screen's result is returned as is; when it returns false, lower entries are
            // not asked.
            return topPlaylistDetails.onBackPressed();
        } else {
            Log.d("PlaylistDetailsBackPress", "Stack is empty, not handling back press");
            return false;
        }
    }
}
