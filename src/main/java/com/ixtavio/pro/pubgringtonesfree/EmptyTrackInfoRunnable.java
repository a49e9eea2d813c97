/*
 * Shows track info built only from the item's title and description, blanking the other fields,
 * then marks it shown and opens dialog 2.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class EmptyTrackInfoRunnable implements Runnable {
    final Audio476132 activity;
    final AudioItem item;

    EmptyTrackInfoRunnable(Audio476132 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // The UI is refreshed before the fields are filled, so it reflects the reset values rather
        // than this item's.
        activity.updateUi();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setTrackInfoShown();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
