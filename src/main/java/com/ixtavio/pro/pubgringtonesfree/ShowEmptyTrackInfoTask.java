/*
 * Runnable that opens the track info dialog with only the item's title and source, blanking the
 * artist, album, year and shoutcast fields.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class ShowEmptyTrackInfoTask implements Runnable {
	final Audio476150 outer;
	final AudioItem item;

	ShowEmptyTrackInfoTask(Audio476150 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed and the old info cleared before the fields are refilled and dialog 2
		// is shown.
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.stopTextScrollersIfIsScrolling();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoSource = item.source;
		outer.updateTrackInfoSource();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
