/*
 * Runnable that fills Audio476146's track-info fields from an AudioItem alone. Title and
 * description come from the item, and artist, album, genre and comment are blanked. It then sets
 * trackInfoRequested, removes dialog 3 and shows dialog 2.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class ShowTrackInfoRunnable implements Runnable
{
	private final Audio476146 activity;
	private final AudioItem item;

	ShowTrackInfoRunnable(Audio476146 anActivity, AudioItem anItem)
	{
		super();
		this.activity = anActivity;
		this.item = anItem;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Audio476146.access$5300(this.activity);
		Audio476146.access$5500(this.activity);
		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoGenre = "";
		this.activity.infoComment = "";
		this.activity.infoDescription = this.item.description;
		Audio476146.access$5100(this.activity);
		this.activity.trackInfoRequested = true;
		this.activity.showDialog(2);
	}
}
