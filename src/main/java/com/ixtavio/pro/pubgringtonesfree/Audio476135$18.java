/*
 * Shows the track-info dialog for one item without looked-up data: title and description come from
 * the item, and every other field is blank. Here prepareTrackInfoDialog runs before the fields are
 * set.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476135$18 implements Runnable {

	Audio476135$18(Audio476135 owner,
			AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	final Audio476135 owner;
	final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
