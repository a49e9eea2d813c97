package com.ixtavio.pro.pubgringtonesfree;

/**
 * Fetch callback tied to one audio item.
 */
final class Audio476122$16 implements HtmlFetchTask.Callback {
    final Audio476122 audio;
	final AudioItem item;
	
	Audio476122$16(Audio476122 all, AudioItem ai) {
		this.audio = all;
		this.item = ai;
	}
	
	@Override
	public final void onFetched(ShoutcastInfo info) {
		Audio476122.access$3300(audio, item, info);
	}

	@Override
	public final void onError(String msg, int errorType) {
		// Only error types -3 and -1 keep their message; others are ignored.
		switch (errorType) {
		case -3:
		case -1:
			audio.fetchErrorMessage = msg;
			break;
		}
	}
}
