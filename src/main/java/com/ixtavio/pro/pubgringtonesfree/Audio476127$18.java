package com.ixtavio.pro.pubgringtonesfree;

final class Audio476127$18 implements Runnable {
    final Audio476127 this$0;
    final AudioItem val$currentItem;

    Audio476127$18(Audio476127 audio, AudioItem item) {
        this$0 = audio;
        val$currentItem = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.showHeaderIcon();
        // This runs before the fields are filled, whereas the listener version runs it after
        // setting showingTrackInfo.
        this.this$0.showHeader();
        this.this$0.trackInfoTitle = this.val$currentItem.title;
        // Used when no track info is available; only the item's own title and description are
        // shown.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$currentItem.description;
        this.this$0.enableHeaderArt();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
