package com.mivorio.dev746621.app857611;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class ShowTrackInfoTask implements Runnable {
    private final Audio430212 audio;
    private final AudioItem item;

    ShowTrackInfoTask(final Audio430212 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog( 3 );
        Audio430212.resetTrackInfo( audio );
        // Unlike TrackInfoListener, this prepares the dialog before filling in the fields. Only
        // the title and description come from the item.
        Audio430212.prepareTrackInfoDialog( this.audio );
        this.audio.trackTitle = item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";    
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = item.description;
        Audio430212.updateTrackInfoViews( this.audio );
        this.audio.showingTrackInfo = true;
        this.audio.showDialog( 2 );
    }
}
