/*
 * A task ends by calling either onMetadataReceived or onIOException. onGenreReceived has an empty
 * default, so a callback that doesn't show the genre doesn't need to override it.
 */
package com.ixtavio.pro.pubgringtonesfree;

import java.io.IOException;

/** What a metadata task reports: the track's tags, or the failure to read them. */
public interface MediaMetadataTaskCallback {
    void onMetadataReceived(String title, String artist, String album, String year, String description);

    void onIOException(IOException e);

    /** The track's genre tag, reported just before onMetadataReceived, for a screen that shows it. */
    default void onGenreReceived(String genre) {
    }
}
