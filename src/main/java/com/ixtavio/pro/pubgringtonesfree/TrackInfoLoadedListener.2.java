/*
 * Listener that, when track info arrives, removes dialog 3, stops blinking, and fills the
 * activity's fields from the item and the TrackInfo. It then updates the display and the refresh
 * item and shows dialog 2.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio476148 activity;
	final AudioItem item;

	TrackInfoLoadedListener(Audio476148 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.stopBlinking();
		activity.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog; artist, album and year are set to empty strings
		// rather than keeping values from an earlier lookup.
		if (trackInfo != null) {
			// Nab various bits of metadata to provide as context
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackDisplay();
		activity.showingTrackInfo = true;
		activity.updateRefreshItem();
		activity.showDialog(2);
	}
}
