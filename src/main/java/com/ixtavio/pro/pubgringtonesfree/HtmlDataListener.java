package com.ixtavio.pro.pubgringtonesfree;

final class HtmlDataListener implements
HtmlTrackInfoLoader.DataListener {
	final Audio476150 outer;
	final AudioItem item;

	HtmlDataListener(Audio476150 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata shoutcastInfo) {
		outer.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onMetadataFailed(String html, int errorReason) {
		// Only reasons -1 and -3 keep the failing HTML on outer. Other reasons are ignored.
		switch (errorReason) {
			case -3:
			case -1: {
				outer.lastBadHtml = html;
				break;
			}
		}
	}
}
