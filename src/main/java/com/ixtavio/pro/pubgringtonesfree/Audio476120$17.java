/*
 * Callback for a track-info lookup that removes dialog 3, fills the activity's track-info fields
 * from the result and the audio item, then shows dialog 2.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476120$17 implements TrackInfoListener {
    
    final /* synthetic */ Audio476120 activity;
    final /* synthetic */ AudioItem audioItem;
    
    Audio476120$17(final Audio476120 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio476120.access$5300(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast text is cleared on both branches.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio476120.access$5100(this.activity);
        // showingTrackInfo is set before showDialog(2), so the flag is already true when the
        // dialog is shown.
        this.activity.showingTrackInfo = true;
        Audio476120.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
