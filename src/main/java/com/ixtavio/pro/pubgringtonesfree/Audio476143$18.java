/*
 * Shows track info from the item alone, clearing artist, album, year and art path before showing
 * dialog 2.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476143$18 implements Runnable {
	final Audio476143 this$0;
	final AudioItem val$a;

	Audio476143$18(Audio476143 audio, AudioItem item) {
		this$0 = audio;
		val$a = item;
	}

	// show the track info with only the item's own title and description
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio476143.access$5300(this$0);
		// Runs before the fields are set and before trackInfoLoaded is true, unlike the listener's
		// order.
		Audio476143.access$5500(this$0);
		this$0.title = val$a.title;
		this$0.artist = "";
		this$0.album = "";
		this$0.year = "";
		this$0.artPath = "";
		this$0.description = val$a.description;
		Audio476143.access$5100(this$0);
		this$0.trackInfoLoaded = true;
		this$0.showDialog(2);
	}
}
