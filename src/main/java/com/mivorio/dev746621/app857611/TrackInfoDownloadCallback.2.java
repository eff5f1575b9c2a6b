package com.mivorio.dev746621.app857611;

/**
 * On error, response codes -3 and -1 keep the URL in lastHtml. Other codes are ignored.
 */
final class TrackInfoDownloadCallback implements ShoutcastInfoDownloader.DownloadCallback {
    private final Audio430212 audio;
    private final AudioItem item;

    TrackInfoDownloadCallback( final Audio430212 audio, final AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult( final ShoutcastInfo extra ) {
        Audio430212.showTrackInfo(audio, item, extra);
    }

    @Override
    public final void onError( final String url, final int responseCode ) {
        switch ( responseCode ) {
        case -3:
        case -1:
            this.audio.lastHtml = url;
            break;
        default:
            break;
        }
    }
}
