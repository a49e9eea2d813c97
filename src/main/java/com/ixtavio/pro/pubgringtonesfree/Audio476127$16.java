package com.ixtavio.pro.pubgringtonesfree;

final class Audio476127$16 implements HtmlFetchTask.ResponseCallback {
    final Audio476127 this$0;
    final AudioItem val$currentItem;

    Audio476127$16(Audio476127 audio, AudioItem item) {
        this$0 = audio;
        val$currentItem = item;
    }

    @Override
    public final void onResponseReady(ShoutcastInfo result) {
        // Forwards the result together with the item captured when this callback was created.
        this.this$0.showTrackInfo(this.val$currentItem, result);
    }

    @Override
    public final void onResponseError(int n) {
        // Only codes -3 and -1 store the message. All other codes are ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastHtml = this.val$currentItem.uri;
        }
    }
}
