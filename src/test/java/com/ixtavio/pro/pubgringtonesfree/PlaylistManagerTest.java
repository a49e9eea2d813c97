/*
 * Runs once for each screen listed by AppHost.screens(). For each screen it drives the class
 * <screen>_PlaylistManager through intents and records the local broadcasts that come back. run
 * builds a command intent with the screen's file name and track array ids, starts the service, and
 * calls host.deliver() so the command runs and its broadcasts arrive. It then returns them as
 * "ACTION STATUS" entries joined by commas and clears the list. The playlist goes in and out
 * through the manager's static slot, which slot finds by reflection.
 */
package com.ixtavio.pro.pubgringtonesfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** Each screen's playlist manager: its commands and the broadcasts and status it reports. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() throws Exception {
        return AppHost.screens();
    }

    private final String screen;
    private final String prefix;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private AppHost host;
    private Class<?> manager;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
        // For the screen "Audio476117" this gives
        // "com.ixtavio.pro.pubgringtonesfree.Audio476117.PlaylistManager.".
        this.prefix = "com.ixtavio.pro.pubgringtonesfree." + screen + ".PlaylistManager.";
    }

    @Before
    public void listen() throws Exception {
        host = new AppHost();
        manager = Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager");
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // prefix.length() + 10 also drops "broadcast.", which is 10 characters, so
                // "...PlaylistManager.broadcast.ERROR" with STATUS ERROR_SAVING is recorded as
                // "ERROR ERROR_SAVING".
                broadcasts.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void close() throws Exception {
        AppHost.resetBroadcasts();
    }

    /** The manager's static slot for the playlist that EXPAND and SAVE take and LOAD gives. */
    private Object slot(boolean set, Playlist playlist) throws Exception {
        // The setter is the first static method that takes exactly one Playlist; the getter is the
        // first that takes nothing and returns Playlist. If a class declares two of either shape,
        // the order of getDeclaredMethods decides which is used.
        for (Method method : manager.getDeclaredMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (Modifier.isStatic(method.getModifiers()) && (set ? parameters.length == 1 && parameters[0] == Playlist.class
                    : parameters.length == 0 && method.getReturnType() == Playlist.class)) {
                // The slot methods need not be public, so access is forced before invoke.
                method.setAccessible(true);
                return set ? method.invoke(null, playlist) : method.invoke(null);
            }
        }
        throw new AssertionError("no playlist slot");
    }

    private Playlist shared() throws Exception {
        return (Playlist) slot(false, null);
    }

    private int array(String name) {
        // Looks up arrays named like "Audio476117_track_files"; getIdentifier gives 0 when the
        // screen has no such array.
        return context.getResources().getIdentifier(screen + "_track_" + name, "array", context.getPackageName());
    }

    private String run(String action, long maxAge) throws Exception {
        Intent intent = new Intent(prefix + "action." + action, null, context, manager);
        intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        // Because this is always true, EXPAND is expected to broadcast PLAYLIST_SAVED right after
        // PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        intent.putExtra(EXTRA + "FILES_RES_ID", array("files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        context.startService(intent);
        // Broadcasts are read only after deliver, which runs the command and hands its broadcasts
        // to the receiver.
        host.deliver();
        String result = String.join(", ", broadcasts);
        // Clearing here makes each run return only the broadcasts of its own command.
        broadcasts.clear();
        return result;
    }

    @Test
    public void expandsSavesAndLoadsThroughItsIntents() throws Exception {
        // Nothing has been saved yet in this test, so LOAD reports NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run("LOAD", 0));
        Playlist source = new Playlist.PlaylistExpander(screen + "/p", "p").build();
        slot(true, source);
        host.audioService().setPlaylist(source);
        assertEquals("PLAYLIST_EXPANDED, PLAYLIST_SAVED", run("EXPAND", 0));
        Playlist expanded = shared();
        // A stopped service that holds the playlist takes the expanded one.
        assertSame(expanded, host.audioService().getPlaylist());
        // Expanding fills the playlist with one track for each entry of the screen's files array.
        assertEquals(context.getResources().getStringArray(array("files")).length, expanded.size());
        // With maxAge 0 the file just saved by EXPAND loads; in the next test 1 ms is enough to
        // make it STALE.
        assertEquals("PLAYLIST_LOADED", run("LOAD", 0));
        assertTrue(shared().matches(expanded));
        assertEquals(expanded.size(), shared().size());
    }

    @Test
    public void refusesAStalePlaylistAndReportsFailures() throws Exception {
        slot(true, new Playlist.PlaylistExpander(screen + "/p", "p").build());
        assertEquals("PLAYLIST_SAVED", run("SAVE", 0));
        // The 5 ms sleep makes the saved file older than the 1 ms maxAge used on the next line.
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED STALE", run("LOAD", 1));
        try (java.io.OutputStream out = context.openFileOutput(screen + "_playlist.json", Context.MODE_PRIVATE)) {
            // A lone "{" is unparseable JSON, so LOAD reports ERROR_LOADING rather than NOT_FOUND.
            out.write('{');
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run("LOAD", 0));
        // With a null playlist in the slot, both SAVE and EXPAND fail and report the ERROR
        // broadcast with their own status.
        slot(true, null);
        assertEquals("ERROR ERROR_SAVING", run("SAVE", 0));
        assertEquals("ERROR ERROR_EXPANDING", run("EXPAND", 0));
    }
}
