/*
 * Forwards a chosen ShoutcastInfo with the stored item to Audio476144, and keeps the HTML when
 * certain dialog buttons are pressed.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476144$16
        implements HtmlFetchTask.Callback {

    @Override
    public final void onItemSelected(ShoutcastInfo shoutcastInfo) {
	Audio476144.access$3300(this.audio, this.item, shoutcastInfo);
    }

    @Override
    public final void onDialogButton(String html, int which) {
	// Codes -3 and -1 store the HTML; any other code, such as -2, leaves lastHtml unchanged.
	switch (which) {
	    case -3:
		// falls through
	    case -1: {
		this.audio.lastHtml = html;
		break;
	    }
	}
    }

    final Audio476144 audio;
    final AudioItem item;

    Audio476144$16(Audio476144 audio, AudioItem audioItem) {
	this.audio = audio;
	this.item = audioItem;
    }
}
