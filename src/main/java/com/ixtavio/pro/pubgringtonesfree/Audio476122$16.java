/*
 * Receives the result of an HtmlFetchTask for one item: a response is shown as track info, and
 * error types -3 and -1 store the item's URI in fetchErrorMessage.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476122$16 implements HtmlFetchTask.ResponseCallback {
    final Audio476122 audio;
	final AudioItem item;
	
	Audio476122$16(Audio476122 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResponseReady(ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onResponseError(int errorType) {
		switch (errorType) {
		case -3:
		case -1:
			audio.fetchErrorMessage = item.uri;
			break;
		}
	}
}
