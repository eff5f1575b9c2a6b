/*
 * Runnable that ends a track-info request that failed outright. It changes only the dialogs and
 * shows a toast, leaving every info field as it was.
 */
package com.mivorio.dev746621.app857611;

import android.widget.Toast;

final class Audio430207_TrackInfoErrorTask implements Runnable
{
	final Audio430207 outer;

	Audio430207_TrackInfoErrorTask(Audio430207 screen)
	{
		outer = screen;
	}

	public final void run()
	{
		outer.removeDialog(Audio430207.DIALOG_PROGRESS);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
