/*
 * Receives the results of an HTML track-info request for one item. HTML is kept on the owner only
 * for response codes -3 and -1, and metadata is forwarded with the item to
 * Audio476134.onTrackInfoLoaded.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476134$16
implements HtmlTrackInfoLoader.DataListener
{
    final Audio476134 owner;
    final AudioItem item;

    Audio476134$16(Audio476134 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResponse(String html, int responseCode)
    {
        // Any other response code leaves lastInfoHtml unchanged.
        if (responseCode != -3 && responseCode != -1)
        {
            return;
        }
        owner.lastInfoHtml = html;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata)
    {
        Audio476134.onTrackInfoLoaded(owner, item, metadata);
    }
}
