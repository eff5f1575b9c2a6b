/*
 * Sends a finished stream-info download back to the screen, together with the track it was started
 * for. On failure, the url is kept in lastBadHtml only for two codes.
 */
package com.mivorio.dev746621.app857611;

final class Audio430208_TrackInfoDownloadCallback implements StreamInfoTask.DownloadCallback {
    /**
     * This is the track the download was started for; owner is the screen whose showTrackInfo and
     * lastBadHtml are changed.
     */
    final AudioItem item;
    final Audio430208 owner;

    Audio430208_TrackInfoDownloadCallback(Audio430208 screen, AudioItem audioItem) {
        owner = screen;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onFailure(String url, int code) {
        // Only a stream with no page or no status page is kept in lastBadHtml; any other failure
        // is ignored here.
        if (code == StreamInfoTask.NOT_A_STATUS_PAGE || code == StreamInfoTask.NO_PAGE) {
            owner.lastBadHtml = url;
        }
    }
}
