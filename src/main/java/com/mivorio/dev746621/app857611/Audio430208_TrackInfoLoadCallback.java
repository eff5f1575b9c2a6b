/*
 * Fills the screen's track info fields from an item plus the TrackInfo read for it, then shows
 * DIALOG_TRACK_INFO. The title and description always come from the item. Only artist, album and
 * year depend on the TrackInfo. The shoutcast field is always cleared, because this path carries
 * no stream data.
 */
package com.mivorio.dev746621.app857611;

final class Audio430208_TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio430208 owner;
    final AudioItem item;

    Audio430208_TrackInfoLoadCallback(Audio430208 screen, AudioItem audioItem) {
        owner = screen;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // The progress dialog is removed before the fields are filled and the info dialog is shown.
        owner.removeDialog(Audio430208.DIALOG_GETTING_TRACK_INFO);
        owner.resetTrackInfo();
        // The title is taken from the playlist item, not from the tags, so it matches the name in
        // the list.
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
        // Here the dialog is prepared after the views are updated and just before it is shown.
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio430208.DIALOG_TRACK_INFO);
    }
}
