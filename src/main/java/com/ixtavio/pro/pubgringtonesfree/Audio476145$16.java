/*
 * Callback for an HtmlFetchTask started for one AudioItem: fetched Shoutcast info goes back to the
 * activity with that item, and on failure the bad HTML is kept only for result codes -3 and -1.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476145$16 implements HtmlFetchTask.Callback {
	final Audio476145 activity;
	final AudioItem item;
	Audio476145$16(Audio476145 audio476145, AudioItem item) {
		this.activity = audio476145;
		this.item = item;
	}
	@Override
	public final void onFetched(ShoutcastInfo shoutcastInfo) {
		activity.onShoutcastInfoFetched(item, shoutcastInfo);
	}
	@Override
	public final void onFailed(String lastBadHtml, int result) {
		if(result == -3 || result == -1) {
			activity.lastBadHtml = lastBadHtml;
		}
	}
}
