/*
 * Receives media metadata for one audio item and, through Audio476150's handler, fills the track
 * info fields and shows dialog 2, or posts TrackInfoFailedTask on an IOException.
 */
package com.ixtavio.pro.pubgringtonesfree;

import java.io.IOException;

final class TrackInfoReceiver implements
MediaMetadataTaskCallback {
	final Audio476150 outer;
	final AudioItem item;

	TrackInfoReceiver(Audio476150 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadataReceived(String title, String artist, String album, String year, String description) {
		// The work is posted to outer.handler, so it runs on that handler's thread rather than the
		// caller's.
		outer.handler.post(() -> {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		// The title always comes from the item, not from the metadata title.
		outer.trackInfoTitle = item.title;
		// When any of the five values is non-null, artist, album and year are copied as given and
		// may still be null; only when all five are null are they blanked to empty strings.
		if (title != null || artist != null || album != null || year != null || description != null) {
			outer.trackInfoArtist = artist;
			outer.trackInfoAlbum = album;
			outer.trackInfoYear = year;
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
		});
	}

	@Override
	public final void onIOException(IOException e) {
		outer.handler.post(new TrackInfoFailedTask(outer));
	}
}
