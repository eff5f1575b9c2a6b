/*
 * Fills the screen's track info fields from an item plus the TrackInfo read for it, then shows
 * dialog 2. The title and description always come from the item. Artist, album and year come from
 * the TrackInfo when there is one. The shoutcast field is always cleared.
 */
package com.mivorio.dev746621.app857611;

final class Audio430210_TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio430210 owner;
    final AudioItem item;

    Audio430210_TrackInfoLoadCallback(Audio430210 screen, AudioItem audioItem) {
        owner = screen;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // The title comes from the playlist item, not from the tags.
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier item do not
        // remain.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast text stays empty on this path; only a stream download supplies one.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // The dialog is prepared after the views are updated and just before it is shown.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
