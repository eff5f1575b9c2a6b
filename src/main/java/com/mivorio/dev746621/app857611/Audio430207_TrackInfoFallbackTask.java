/*
 * Runnable that shows the screen's track info dialog using nothing but the item's title and
 * description. It clears the other fields so that no values from a previous track remain visible.
 */
package com.mivorio.dev746621.app857611;

final class Audio430207_TrackInfoFallbackTask implements Runnable
{
	final Audio430207 outer;
	final AudioItem item;

	Audio430207_TrackInfoFallbackTask(Audio430207 screen, AudioItem audioItem)
	{
		outer = screen;
		item = audioItem;
	}

	/**
	 * Shows the info dialog from the item alone. Artist, album, year and shoutcast fields are
	 * reset to empty.
	 */
	public final void run()
	{
		outer.removeDialog(Audio430207.DIALOG_PROGRESS);
		outer.resetTrackInfo();
		// Here prepareTrackInfoDialog runs before the fields are set. The load callback calls it
		// only after updateTrackInfoViews.
		outer.prepareTrackInfoDialog();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.updateTrackInfoViews();
		// The flag is set before showDialog, so the screen already counts the dialog as showing
		// when it appears.
		outer.showingTrackInfo = true;
		outer.showDialog(Audio430207.DIALOG_TRACK_INFO);
	}
}
