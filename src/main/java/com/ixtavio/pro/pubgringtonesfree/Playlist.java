/*
 * Keeps the tracks in a fixed list with a current index and a separate order list for shuffle;
 * advance and previous walk either that order or the natural one, depending on shuffleMode.
 * PlaylistExpander collects tracks from resource arrays and builds a Playlist. While building, it
 * replaces each remote M3U entry with the tracks that entry lists and maps the current index onto
 * the expanded list. PlaylistLoader writes a playlist's metadata and tracks to a private JSON file
 * and reads one back into a new Playlist. Shuffle mode, repeat mode and position are not stored.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current index, shuffle order and repeat mode. The same
 * instance is shared by a screen, its playlist manager and the playback service.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: the expander fetches the remote playlists among the tracks when it builds. */
    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL, COMPLETED }

    public final String id;
    public final String name;
    public String description;
    public String imageUrl;
    public String author;
    public String category;
    /** Asset folder that the asset tracks' paths are relative to; null or empty for the root. */
    public String folder;
    /** Class name of the screen that built the playlist; the playback notification reopens it. */
    public String ownerName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** Playback position in the current track, in milliseconds, carried over when the playlist expands. */
    public int position;

    /**
     * The list passed to the constructor is kept, not copied; order was sized from it at
     * construction, so the two must keep the same length.
     */
    private final List<AudioItem> items;
    /**
     * A permutation of 0 to size-1 that only SHUFFLE mode uses; it stays in natural order until
     * shuffle is first called.
     */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex turns any invalid index into -1.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /** True when a track type of the resources is a remote playlist, which only the manager expands. */
    public static boolean fromResources(Context context, int trackTypesResId, int filesResId) {
        // Stops at the first PLAYLIST type; an empty array gives false.
        for (String type : context.getResources().getStringArray(trackTypesResId)) {
            if (AudioItem.Source.fromType(type) == AudioItem.Source.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDebugEnabled() {
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        // A PLAYLIST entry is a remote list that wasn't expanded, so it can't be played itself.
        return item != null && item.source != AudioItem.Source.PLAYLIST;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // With 3 tracks, for example, both 3 and -2 become -1, and getCurrentItem then returns
        // null.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches with isSameTrack and returns the first hit, so among duplicate tracks the
            // earlier index wins.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact, case-sensitive comparison; among duplicate URIs the first one wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist, maybe another instance of it: the ids are equal. */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameAs(Playlist other) {
        // Compares identity, unlike matches: a reloaded copy with the same id is not the same.
        return this == other;
    }

    /** A new random order that starts with the current track. */
    public void shuffle() {
        // Shuffles the stored order in place, then moves the current index to the front. For
        // example, with current 2, the order [3,2,0,1] becomes [2,3,0,1].
        Collections.shuffle(order);
        if (currentIndex != -1) {
            // Integer.valueOf makes remove delete that value rather than the element at that
            // position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        // A fresh natural order is built on every call, so the shuffled order survives a switch to
        // SEQUENTIAL and back.
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /**
     * Moves to the next track in play order. A finished track repeats under ONE_TRACK; past the
     * last track the playlist wraps under ALL_TRACKS and otherwise stays, returning false.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeating one track applies only to a completed track; a manual next still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        List<Integer> sequence = playOrder();
        // With no current track, indexOf gives -1, so position 0 starts at the first track of the
        // order. For example, sequential with 3 tracks and current 2: position 3 is past the end,
        // so it wraps to 0 under ALL_TRACKS and otherwise returns false with the index unchanged.
        int position = sequence.indexOf(currentIndex) + 1;
        if (position >= sequence.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = sequence.get(position);
        return true;
    }

    /** Moves to the track before the current one in play order; the first wraps only under ALL_TRACKS. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> sequence = playOrder();
        // For example, with current 0 the position is -1, which becomes the last track under
        // ALL_TRACKS. With no current track the position is -2 and takes the same branch.
        int position = sequence.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = sequence.size() - 1;
        }
        currentIndex = sequence.get(position);
        return true;
    }

    /** Builds a playlist from the resource arrays, fetching its remote playlists when it expands. */
    public static class PlaylistExpander {
        public String playlistKey;
        public String name;
        public String owner;
        public String description;
        public String imageUrl;
        public String author;
        public String category;
        public ExpandMode mode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The current track and position of the playlist being expanded, applied to the one built. */
        public int currentIndex = -1;
        public int position;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * These are volatile so that another thread can cancel a build in progress and poll
         * isRunning or isPending.
         */
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;

        /**
         * Leaves playlistKey and name null; a playlist built this way has a null id, so matches is
         * false for it against any playlist.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistKey, String name) {
            this.playlistKey = playlistKey;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The number of files sets the count: shorter titles and descriptions arrays give
            // empty strings, and missing types pass null to fromType. For example, with 3 files
            // and 2 titles the third track's title is empty.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.Source.fromType(i < trackTypes.length ? trackTypes[i] : null)));
            }
            return this;
        }

        public Playlist build() {
            // running is set before the loop and done after it, so isPending is false from the
            // moment a build starts.
            running = true;
            List<AudioItem> items = new ArrayList<>();
            int mappedIndex = -1;
            int trackIndex = 0;
            for (AudioItem track : tracks) {
                // A cancel stops the loop, but a playlist is still built from the tracks gathered
                // so far.
                if (cancelled) {
                    break;
                }
                // currentIndex counts source tracks and is mapped to where that track's output
                // starts. For example, with tracks [A, a list of 3, B] and currentIndex 2 (B),
                // items already holds A and the 3 entries, so B maps to 4; a current list maps to
                // its first entry.
                if (trackIndex++ == currentIndex) {
                    mappedIndex = items.size();
                }
                if (track.source == AudioItem.Source.PLAYLIST && mode == ExpandMode.AUTOMATIC) {
                    try {
                        // On success the list's entries replace it, and a list with no entries
                        // simply disappears. On failure the unexpanded PLAYLIST entry is added
                        // below, and isPlayable reports it as false.
                        items.addAll(fetch(track));
                        continue;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                items.add(track);
            }
            running = false;
            done = true;
            Playlist playlist = new Playlist(playlistKey, name, items);
            playlist.ownerName = owner;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.category = category;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // setCurrentIndex turns a mapping that fell past the end into -1, as when the current
            // track was a last list that expanded to nothing.
            playlist.setCurrentIndex(mappedIndex);
            playlist.position = position;
            // Shuffled only after the current index is set, so the current track comes first in
            // the new order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /** The entries of a remote M3U playlist, each titled by its #EXTINF line or the list's title. */
        private List<AudioItem> fetch(AudioItem list) throws IOException {
            List<AudioItem> entries = new ArrayList<>();
            try (InputStream in = new URL(list.uri).openStream()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                // An #EXTINF title applies only to the next URL line; after that the title falls
                // back to the list's own title.
                String title = list.title;
                for (String line; (line = reader.readLine()) != null && !cancelled; ) {
                    line = line.trim();
                    // For example, #EXTINF:-1,Station One titles the next entry Station One; an
                    // #EXTINF line without a comma is skipped like any other comment.
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        entries.add(new AudioItem(line, title, list.description, AudioItem.Source.REMOTE));
                        title = list.title;
                    }
                }
            }
            return entries;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // Pending only before build starts: after a build, done stays true even though running
            // is cleared.
            return !running && !done && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /** Saves a playlist to, and loads it from, a JSON file in the app's files folder. */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * volatile so another thread can set CANCELLED, which load checks before it publishes its
         * result.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded file was saved, in milliseconds. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            StringBuilder text = new StringBuilder();
            try (InputStream in = context.openFileInput(filename)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (String line; (line = reader.readLine()) != null; ) {
                    text.append(line);
                }
            } catch (FileNotFoundException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // uri and source are required, and a missing one fails the whole load. An
                    // unknown source name throws IllegalArgumentException, which is also caught as
                    // FAILED. optString gives empty strings for a missing title or description.
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"),
                            AudioItem.Source.valueOf(o.getString("source")));
                    // save leaves out null tags, since put with a null value removes the key; the
                    // null fallback here turns that absence back into null rather than an empty
                    // string.
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null), items);
                loaded.description = json.optString("description", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                loaded.folder = json.optString("folder", null);
                loaded.ownerName = json.optString("owner", null);
                // An index outside the loaded items becomes -1.
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                // timestamp is required; a file without it fails the load.
                timestamp = json.getLong("timestamp");
                // A cancel that arrived during parsing keeps the earlier playlist and leaves the
                // state at CANCELLED.
                if (state != LoaderState.CANCELLED) {
                    playlist = loaded;
                    state = LoaderState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
            }
        }

        /**
         * Needs a playlist, so it works only after the one-argument constructor or after a
         * successful load.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try {
                JSONObject json = new JSONObject();
                // The save time becomes the timestamp that load reads back.
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("imageUrl", playlist.imageUrl);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("folder", playlist.folder);
                json.put("owner", playlist.ownerName);
                // -1 is stored when nothing is current.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                json.put("items", array);
                // MODE_PRIVATE replaces any earlier file of this name, and the JSON is written as
                // a single line.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public Playlist toPlaylist(Context context) {
            // null until a load succeeds, unless a playlist was given to the constructor.
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }
    }
}
