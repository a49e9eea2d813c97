/*
 * TrackInfoListener that fills Audio476146's track-info fields when info arrives for an AudioItem.
 * Title and description come from the item, artist, album and genre come from the TrackInfo, and
 * the comment is blanked. It then sets trackInfoRequested, removes dialog 3 and shows dialog 2.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class TrackInfoCallback
	implements
	TrackInfoListener
{
	private final Audio476146 activity;
	private final AudioItem item;

	TrackInfoCallback(Audio476146 anActivity, AudioItem anItem)
	{
		super();
		this.activity = anActivity;
		this.item = anItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.activity.removeDialog(3);
		Audio476146.access$5300(TrackInfoCallback.this.activity);
		TrackInfoCallback.this.activity.infoTitle = this.item.title;
		// A null TrackInfo still opens the dialog, with artist, album and genre set to empty
		// strings.
		if (info != null)
		{
			TrackInfoCallback.this.activity.infoArtist = info.artist;
			TrackInfoCallback.this.activity.infoAlbum = info.album;
			TrackInfoCallback.this.activity.infoGenre = info.genre;
		}
		else
		{
			TrackInfoCallback.this.activity.infoArtist = "";
			TrackInfoCallback.this.activity.infoAlbum = "";
			TrackInfoCallback.this.activity.infoGenre = "";
		}
		TrackInfoCallback.this.activity.infoComment = "";
		TrackInfoCallback.this.activity.infoDescription = TrackInfoCallback.this.item.description;
		Audio476146.access$5100(TrackInfoCallback.this.activity);
		TrackInfoCallback.this.activity.trackInfoRequested = true;
		Audio476146.access$5500(TrackInfoCallback.this.activity);
		TrackInfoCallback.this.activity.showDialog(2);
	}
}
