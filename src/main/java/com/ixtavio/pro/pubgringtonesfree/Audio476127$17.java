package com.ixtavio.pro.pubgringtonesfree;

final class Audio476127$17 implements TrackInfoListener {
    final Audio476127 this$0;
    final AudioItem val$currentItem;

    Audio476127$17(Audio476127 audio, AudioItem item) {
        this$0 = audio;
        val$currentItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audio476127.access$5300(this.this$0);
        // The title and description always come from the captured item, not from trackInfo.
        this.this$0.trackInfoTitle = this.val$currentItem.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            // With no track info, the fields are blanked so values from an earlier item do not
            // show.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$currentItem.description;
        Audio476127.access$5100(this.this$0);
        // Set before showDialog so the dialog sees the track info state.
        this.this$0.showingTrackInfo = true;
        Audio476127.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
