/*
 * Shows track info built from the AudioItem alone: after removing dialog 3, it clears artist,
 * album, year and Shoutcast, takes title and description from the item and shows dialog 2.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476125$18 implements Runnable {
	final Audio476125 owner;
	final AudioItem	item;

	Audio476125$18(Audio476125 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio476125.access$5300(owner);

		// Unlike the TrackInfoListener in Audio476125$17, this calls access$5500 before the fields
		// are filled.
		Audio476125.access$5500(owner);
		
		owner.trackInfoTitle	= item.title;
		owner.trackInfoArtist	= "";
		owner.trackInfoAlbum	= "";
		owner.trackInfoYear		= "";
		owner.trackInfoShoutcast	= "";
		owner.trackInfoDescription = item.description;
		Audio476125.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
