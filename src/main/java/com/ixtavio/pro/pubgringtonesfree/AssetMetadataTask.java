/*
 * Background task that points a MediaMetadataRetriever at a packaged asset's file descriptor and
 * reports its genre and tags through a MediaMetadataTaskCallback. Any failure, checked or runtime,
 * reaches the callback's onIOException, and the retriever is released whatever happens. report()
 * and release() are static and take the retriever and callback as arguments.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track with MediaMetadataRetriever. */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
    private final MediaMetadataTaskCallback callback;

    public AssetMetadataTask(MediaMetadataTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read. Its offset and length select the asset's bytes
            // inside the packaged file, and the descriptor is closed once the retriever has its
            // source.
            AssetFileDescriptor afd = files[0];
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            report(retriever, callback);
        } catch (IOException e) {
            callback.onIOException(e);
        } catch (RuntimeException e) {
            // Runtime failures from setDataSource or extraction are wrapped, so the callback has a
            // single error path.
            callback.onIOException(new IOException(e));
        } finally {
            release(retriever);
        }
        return null;
    }

    static void report(MediaMetadataRetriever retriever, MediaMetadataTaskCallback callback) {
        callback.onGenreReceived(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        // Genre is reported before the other tags; each value is null when the track lacks that
        // tag, and the fifth argument is always null here.
        callback.onMetadataReceived(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR), null);
    }

    /**
     * Failures in release() are printed rather than thrown, so they cannot escape the finally
     * block in doInBackground.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
