/*
 * Keeps a playlist whose track list can't be changed, and two jobs that produce one.
 * PlaylistLoader turns a JSON file into a playlist or writes one back, and shows how far it got
 * through a volatile mode that another thread may set to CANCELLED. PlaylistExpander collects
 * tracks from four parallel arrays, and build copies them into a new playlist. Both jobs check for
 * a cancel between steps. A job cancelled part way keeps the result it had before, or the tracks
 * gathered so far.
 */
package com.app.fivetrashmetalband;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks. The loader reads and writes playlists as JSON files in the app's files
 * directory; the expander builds a playlist from parallel arrays of track data.
 */
public class Playlist {
    public final String id;
    public final String name;
    public String source;
    public String version;
    public String description;
    public String settings;
    public final List<AudioItem> tracks;

    public Playlist(String id, String name) {
        this(id, name, new ArrayList<AudioItem>());
    }

    private Playlist(String id, String name, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        // The list is wrapped, not copied, so it must be a list no one else changes afterwards.
        // The public constructor passes a fresh empty list, which gives a playlist with no tracks
        // that can never gain any.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    public static class PlaylistLoader {
        public enum LoadMode {
            PENDING,
            RUNNING,
            CANCELLED,
            FAILED,
            DONE
        }

        /**
         * Set to CANCELLED from another thread, it stops a load that is running.
         */
        public volatile LoadMode mode = LoadMode.PENDING;
        /**
         * When the loaded playlist was saved.
         */
        public long timestamp;
        /**
         * Set by the saving constructor, or by a load that reaches DONE. getPlaylist returns it,
         * so a loader built empty returns null until such a load.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * A loader that saves the given playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist file of that name. Content that makes no playlist leaves the loader
         * failed.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancel that came before load is kept. The file is still opened, but the read loop
            // doesn't run and the check after it returns.
            if (mode != LoadMode.CANCELLED) {
                mode = LoadMode.RUNNING;
            }
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            // A missing file throws out of load as an IOException and leaves mode as set above,
            // not FAILED, so callers must catch the exception.
            try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel is checked before each read of up to 8192 bytes. For example, a
                // 20000-byte file takes three reads, and a cancel between two of them ends the
                // loop.
                while (mode != LoadMode.CANCELLED && (count = in.read(buffer)) != -1) {
                    content.write(buffer, 0, count);
                }
            }
            if (mode == LoadMode.CANCELLED) {
                return;
            }
            try {
                // A missing "tracks", "id", "name" or "timestamp", or a track without "path" or
                // "title", throws JSONException and sets FAILED. An absent track description or
                // type becomes "".
                JSONObject json = new JSONObject(content.toString("UTF-8"));
                JSONArray items = json.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < items.length() && mode != LoadMode.CANCELLED; i++) {
                    JSONObject item = items.getJSONObject(i);
                    tracks.add(new AudioItem(item.getString("path"), item.getString("title"),
                            item.optString("description"), item.optString("type")));
                }
                // Only a pass that ends without a cancel replaces playlist and timestamp. A cancel
                // during parsing leaves both unchanged and mode CANCELLED.
                if (mode != LoadMode.CANCELLED) {
                    Playlist loaded = new Playlist(json.getString("id"), json.getString("name"), tracks);
                    loaded.source = json.optString("source", null);
                    loaded.version = json.optString("version", null);
                    loaded.description = json.optString("description", null);
                    loaded.settings = json.optString("settings", null);
                    timestamp = json.getLong("timestamp");
                    playlist = loaded;
                    mode = LoadMode.DONE;
                }
            } catch (JSONException e) {
                mode = LoadMode.FAILED;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist to the file of that name, stamped with the time of saving.
         */
        public void save(Context context, String filename) throws IOException {
            try {
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    items.put(new JSONObject().put("path", track.path).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // The time of saving is kept here and written into the file, where load reads it
                // back into timestamp.
                timestamp = System.currentTimeMillis();
                // org.json's put drops a key whose value is null, so unset fields are left out of
                // the file. Load reads the playlist fields back as null through optString with a
                // null fallback.
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("source", playlist.source).put("version", playlist.version)
                        .put("description", playlist.description).put("settings", playlist.settings)
                        .put("tracks", items);
                // FileOutputStream replaces any earlier content of the file. A write failure
                // throws IOException before mode becomes DONE.
                try (OutputStream out = new FileOutputStream(context.getFileStreamPath(filename))) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                mode = LoadMode.DONE;
            } catch (JSONException e) {
                // JSON errors are wrapped, so callers of save handle only IOException.
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return mode == LoadMode.CANCELLED;
        }

        public boolean hasFailed() {
            return mode == LoadMode.FAILED;
        }

        public boolean isRunning() {
            return mode == LoadMode.RUNNING;
        }

        public boolean isPending() {
            return mode == LoadMode.PENDING;
        }
    }

    public static class PlaylistExpander {
        public String source;
        public String version;
        public String description;
        public String settings;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Read from other threads. pending is true until expand starts, running is true only while
         * expand loops, and cancelled is never cleared once cancel sets it.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds a track for each index of the four parallel arrays, in order, until cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            pending = false;
            running = true;
            // The loop runs to files.length, so the other three arrays must be at least that long.
            // A cancel stops it before the next track. With three files and a cancel after the
            // first track, one track is kept.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            running = false;
            // Returning this lets a call chain straight into build, as in expand(...).build().
            return this;
        }

        public Playlist build() {
            // The tracks are copied, so tracks added by a later expand don't show up in a playlist
            // already built. After a cancel, build gives the partial list.
            Playlist playlist = new Playlist(id, name, new ArrayList<>(tracks));
            playlist.source = source;
            playlist.version = version;
            playlist.description = description;
            playlist.settings = settings;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return pending;
        }
    }
}
