/*
 * Runnable that closes dialog 3 on the owner screen and shows unable_to_get_track_info as a long
 * toast.
 */
package com.mivorio.dev746621.app857611;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audio430211 owner;
	
	TrackInfoErrorTask(Audio430211 screen){
	    owner = screen;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
