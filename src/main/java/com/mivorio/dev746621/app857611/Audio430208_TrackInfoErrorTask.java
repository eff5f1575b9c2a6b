package com.mivorio.dev746621.app857611;

import android.widget.Toast;

/**
 * Runnable for a track-info request that could not be served at all. Afterwards the screen shows a
 * toast instead of an info dialog.
 */
final class Audio430208_TrackInfoErrorTask implements Runnable {
    /**
     * This screen serves both as the owner of the dialog being removed and as the Context for the
     * toast.
     */
    final Audio430208 owner;

    Audio430208_TrackInfoErrorTask(Audio430208 screen) {
        owner = screen;
    }

    @Override
    public final void run() {
        // Removes the progress dialog and shows a long toast. No track fields are changed.
        owner.removeDialog(Audio430208.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
