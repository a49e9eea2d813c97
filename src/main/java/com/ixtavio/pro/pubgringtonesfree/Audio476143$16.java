package com.ixtavio.pro.pubgringtonesfree;

/**
 * Holds the activity and the item this fetch was started for, so each result is tied to that item.
 */
final class Audio476143$16 implements HtmlFetchTask.Callback {
	final Audio476143 this$0;
	final AudioItem val$a;

	Audio476143$16(Audio476143 audio, AudioItem item) {
		this$0 = audio;
		val$a = item;
	}

	// hand the fetched info on to the activity
	@Override
	public final void onFetched(ShoutcastInfo shoutcastInfo) {
		Audio476143.access$3300(this$0, val$a, shoutcastInfo);
	}

	// remember the html only for the statuses -3 and -1
	@Override
	public final void onFetchStatus(String html, int exitStatus) {
		if (exitStatus != -3 && exitStatus != -1) {
			return;
		}
		// Overwritten on each such status, so only the most recent html is kept.
		this$0.lastBadHtml = html;
	}
}
