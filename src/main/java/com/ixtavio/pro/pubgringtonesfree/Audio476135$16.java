/*
 * Callback for one item's HtmlTrackInfoLoader request: it forwards loaded metadata to the owner,
 * and for error codes -1 and -3 it records the failing URL in owner.lastFetchedUrl, ignoring every
 * other code.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476135$16 implements HtmlTrackInfoLoader.DataListener {

	Audio476135$16(Audio476135 owner,
			AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	final Audio476135 owner;
	final AudioItem item;

	@Override
	public final void onDataLoaded(ShoutcastMetadata metadata) {
		owner.onTrackInfoLoaded(item, metadata);
	}

	@Override
	public final void onLoadError(String url, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastFetchedUrl = url;
			break;
		default:
			return;
		}
	}

}
