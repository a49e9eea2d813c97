/*
 * Listener for one AudioItem's track info: it removes dialog 3, fills the activity's trackInfo
 * fields from the item and the loaded TrackInfo, sets showingTrackInfo and opens dialog 2. Title
 * and description always come from the item and the Shoutcast field is always cleared.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476133$17 implements TrackInfoListener {

    Audio476133$17(final Audio476133 this$0, final AudioItem item) {
        this.audio = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo info) {
        this.audio.removeDialog(3);
        Audio476133.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year set to empty
        // strings.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio476133.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio476133.access$5500(this.audio);
        this.audio.showDialog(2);
    }

    final Audio476133 audio;
    final AudioItem item;
}
