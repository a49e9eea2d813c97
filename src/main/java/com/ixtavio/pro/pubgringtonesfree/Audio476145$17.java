/*
 * Listener that runs when track info for one AudioItem arrives. It closes dialog 3, clears the
 * pending request, fills the activity's info fields from the item and the info, then shows dialog
 * 2.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476145$17 implements TrackInfoListener {
	final Audio476145 activity;
	final AudioItem item;
	Audio476145$17(Audio476145 audio476145, AudioItem item) {
		this.activity = audio476145;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearTrackInfoRequest();
		activity.infoName = item.name;
		// A null result still opens the dialog, with artist, title and album left blank.
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoTitle = trackInfo.title;
			activity.infoAlbum = trackInfo.album;
		} else {
			activity.infoArtist = "";
			activity.infoTitle = "";
			activity.infoAlbum = "";
		}
		activity.infoComment = "";
		activity.infoUrl = item.url;
		activity.updateTrackInfo();
		activity.infoDialogRequested = true;
		activity.updateControls();
		activity.showDialog(2);
	}
}
