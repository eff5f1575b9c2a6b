/*
 * Sends the outcome of a stream-info download back to the screen for one track. A ShoutcastInfo
 * goes, with its item, to the screen's showTrackInfo. A failure may leave its url in the screen's
 * lastInfoHtml.
 */
package com.mivorio.dev746621.app857611;

/**
 * Download callback that forwards the result to the outer screen for this item.
 */
final class Audio430207_TrackInfoDownloadCallback implements StreamInfoTask.DownloadCallback
{
	/**
	 * This is the screen whose fields change; item is the track the download was started for.
	 */
	final Audio430207 outer;
	final AudioItem item;

	Audio430207_TrackInfoDownloadCallback(Audio430207 screen, AudioItem audioItem)
	{
		outer = screen;
		item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo info)
	{
		outer.showTrackInfo(info, item);
	}

	@Override
	public final void onFailure(String url, int code)
	{
		// Only a stream with no page or no status page is kept in lastInfoHtml. Other codes are ignored.
		switch (code)
		{
			case StreamInfoTask.NOT_A_STATUS_PAGE:
			case StreamInfoTask.NO_PAGE:
				outer.lastInfoHtml = url;
				break;
		}
	}
}
