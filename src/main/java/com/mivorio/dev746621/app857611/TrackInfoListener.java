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
        // Dialog 3 is removed first, so it is gone before dialog 2 is shown.
        this.audio.removeDialog( 3 );
        Audio430212.resetTrackInfo( this.audio );
        this.audio.trackTitle = this.item.title;
        // With no info, artist, album and year are set to empty strings so no nulls reach the
        // views.
        if ( info != null ) {
            this.audio.trackArtist = info.artist;
            this.audio.trackAlbum = info.album;
            this.audio.trackYear = info.year;
        }
        else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";    
        }
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        Audio430212.updateTrackInfoViews( this.audio );
        this.audio.showingTrackInfo = true;
        // The dialog is prepared after the fields and the flag are set and before showDialog(2).
        Audio430212.prepareTrackInfoDialog(this.audio);
        this.audio.showDialog( 2 );
    }
}
