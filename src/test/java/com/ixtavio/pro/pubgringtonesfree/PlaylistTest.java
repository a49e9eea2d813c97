/*
 * Builds small playlists through PlaylistExpander and checks the rules that Playlist keeps for
 * moving between tracks and for saving and loading. The tests trace, step by step, how advance and
 * previous move the current index under each repeat and shuffle mode. They also check that
 * PlaylistLoader restores the tracks, the index and edited fields.
 */
package com.ixtavio.pro.pubgringtonesfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

/** The rules that playing a playlist rests on: advance, previous, shuffle, repeat, save and load. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(int size) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "audio/" + i + ".ogg";
        }
        // The same "audio/i.ogg" array serves as files, titles and descriptions; the types array
        // has a single "asset" entry.
        return new Playlist.PlaylistExpander("key", "name").addTracks(files, files, files, new String[]{"asset"}).build();
    }

    @Test
    public void advancesInOrderAndStopsAtTheEndUnlessRepeatingAll() {
        Playlist playlist = playlist(3);
        playlist.setCurrentIndex(1);
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        // Index 2 is the last of 3, so a completed track with no repeat returns false and leaves
        // the index at 2.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void repeatingOneTrackReplaysItOnlyWhenItCompletes() {
        Playlist playlist = playlist(3);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(0);
        // ONE_TRACK keeps index 0 on COMPLETED, but a MANUAL advance still moves on to 1.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = playlist(20);
        playlist.setCurrentIndex(7);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffle keeps the current track, 7, as the first in the new order.
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // The loop stops when advance returns false, so all 20 tracks must play exactly once
        // before the shuffled order ends.
        while (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(20, played.size());
        for (int i = 0; i < 19; i++) {
            // Nineteen steps back from the last shuffled track return to 7, so previous follows
            // the shuffled order, not the index order.
            assertTrue(playlist.previous());
        }
        assertEquals(7, playlist.getCurrentIndex());
    }

    @Test
    public void theLoaderSavesAndLoadsAPlaylist() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Playlist playlist = playlist(2);
        playlist.setCurrentIndex(1);
        playlist.getItem(0).artist = "Artist";
        new Playlist.PlaylistLoader(playlist).save(app, "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "p.json");
        Playlist loaded = loader.toPlaylist(app);
        assertTrue(loaded.matches(playlist));
        assertEquals(2, loaded.size());
        // The current index is saved with the tracks, so the loaded current item is "audio/1.ogg".
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("Artist", loaded.getItem(0).artist);
        assertEquals("audio/1.ogg", loaded.getCurrentItem().uri);
        // load sets timestamp from the saved file; it must fall within 60 seconds of the save just
        // made.
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
        try {
            // A file that was never saved makes load throw FileNotFoundException instead of giving
            // an empty playlist.
            new Playlist.PlaylistLoader().load(app, "missing.json");
            throw new AssertionError("a missing file loads");
        } catch (FileNotFoundException expected) {
        }
    }
}
