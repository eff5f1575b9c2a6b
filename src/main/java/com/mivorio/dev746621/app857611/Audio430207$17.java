package com.mivorio.dev746621.app857611;

final class Audio430207$17 implements TrackInfoCallback
{
	final Audio430207 outer;
	final AudioItem item;

	Audio430207$17(Audio430207 paramTrackScreen, AudioItem paramAudioItem)
	{
		outer = paramTrackScreen;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.infoTitle = item.title;
		if (paramTrackInfo != null)
		{
			outer.infoArtist = paramTrackInfo.artist;
			outer.infoAlbum = paramTrackInfo.album;
			outer.infoYear = paramTrackInfo.year;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
