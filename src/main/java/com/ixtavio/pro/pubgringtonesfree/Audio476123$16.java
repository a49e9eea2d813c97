/*
 * Passes the result of one AudioItem's metadata fetch back to its owning Audio476123: Shoutcast
 * info goes to showTrackInfo for that item, and some error codes record the URL that failed.
 */
package com.ixtavio.pro.pubgringtonesfree;

/** Receives the result of a metadata fetch. */
final class Audio476123$16 implements HtmlFetchTask.Callback {
    final Audio476123 owner;
    final AudioItem item;
    
    Audio476123$16(Audio476123 audio476123, AudioItem d) {
        owner = audio476123;
        item = d;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
       owner.showTrackInfo(item, info);
    }

    @Override
    public final void onFetchError(String url, int statusCode) {
       // Any other status code leaves lastFetchErrorUrl as it was.
       if (statusCode == -3 ||
           statusCode == -1
           ) {
           // Remember the URL that failed.
           owner.lastFetchErrorUrl = url;
       }
    }
}
