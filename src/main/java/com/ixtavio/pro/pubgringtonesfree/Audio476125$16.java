/*
 * Receives HtmlTrackInfoLoader results for one AudioItem of an Audio476125 owner: metadata goes
 * with the item to access$3300, and the status text for error codes -3 and -1 is stored in
 * owner.lastErrorHtml.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476125$16 implements HtmlTrackInfoLoader.DataListener {
	final Audio476125 owner;
	final AudioItem	item;

	Audio476125$16(Audio476125 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastMetadata metadata) {
		Audio476125.access$3300(owner, item, metadata);
	}

	@Override
	public final void onStatus(String status, int errorCode) {
		// only the messages for codes -3 and -1 are kept
		switch (errorCode) {
			case -3:
			case -1:
				owner.lastErrorHtml	= status;
				break;
		}
		
	}
}
