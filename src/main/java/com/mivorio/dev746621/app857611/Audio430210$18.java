package com.mivorio.dev746621.app857611;

final class Audio430210$18 implements Runnable {
    final Audio430210 this$0;
    final AudioItem val$item;

    Audio430210$18(Audio430210 audio430210, AudioItem audioitem) {
        this$0 = audio430210;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // The outcome matches a null track info: only the title and description come from the
        // item. Unlike that callback, access$5500 runs here before the fields are set.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
