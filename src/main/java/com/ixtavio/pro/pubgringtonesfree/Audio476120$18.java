/*
 * Removes dialog 3 and shows dialog 2 with only the audio item's own title and description,
 * blanking the artist, album, year and shoutcast fields.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476120$18 implements Runnable {
    
    final /* synthetic */ Audio476120 activity;
    final /* synthetic */ AudioItem audioItem;
    
    Audio476120$18(final Audio476120 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio476120.access$5300(this.activity);
        // Same steps as the track-info listener's null-result path, but access$5500 runs here
        // before the fields are set.
        Audio476120.access$5500(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio476120.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
