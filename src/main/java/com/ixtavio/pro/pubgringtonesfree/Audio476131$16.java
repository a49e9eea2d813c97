/*
 * A callback bound to one activity and one item: it keeps fetched HTML on the activity only when
 * the dialog result is -3 or -1, and passes media info to showTrackInfo.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476131$16
	implements HtmlFetchTask.Callback
{

	@Override
	public final void onDialogResult(String html, int which)
	{
		if (which != -3 && which != -1) {
			return;
		}
		audio.lastHtml = html;
	}

	@Override
	public final void onMediaTrack(ShoutcastInfo media)
	{
		audio.showTrackInfo(item, media);
	}

	final Audio476131 audio;
	final AudioItem item;

	Audio476131$16(Audio476131 paramAudio,
			final AudioItem paramItem) {
		audio = paramAudio;
		item = paramItem;
	}
}
