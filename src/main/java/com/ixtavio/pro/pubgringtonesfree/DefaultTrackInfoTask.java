/*
 * Runnable that fills the activity's track-info fields from the item's title and description
 * alone, with artist, album, year and shoutcast cleared. It then refreshes the display, marks the
 * info as showing, and swaps dialog 3 for dialog 2.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class DefaultTrackInfoTask implements Runnable {
	final Audio476148 activity;
	final AudioItem item;

	DefaultTrackInfoTask(Audio476148 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	public final void run() {
		activity.removeDialog(3);
		activity.stopBlinking();
		activity.updateRefreshItem();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackDisplay();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
