package com.mivorio.dev746621.app857611;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audio430211 owner;
	
	TrackInfoErrorTask(Audio430211 audio430211){
	    owner = audio430211;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed before the toast is shown.
		owner.removeDialog(3);
		// The duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
