/*
 * Callback that hands fetched Shoutcast info for one item to the activity, and records the error
 * message only for codes -3 and -1.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476130$16
	implements ShoutcastInfoFetcher.Callback
{
	
	final Audio476130 activity;
	final AudioItem item;
	
	Audio476130$16(Audio476130 audio476130, AudioItem audioitem)
	{
		activity = audio476130;
		item = audioitem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
	{
		Audio476130.access$3300(activity, item, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Any other error code leaves shoutcastErrorMessage unchanged.
		switch(i)
		{
		case -3: 
		case -1: 
			activity.shoutcastErrorMessage = s;
			break;
		}
	}
}
