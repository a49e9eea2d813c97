/*
 * Handles the HTML fetch for one AudioItem: a response goes to showTrackInfo with the item, and
 * status codes -3 or -1 store the item's uri in lastHtml.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476124$16 implements HtmlFetchTask.ResponseCallback
{
	final Audio476124 outer;
	final AudioItem item;
	
	Audio476124$16(Audio476124 outer, AudioItem item)
	{
		super();
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onResponseReady(ShoutcastInfo info)
	{
		outer.showTrackInfo(item, info);
	}
	
	@Override
	public final void onResponseError(int statusCode)
	{
		if 
		(
			statusCode == -3 
			|| 
			statusCode == -1
		)
			outer.lastHtml = item.uri;
	}
}
