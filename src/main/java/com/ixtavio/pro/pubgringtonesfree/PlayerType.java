/*
 * The only constant is also the default that PodcastPreferences falls back to.
 */
package com.ixtavio.pro.pubgringtonesfree;

/** How the playback service plays a screen's tracks. */
public enum PlayerType {
    STREAM
}
