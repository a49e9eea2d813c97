/*
 * Receives the result of an HtmlFetchTask for one audio item and passes the station info to the
 * owning Audio476150 screen.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class HtmlDataListener implements
HtmlFetchTask.ResponseCallback {
	final Audio476150 outer;
	final AudioItem item;

	HtmlDataListener(Audio476150 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResponseReady(ShoutcastInfo shoutcastInfo) {
		outer.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onResponseError(int errorReason) {
		// Only error codes -3 and -1 record the item's uri in lastBadHtml; any other code is
		// ignored.
		switch (errorReason) {
			case -3:
			case -1: {
				outer.lastBadHtml = item.uri;
				break;
			}
		}
	}
}
