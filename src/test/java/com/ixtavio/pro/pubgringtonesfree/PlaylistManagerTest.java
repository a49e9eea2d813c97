package com.ixtavio.pro.pubgringtonesfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/** A screen's playlist manager: its commands, the status it keeps and the broadcasts it sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.ixtavio.pro.pubgringtonesfree.Audio476117.PlaylistManager.";
    private static final String EXTRA = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() throws Exception {
        AppHost.resetBroadcasts();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                broadcasts.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private String run(String action, long maxAge) {
        Intent intent = new Intent(PREFIX + "action." + action, null, context, Audio476117_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", "Audio476117_playlist.json");
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio476117_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio476117_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio476117_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio476117_track_types);
        Robolectric.buildIntentService(Audio476117_PlaylistManager.class).create().get().onHandleIntent(intent);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        String result = String.join(", ", broadcasts);
        broadcasts.clear();
        return result;
    }

    @Test
    public void expandsSavesAndLoadsThroughItsIntents() {
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run("LOAD", 0));
        Audio476117_PlaylistManager.setSharedPlaylist(new Playlist.PlaylistExpander("Audio476117/p", "p").build());
        assertEquals("PLAYLIST_EXPANDED, PLAYLIST_SAVED", run("EXPAND", 0));
        assertEquals(PlaylistStatus.SAVED, Audio476117_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        Playlist expanded = Audio476117_PlaylistManager.getSharedPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("PLAYLIST_LOADED", run("LOAD", 0));
        assertTrue(Audio476117_PlaylistManager.getSharedPlaylist().matches(expanded));
        assertEquals(3, Audio476117_PlaylistManager.getSharedPlaylist().size());
        assertEquals(PlaylistStatus.FRESH, Audio476117_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void refusesAStalePlaylistAndReportsFailures() throws Exception {
        Audio476117_PlaylistManager.setSharedPlaylist(new Playlist.PlaylistExpander("Audio476117/p", "p").build());
        run("SAVE", 0);
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED STALE", run("LOAD", 1));
        Audio476117_PlaylistManager.setSharedPlaylist(null);
        assertEquals("ERROR ERROR_SAVING", run("SAVE", 0));
        assertEquals("ERROR ERROR_EXPANDING", run("EXPAND", 0));
        assertFalse(Audio476117_PlaylistManager.isLoadingOrExpanding(RuntimeEnvironment.getApplication()));
    }
}
