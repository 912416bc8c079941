/*
 * Models a playlist as plain fields plus a list of immutable tracks, with two ways to fill one on
 * a worker thread. PlaylistStore reads or writes it as one JSON object in a private app file, and
 * PlaylistExpander appends tracks from parallel arrays. Both keep a volatile state that another
 * thread can set to cancelled. Both hand out copies, so a returned Playlist's track list is never
 * changed by a later load or addTracks.
 */
package com.norverex.cintakusatuaryasatria;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, settings and tracks. PlaylistStore saves it to and loads it from the
 * app's files; PlaylistExpander builds one from string arrays.
 */
public class Playlist {
    /**
     * The fields are final, so Track objects can be shared between playlist copies without one
     * copy changing another.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(final String file, final String title, final String description, final String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public String id;
    public String name;
    public String attributes;
    public int flags;
    public int options;
    public String extras;
    public final List<Track> tracks = new ArrayList<>();

    private Playlist() {
    }

    /**
     * Copies the store's current playlist: the empty one until a load finishes, and unchanged by a
     * cancelled or failed load.
     */
    public Playlist(final PlaylistStore store, final Context context) {
        this(store.playlist);
    }

    /**
     * The track list is copied into a new list, but the Track objects themselves are shared.
     */
    private Playlist(final Playlist source) {
        id = source.id;
        name = source.name;
        attributes = source.attributes;
        flags = source.flags;
        options = source.options;
        extras = source.extras;
        tracks.addAll(source.tracks);
    }

    public static class PlaylistStore {
        public enum LoadState { STARTED, RUNNING, FINISHED, CANCELLED, FAILED }

        // written on the main thread by a cancel while the worker thread loads
        public volatile LoadState state = LoadState.STARTED;
        // when the playlist was saved, in milliseconds since the epoch
        public long timestamp;
        /**
         * Starts as an empty playlist with null id and name, so a store whose load never finished
         * hands out that.
         */
        private Playlist playlist = new Playlist();

        public PlaylistStore() {
        }

        public PlaylistStore(final Playlist playlist) {
            this.playlist = new Playlist(playlist);
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the playlist saved under filename; a missing file throws FileNotFoundException and
         * unreadable data IOException. The load stops when state is set to CANCELLED.
         */
        public void load(final Context context, final String filename) throws IOException {
            // A store cancelled before loading starts stays CANCELLED and reads nothing.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            try {
                final StringBuilder text = new StringBuilder();
                final InputStream in = context.openFileInput(filename);
                try {
                    final Reader reader = new InputStreamReader(in, "UTF-8");
                    final char[] buffer = new char[8192];
                    for (int n; (n = reader.read(buffer)) > 0; ) {
                        text.append(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // The playlist is built in a separate object and assigned only at the end, so a
                // cancelled or failed load leaves the previous playlist in place. timestamp,
                // however, is set before the track loop.
                final JSONObject o = new JSONObject(text.toString());
                final Playlist loaded = new Playlist();
                timestamp = o.getLong("timestamp");
                loaded.id = o.getString("id");
                loaded.name = o.getString("name");
                // optString with a null fallback returns null when the key is absent. That is how
                // a null value comes back from save, since putting null into a JSONObject removes
                // the key.
                loaded.attributes = o.optString("attributes", null);
                loaded.flags = o.getInt("flags");
                loaded.options = o.getInt("options");
                loaded.extras = o.optString("extras", null);
                final JSONArray tracks = o.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // A cancel between tracks returns normally with state left as CANCELLED, so
                    // the caller can tell it apart from success only by state.
                    if (isCancelled()) {
                        return;
                    }
                    final JSONObject t = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(t.getString("file"), t.getString("title"),
                            t.getString("description"), t.getString("trackType")));
                }
                playlist = loaded;
                state = LoadState.FINISHED;
            } catch (final IOException e) {
                // FileNotFoundException is an IOException, so a missing file also sets FAILED
                // before it is rethrown.
                state = LoadState.FAILED;
                throw e;
            } catch (final JSONException e) {
                state = LoadState.FAILED;
                // JSON errors, including a missing required key, are wrapped so callers handle one
                // exception type.
                throw new IOException(e);
            }
        }

        /**
         * Doesn't check state. The JSON is fully built before the file is opened, so a JSON error
         * leaves the existing file untouched.
         */
        public void save(final Context context, final String filename) throws IOException {
            // timestamp is updated even if the save fails later.
            timestamp = System.currentTimeMillis();
            final JSONObject o = new JSONObject();
            try {
                o.put("timestamp", timestamp);
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                o.put("attributes", playlist.attributes);
                o.put("flags", playlist.flags);
                o.put("options", playlist.options);
                o.put("extras", playlist.extras);
                final JSONArray tracks = new JSONArray();
                for (final Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                o.put("tracks", tracks);
            } catch (final JSONException e) {
                throw new IOException(e);
            }
            final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                final Writer writer = new OutputStreamWriter(out, "UTF-8");
                writer.write(o.toString());
                writer.flush();
            } finally {
                out.close();
            }
        }
    }

    public static class PlaylistExpander {
        public enum ExpandState { STARTED, RUNNING, FINISHED, CANCELLED }

        // written on the main thread by a cancel while the worker thread expands
        public volatile ExpandState state = ExpandState.STARTED;
        public String attributes;
        public int flags;
        public int options;
        public String extras;
        private final Playlist playlist = new Playlist();

        /**
         * Only id and name are fixed here. attributes, flags, options and extras are public
         * fields, read when build runs.
         */
        public PlaylistExpander(final String id, final String name) {
            playlist.id = id;
            playlist.name = name;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Adds one track per file; a title, description or type that its array lacks is "". Stops
         * when cancelled.
         */
        public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
            // A cancel that came before this call keeps CANCELLED rather than being overwritten by
            // RUNNING.
            if (!isCancelled()) {
                state = ExpandState.RUNNING;
            }
            // The cancel check runs before each track, so a cancel from another thread stops the
            // adding within one iteration. Calls can be chained, and each appends after the
            // earlier tracks.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            return this;
        }

        private static String at(final String[] values, final int i) {
            // files sets the count: with three files and two titles, the third track gets the
            // fallback title, and extra entries in the other arrays are ignored.
            return i < values.length ? values[i] : "";
        }

        /**
         * A cancelled expander still builds; it returns the tracks added before the cancel and
         * leaves state as CANCELLED.
         */
        public Playlist build() {
            if (!isCancelled()) {
                state = ExpandState.FINISHED;
            }
            // Returns a copy, so tracks added after build don't reach the returned playlist, and
            // each build gives a separate one.
            final Playlist result = new Playlist(playlist);
            result.attributes = attributes;
            result.flags = flags;
            result.options = options;
            result.extras = extras;
            return result;
        }
    }
}
