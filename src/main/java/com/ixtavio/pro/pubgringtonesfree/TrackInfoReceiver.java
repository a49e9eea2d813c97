package com.ixtavio.pro.pubgringtonesfree;

final class TrackInfoReceiver implements
TrackInfoListener {
	final Audio476150 outer;
	final AudioItem item;

	TrackInfoReceiver(Audio476150 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Closes dialog 3 and opens dialog 2. A null result still shows the item's title and source,
	 * with artist, album and year left empty.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo fileTrackInfo) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		if (fileTrackInfo != null) {
			outer.trackInfoArtist = fileTrackInfo.artist;
			outer.trackInfoAlbum = fileTrackInfo.album;
			outer.trackInfoYear = fileTrackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoSource = item.source;
		outer.updateTrackInfoSource();
		outer.showingTrackInfo = true;
		outer.stopTextScrollersIfIsScrolling();
		outer.showDialog(2);
	}
}
