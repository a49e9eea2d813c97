package com.ixtavio.pro.pubgringtonesfree;

final class Audio476124$16 implements HtmlFetchTask.ResponseCallback
{
	final Audio476124 outer;
	final AudioItem item;
	
	Audio476124$16(Audio476124 outer2, AudioItem item2)
	{
		super();
		this.outer = outer2;
		this.item = item2;
	}
	
	@Override
	public final void onResponseReady(ShoutcastInfo info)
	{
		outer.showTrackInfo(item, info);
	}
	
	@Override
	public final void onResponseError(int statusCode)
	{
		// Only these two codes keep the page. Any other result leaves lastHtml unchanged.
		if 
		(
			statusCode == -3 
			|| 
			statusCode == -1
		)
			outer.lastHtml = item.uri;
	}
}
