/*
 * Listener for HtmlTrackInfoLoader that hands the loaded ShoutcastMetadata, with its AudioItem, to
 * Audio476146 through access$3300.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class TrackInfoDataListener
	implements
	HtmlTrackInfoLoader.DataListener
{
	private final Audio476146 activity;
	private final AudioItem item;

	TrackInfoDataListener(Audio476146 anActivity, AudioItem anItem)
	{
		super();
		this.activity = anActivity;
		this.item = anItem;
	}

	@Override
	public final void onDataLoaded(ShoutcastMetadata data)
	{
		Audio476146.access$3300(this.activity, this.item, data);
	}

	@Override
	public final void onStatus(String statusOrData, int errorCode)
	{
		// Only codes -3 and -1 store the string in trackInfoText; every other code is ignored.
		switch (errorCode)
		{
			case -3:
			case -1:
				this.activity.trackInfoText = statusOrData;
				break;
			default:
		}
	}

}
