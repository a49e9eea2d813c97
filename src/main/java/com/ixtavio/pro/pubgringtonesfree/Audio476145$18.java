/*
 * Runnable that ends a track-info request for one AudioItem without any details. It closes dialog
 * 3 and clears the request, then fills the info fields with only the item's name and URL and shows
 * dialog 2.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476145$18 implements Runnable {
	final Audio476145 activity;
	final AudioItem item;
	Audio476145$18(Audio476145 audio476145, AudioItem item) {
		this.activity = audio476145;
		this.item = item;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfoRequest();
		activity.updateControls();
		activity.infoName = item.name;
		activity.infoArtist = "";
		activity.infoTitle = "";
		activity.infoAlbum = "";
		activity.infoComment = "";
		activity.infoUrl = item.url;
		activity.updateTrackInfo();
		activity.infoDialogRequested = true;
		activity.showDialog(2);
	}
}
