/*
 * Fills the activity's track fields once info arrives: title and description come from the item,
 * artist, album and year from the info (or blank when it is null), then dialog 2 is shown.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476143$17 implements TrackInfoListener {
	final Audio476143 this$0;
	final AudioItem val$a;

	Audio476143$17(Audio476143 audio, AudioItem item) {
		this$0 = audio;
		val$a = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// the loading dialog is done
		this$0.removeDialog(3);
		Audio476143.access$5300(this$0);
		this$0.title = val$a.title;
		if (trackInfo != null) {
			this$0.artist = trackInfo.artist;
			this$0.album = trackInfo.album;
			this$0.year = trackInfo.year;
		} else {
			// no info, clear out the fields
			this$0.artist = "";
			this$0.album = "";
			this$0.year = "";
		}
		this$0.artPath = "";
		this$0.description = val$a.description;
		Audio476143.access$5100(this$0);
		// Set before access$5500 and showDialog(2) run, so both see it as true.
		this$0.trackInfoLoaded = true;
		Audio476143.access$5500(this$0);
		this$0.showDialog(2);
	}
}
