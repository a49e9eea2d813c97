/*
 * Passes one item's loader callbacks to the owner. Metadata goes to showTrackInfo together with
 * the item. Error codes -1 and -3 store the raw html in lastBadHtml, and any other code is
 * ignored.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class TrackInfoLoadListener implements HtmlTrackInfoLoader.DataListener
{
	final Audio476141 owner;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio476141 owner,AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(ShoutcastMetadata metadata)
	{
		owner.showTrackInfo(item,metadata);
	}

	@Override
	public final void onError(String html,int errorCode)
	{
		// Unlisted error codes drop the html, and the owner is not told.
		switch (errorCode)
		{
			case -3:
			case -1:
			{
				// Keep the page that could not be used.
				owner.lastBadHtml = html;
				break;
			}
		}
	}
}
