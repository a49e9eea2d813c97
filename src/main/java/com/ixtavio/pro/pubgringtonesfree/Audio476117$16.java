/*
 * Bridges an HTML fetch for one audio item back to the activity. Track info goes to its
 * showTrackInfo for that item, and a file path is stored in lastHtml only for result codes -3 and
 * -1.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476117$16 implements com.ixtavio.pro.pubgringtonesfree.HtmlFetchTask.Callback
{
    @Override
    public final void onTrackInfo(com.ixtavio.pro.pubgringtonesfree.ShoutcastInfo info)
    {
        this$0.showTrackInfo(val$item, info);
    }

    @Override
    public final void onFilePath(String filePath, int resultCode)
    {
        if ((resultCode == -3) || (resultCode == -1))
        {
            this$0.lastHtml = filePath;
        }
    }

    final com.ixtavio.pro.pubgringtonesfree.Audio476117 this$0;

    final AudioItem val$item;

    Audio476117$16(com.ixtavio.pro.pubgringtonesfree.Audio476117 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

}
