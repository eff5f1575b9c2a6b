/*
 * Callback that fills the owner screen's track info fields from the item and the fetched info,
 * then refreshes the views and shows dialog 2.
 */
package com.mivorio.dev746621.app857611;

final class TrackInfoLoadCallback implements TrackInfoCallback {

	final Audio430211 owner;
	final AudioItem item;
	
	TrackInfoLoadCallback(Audio430211 screen, AudioItem audioItem){
	    owner = screen;
	    item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
	    owner.removeDialog(3);
	    owner.resetTrackInfo();
	    owner.trackInfoTitle = item.title;
	    // A null trackInfo leaves artist, album and year as empty strings rather than null.
	    if(trackInfo != null)
	    {
	        owner.trackInfoArtist = trackInfo.artist;
	        owner.trackInfoAlbum = trackInfo.album;
	        owner.trackInfoYear = trackInfo.year;
	    } else
	    {
	        owner.trackInfoArtist = "";
	        owner.trackInfoAlbum = "";
	        owner.trackInfoYear = "";
	    }
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;
	    owner.updateTrackInfoViews();
	    owner.showingTrackInfo = true;
	    // Runs after the fields are filled in; TrackInfoFallbackTask calls it before filling them.
	    owner.prepareTrackInfoDialog();
	    owner.showDialog(2);
	}
}
