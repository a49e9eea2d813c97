/*
 * Forwards fetched shoutcast info for the item to the activity, and keeps the raw HTML only for
 * result codes -3 and -1.
 */
package com.ixtavio.pro.pubgringtonesfree;

/**
 * Utility callback for the fetching of the shoutcast metadata.
 */
final class ShoutcastCallback implements HtmlFetchTask.Callback {
    final Audio476132 activity;
    final AudioItem item;

    ShoutcastCallback(Audio476132 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoFetched(ShoutcastInfo info) {
        activity.trackInfoSuccess(item, info);
    }

    @Override
    public final void onHtmlReceived(String html, int code) {
        // Any other code falls through the switch, so lastHtml keeps its previous value.
        switch (code) {
            case -3:
            case -1: {
                activity.lastHtml = html;
                break;
            }
        }
    }
}
