package com.mivorio.dev746621.app857611;

/**
 * Runnable that shows dialog 2 for an item when no TrackInfo is available. Only the item's title
 * and description are filled. Artist, album, year and shoutcast are set to "".
 */
final class Audio430210_TrackInfoFallbackTask implements Runnable {
    /**
     * The screen whose trackInfo fields and dialogs are set; item gives the title and description.
     */
    final Audio430210 owner;
    final AudioItem item;

    Audio430210_TrackInfoFallbackTask(Audio430210 screen, AudioItem audioItem) {
        owner = screen;
        item = audioItem;
    }

    @Override
    public final void run() {
        // The outcome matches a null track info: only the title and description come from the
        // item. Unlike that callback, prepareTrackInfoDialog runs here before the fields are set.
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
        // The flag is set before showDialog(2), so the dialog counts as showing when it opens.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
