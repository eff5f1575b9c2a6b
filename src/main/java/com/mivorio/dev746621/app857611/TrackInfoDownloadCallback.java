package com.mivorio.dev746621.app857611;

final class TrackInfoDownloadCallback implements StreamInfoTask.DownloadCallback {

	final Audio430211 owner;
	final AudioItem item;
	
	TrackInfoDownloadCallback(Audio430211 screen, AudioItem audioItem){
	    owner = screen;
	    item = audioItem;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info)
	{
	    owner.showTrackInfo(item, info);
	}

	@Override
	public final void onFailure(String url, int code)
	{
	    // Only a stream with no page or no status page is kept in lastHtml. Other errors are ignored.
	    if (code == StreamInfoTask.NOT_A_STATUS_PAGE || code == StreamInfoTask.NO_PAGE)
	        owner.lastHtml = url;
	}
}
