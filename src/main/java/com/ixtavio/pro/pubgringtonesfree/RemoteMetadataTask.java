/*
 * doInBackground opens the first URI with a MediaMetadataRetriever. It leaves reading the tags and
 * calling the callback to AssetMetadataTask.report and always releases the retriever through
 * AssetMetadataTask.release.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote track with MediaMetadataRetriever. */
public class RemoteMetadataTask extends TrackInfoTask<String> {
    private final MediaMetadataTaskCallback callback;

    public RemoteMetadataTask(MediaMetadataTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            AssetMetadataTask.report(retriever, callback);
        } catch (RuntimeException e) {
            callback.onIOException(new IOException(e));
        } finally {
            AssetMetadataTask.release(retriever);
        }
        return null;
    }
}
