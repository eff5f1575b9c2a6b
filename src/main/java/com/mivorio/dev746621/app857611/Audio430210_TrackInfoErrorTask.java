package com.mivorio.dev746621.app857611;

import android.widget.Toast;

/**
 * Runnable for a track-info request that could not be served at all. The screen shows a toast
 * instead of an info dialog.
 */
final class Audio430210_TrackInfoErrorTask implements Runnable {
    final Audio430210 owner;

    Audio430210_TrackInfoErrorTask(Audio430210 screen) {
        owner = screen;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast. No track fields are changed.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
