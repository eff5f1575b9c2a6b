package com.mivorio.dev746621.app857611;

final class TrackInfoFallbackTask implements Runnable {

	final Audio430211 owner;
	final AudioItem item;
	
	TrackInfoFallbackTask(Audio430211 screen, AudioItem audioItem){
	    owner = screen;
	    item = audioItem;
	}
	
	@Override
	public final void run()
	{
	    // Same steps as TrackInfoLoadCallback with no track info, except prepareTrackInfoDialog runs
	    // before the fields are set.
	    owner.removeDialog(3);
	    owner.resetTrackInfo();
	    owner.prepareTrackInfoDialog();
	    owner.trackInfoTitle = item.title;
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;
	    owner.updateTrackInfoViews();
	    owner.showingTrackInfo = true;
	    owner.showDialog(2);
	}
}
