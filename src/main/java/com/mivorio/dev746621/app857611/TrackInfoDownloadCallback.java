package com.mivorio.dev746621.app857611;

final class TrackInfoDownloadCallback implements StreamInfoTask.DownloadCallback {

	final Audio430211 owner;
	final AudioItem item;
	
	TrackInfoDownloadCallback(Audio430211 audio430211, AudioItem audioitem){
	    owner = audio430211;
	    item = audioitem;
	}
	
	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo)
	{
	    owner.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onFailure(String s, int i)
	{
	    // Only codes -3 and -1 keep the text in lastHtml. Other errors are ignored.
	    if(i == -3 || i == -1)
	        owner.lastHtml = s;
	}
}
