package com.mivorio.dev746621.app857611;

final class Audio430207$18 implements Runnable
{
	final Audio430207 outer;
	final AudioItem item;

	Audio430207$18(Audio430207 paramTrackScreen, AudioItem paramAudioItem)
	{
		outer = paramTrackScreen;
		item = paramAudioItem;
	}

	/**
	 * Shows the info dialog from the item alone. Artist, album, year and shoutcast fields are
	 * reset to empty.
	 */
	public final void run()
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
