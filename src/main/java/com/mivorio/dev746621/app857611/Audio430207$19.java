package com.mivorio.dev746621.app857611;

import android.widget.Toast;

final class Audio430207$19 implements Runnable
{
	final Audio430207 outer;

	Audio430207$19(Audio430207 paramTrackScreen)
	{
		outer = paramTrackScreen;
	}

	public final void run()
	{
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
