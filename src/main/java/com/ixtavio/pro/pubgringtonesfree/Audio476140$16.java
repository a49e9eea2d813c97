/*
 * Takes the result of a ShoutcastInfoFetcher lookup for one AudioItem and passes it on to the
 * Audio476140 instance it was built with.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476140$16 implements ShoutcastInfoFetcher.DataListener
{
	final Audio476140 this$0;
	final AudioItem item;
	Audio476140$16( Audio476140 activity, AudioItem audioitem )
	{
		this$0 = activity;
		item = audioitem;
	}

	@Override
	public final void onShoutcastInfo(	ShoutcastInfo shoutcast )
	{
		this$0.showTrackInfo( item, shoutcast );
	}

	@Override
	public final void onError(	String htmlString,
						int errorCode )
	{
		// Only error codes -3 and -1 store the returned HTML in lastBadHtml; all other codes are
		// ignored.
		switch ( errorCode )
		{
		default:
			return;

		case -3: 
		case -1: 
			this$0.lastBadHtml = htmlString;
			return;
		}
	}
}
