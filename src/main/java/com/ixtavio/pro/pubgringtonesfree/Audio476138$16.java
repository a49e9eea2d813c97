/*
 * Listener for one Audio476138 and one AudioItem: Shoutcast metadata goes straight to
 * showTrackInfo for that item, and fetched HTML is kept only for response codes -3 and -1, while
 * any other code drops it.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476138$16 implements HtmlTrackInfoLoader.DataListener {

	final Audio476138 audio;
	final AudioItem item;

	// ----------------------------------------------------------------
	
	Audio476138$16(Audio476138 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	// ----------------------------------------------------------------
	
	@Override
	public final void onShoutcastMetadata(ShoutcastMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}
	
	// ----------------------------------------------------------------
	
	@Override
	public final void onHtmlFetched(String html, int responseCode) {
		// Keep the fetched HTML only for these two response codes.
		switch (responseCode) {
		case -3:
		case -1:
			// Overwrites any earlier value, so only the latest matching HTML stays.
			audio.lastBad7Html = html;
			break;
		}
	}
	
}
