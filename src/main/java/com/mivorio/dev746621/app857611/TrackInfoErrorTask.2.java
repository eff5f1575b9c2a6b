package com.mivorio.dev746621.app857611;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that the track info could not be obtained.
 */
final class TrackInfoErrorTask implements Runnable {
    private final Audio430212 audio;

    TrackInfoErrorTask( final Audio430212 audio ) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, then a long toast tells the user the info is unavailable.
        this.audio.removeDialog( 3 );
        Toast.makeText( this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
