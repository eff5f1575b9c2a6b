package com.mivorio.dev746621.app857611;

/**
 * Gets called when track info is obtained.
 */
final class TrackInfoListener implements TrackInfoCallback {
    private final Audio430212 audio;
    private final AudioItem item;

    TrackInfoListener( final Audio430212 audio, final AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // The busy dialog is removed first, so it is gone before the info dialog is shown.
        this.audio.removeDialog(Audio430212.DIALOG_TRACK_INFO_BUSY);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // With no info, artist, album and year are set to empty strings so no nulls reach the
        // views.
        if ( info != null ) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";    
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        // The dialog is prepared after the fields and the flag are set and before the dialog is shown.
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(Audio430212.DIALOG_TRACK_INFO);
    }
}
