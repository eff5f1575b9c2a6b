package com.mivorio.dev746621.app857611;

/**
 * Download callback that forwards the result to the outer screen for this item.
 */
final class Audio430207$16 implements StreamInfoTask.DownloadCallback
{
	final Audio430207 outer;
	final AudioItem item;

	Audio430207$16(Audio430207 paramTrackScreen, AudioItem paramAudioItem)
	{
		outer = paramTrackScreen;
		item = paramAudioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo paramResultItem)
	{
		outer.showTrackInfo(paramResultItem, item);
	}

	@Override
	public final void onFailure(String paramString, int paramInt)
	{
		// Only status codes -3 and -1 store the message in lastInfoHtml. Other codes are ignored.
		switch (paramInt)
		{
			case -3:
			case -1:
				outer.lastInfoHtml = paramString;
				break;
		}
	}
}
