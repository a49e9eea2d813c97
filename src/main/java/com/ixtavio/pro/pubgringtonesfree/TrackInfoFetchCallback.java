/*
 * Callback for ShoutcastInfoFetcher that may keep the fetched text in audio476147.lastHtml and
 * passes received info, with the AudioItem captured at construction, to Audio476147.showTrackInfo.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class TrackInfoFetchCallback implements ShoutcastInfoFetcher.Callback {
	final Audio476147 audio476147;
	final AudioItem selectedAudioItem;
	
	TrackInfoFetchCallback(Audio476147 audio476147, AudioItem ai) {
		this.audio476147 = audio476147;
		this.selectedAudioItem = ai;
	}
	
	//keeps the fetched text only for the result codes -3 and -1
	@Override
	public final void onTextFetched(String lastFetchedText, int resultCode) {
		// Any other code leaves lastHtml at its earlier value.
		if (resultCode == -3 || resultCode == -1) {
			audio476147.lastHtml = lastFetchedText;
		}
	}
	
	@Override
	public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
		Audio476147.showTrackInfo(audio476147, selectedAudioItem, shoutcastInfo);
	}
	
}
