/*
 * Shows the tags read for one item in the screen's info dialog. Title and description always come
 * from the item. Artist, album and year come from the TrackInfo, and all three become empty when
 * the result is null.
 */
package com.mivorio.dev746621.app857611;

final class Audio430207_TrackInfoLoadCallback implements TrackInfoCallback
{
	final Audio430207 outer;
	final AudioItem item;

	Audio430207_TrackInfoLoadCallback(Audio430207 screen, AudioItem audioItem)
	{
		outer = screen;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// The progress dialog is removed before the info dialog is shown.
		outer.removeDialog(Audio430207.DIALOG_PROGRESS);
		outer.resetTrackInfo();
		outer.infoTitle = item.title;
		// A null result means the tags could not be read. The fields are then set to "" rather
		// than left null.
		if (trackInfo != null)
		{
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoYear = trackInfo.year;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		// On this path the shoutcast text is always empty.
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(Audio430207.DIALOG_TRACK_INFO);
	}
}
