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
        // The busy dialog is removed before the info dialog is shown.
        audio.removeDialog(Audio430212.DIALOG_TRACK_INFO_BUSY);
        this.audio.resetTrackInfo();
        // Unlike TrackInfoListener, this prepares the dialog before filling in the fields. Only
        // the title and description come from the item.
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";    
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio430212.DIALOG_TRACK_INFO);
    }
}
