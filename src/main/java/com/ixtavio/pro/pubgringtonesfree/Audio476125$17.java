/*
 * When track info arrives for one AudioItem, removes dialog 3, calls access$5300, fills the
 * owner's track-info fields and shows dialog 2. Title and description always come from the item,
 * artist, album and year from ti, and the Shoutcast field is always cleared.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476125$17 implements TrackInfoListener {
	final Audio476125 owner;
	final AudioItem	item;

	Audio476125$17(Audio476125 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
		Audio476125.access$5300(owner);
		
		owner.trackInfoTitle	= item.title;
		// A null ti sets artist, album and year to empty strings instead of keeping the old
		// values.
		if (ti != null) {
			owner.trackInfoArtist	= ti.artist;
			owner.trackInfoAlbum	= ti.album;
			owner.trackInfoYear		= ti.year;
		}
		else {
			owner.trackInfoArtist	= "";
			owner.trackInfoAlbum	= "";
			owner.trackInfoYear		= "";
		}
		owner.trackInfoShoutcast	= "";
		owner.trackInfoDescription = item.description;
		Audio476125.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio476125.access$5500(owner);
		owner.showDialog(2);
	}
}
