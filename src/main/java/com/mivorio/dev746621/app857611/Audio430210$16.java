package com.mivorio.dev746621.app857611;

final class Audio430210$16 implements StreamInfoTask.DownloadCallback {
    final AudioItem val$item;
    final Audio430210 this$0;

    Audio430210$16(Audio430210 audio430210, AudioItem audioitem) {
        super();
        this$0 = audio430210;
        val$item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo resultitem) {
        this$0.showTrackInfo(val$item, resultitem);
    }

    @Override
    public final void onFailure(String s, int i) {
        // Only failure codes -3 and -1 keep the returned text in lastBadHtml; any other failure is
        // ignored here.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
