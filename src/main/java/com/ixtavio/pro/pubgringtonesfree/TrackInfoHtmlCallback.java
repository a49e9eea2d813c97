/*
 * HtmlFetchTask callback: shoutcast info goes to the activity's showTrackInfo together with the
 * stored item, and fetched HTML is kept in activity.lastHtml.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class TrackInfoHtmlCallback implements HtmlFetchTask.Callback {
	final Audio476148 activity;
	final AudioItem item;

	TrackInfoHtmlCallback(Audio476148 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		activity.showTrackInfo(item, shoutcastInfo);
	}

	public final void onHtmlLoaded(String html, int bytesRead) {
		// Only these two result codes hand the fetched text back.
		if (bytesRead == -3 || bytesRead == -1) {
			activity.lastHtml = html;
		}
	}
}
