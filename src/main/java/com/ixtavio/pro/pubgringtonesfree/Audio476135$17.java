/*
 * Fills the owner's track-info fields for one item and shows the track-info dialog. Title and
 * description always come from the item, while a null info blanks artist, album and year. Fields
 * are set and views refreshed before prepareTrackInfoDialog and showDialog run.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476135$17 implements TrackInfoListener {

	Audio476135$17(Audio476135 owner,
			AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	final Audio476135 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
