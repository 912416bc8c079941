/*
 * Keeps the URI-to-CacheItem index in an access-ordered LinkedHashMap capped at maxItems, turns
 * URIs into file names in one external directory, and saves and restores the index as JSON. Reads
 * and setters run under the map's own monitor, while setState releases it before notifying the
 * StatusListener. Every setter creates a missing item, and that can evict the least recently used
 * entry and delete its file. merge copies in-flight downloads over from another map.
 */
package com.norverex.cintakusatuaryasatria;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index: one CacheItem per URI, at most maxItems of them. Adding one more drops the least
 * recently used item; a kept item's file is then deleted and reported to the DeleteListener. The
 * map is shared between the service and the loader, saver and updater threads, so every access is
 * synchronized.
 */
public class AudioCacheMap {
    /**
     * With a limit of zero, every item a setter adds is evicted at once, so this map always stays
     * empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean success);
    }

    /**
     * Called from inside put during eviction, so it runs while this map's lock is held.
     */
    DeleteListener listener;
    /**
     * Package-private and null by default; null means no notifications.
     */
    AudioCacheContract.StatusListener statusListener;
    private final int maxItems;

    // access order: the first entry is the least recently used one
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after every insertion. With maxItems 3, the fourth put removes the first entry,
            // which is the one read or written longest ago.
            if (size() <= maxItems) {
                return false;
            }
            CacheItem item = eldest.getValue();
            // An item that isn't kept, or has no file name, is dropped without touching the disk.
            // The delete result is only reported, and the entry is removed either way.
            if (item.keep && item.fileName.length() > 0) {
                String path = pathOf(item);
                boolean success = new File(path).delete();
                if (listener != null) {
                    listener.onDeleted(item.key, path, success);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int maxItems, DeleteListener listener) {
        this.maxItems = maxItems;
        this.listener = listener;
    }

    /**
     * containsKey doesn't count as an access, so unlike the get-based readers this leaves the LRU
     * order unchanged.
     */
    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * In an access-ordered map, get moves the item to the most recent end, so checking an item
     * also protects it from eviction for a while.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.keep;
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives a new blank item rather than null, so callers can read fileName
        // without a null check.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFileName(String key) {
        return getCacheItem(key).fileName;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = getCacheItem(key);
        // An empty file name means there is no file, so the result is an empty path rather than
        // the bare directory.
        return item.fileName.length() > 0 ? pathOf(item) : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "com.norverex.cintakusatuaryasatria/audio").getPath();
    }

    private String pathOf(CacheItem item) {
        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * The SHA-256 of the URI in hex, plus the extension of the URI's last path segment, so that two
     * URIs never share a file.
     */
    public String generateFileName(String uri) {
        String path = android.net.Uri.parse(uri).getLastPathSegment();
        int dot = path != null ? path.lastIndexOf('.') : -1;
        // Examples: the last segment "track.MP3" gives ".MP3" and "v1.2.tar" gives ".tar". A URI
        // with no path segment, or a suffix longer than eight characters or containing other
        // characters, gives no extension.
        String extension = dot >= 0 && path.substring(dot).matches("\\.[A-Za-z0-9]{1,8}") ? path.substring(dot) : "";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(uri.getBytes("UTF-8"));
            // %064x pads the positive BigInteger with leading zeros, so the hash part is always 64
            // hex digits. getBytes declares UnsupportedEncodingException, which is an IOException,
            // hence the catch.
            return String.format("%064x", new BigInteger(1, digest)) + extension;
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // the setters create a missing item
    private CacheItem item(String key) {
        // Callers must hold this map's lock, and every shown caller does. get also marks an
        // existing item most recently used, and the put of a new one may evict the eldest.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setPath(String uri, String name) {
        item(uri).fileName = name;
    }

    /**
     * Not synchronized as a whole: the state is set under the lock and the listener is called
     * after the lock is released, so the listener never runs while this map's monitor is held.
     */
    public void setState(String key, CacheItem.State state) {
        synchronized (this) {
            item(key).state = state;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized void setKeep(String key, boolean keep) {
        item(key).keep = keep;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressState(String key, int progress, CacheItem.State state) {
        // The two steps take the lock separately, so another thread can see the new progress
        // before the new state. The listener fires only for the state.
        setProgress(key, progress);
        setState(key, state);
    }

    // takes over the other map's items that are being downloaded
    public void merge(AudioCacheMap other) {
        // Items are collected under other's lock and then inserted under this lock, so the two
        // monitors are never held together and merges in both directions at once cannot deadlock.
        List<CacheItem> active = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                if (item.state == CacheItem.State.QUEUED || item.state == CacheItem.State.DOWNLOADING) {
                    active.add(item);
                }
            }
        }
        synchronized (this) {
            for (CacheItem item : active) {
                // The same CacheItem objects go in, not copies, so both maps then share them. A
                // key already present is replaced and moved to the most recent end, and these
                // inserts can evict older items here.
                items.put(item.key, item);
            }
        }
    }

    /**
     * Writes the items as a JSON array, least recently used first.
     */
    public synchronized void writeTo(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterating doesn't change the access order, and readFrom adds entries in array order,
            // so a write followed by a read keeps the same LRU order.
            for (CacheItem item : items.values()) {
                JSONObject o = new JSONObject();
                o.put("key", item.key);
                o.put("fileName", item.fileName);
                o.put("state", item.state.name());
                o.put("keep", item.keep);
                o.put("progress", item.progress);
                array.put(o);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Only flushed, not closed, because the caller owns and closes the stream.
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        writer.write(array.toString());
        writer.flush();
    }

    /**
     * Adds the items that writeTo wrote; data that isn't such a JSON array throws IOException.
     */
    public synchronized void readFrom(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        Reader reader = new InputStreamReader(in, "UTF-8");
        char[] buffer = new char[8192];
        // read returns -1 at the end. The whole text is collected first because the array is
        // parsed in one piece.
        for (int n; (n = reader.read(buffer)) > 0; ) {
            text.append(buffer, 0, n);
        }
        try {
            JSONArray array = new JSONArray(text.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // Merges into existing items: a key already present is overwritten field by field
                // and moved to the most recent end. Once maxItems is passed, these puts evict
                // items.
                CacheItem item = item(o.getString("key"));
                item.fileName = o.getString("fileName");
                // valueOf throws IllegalArgumentException for an unknown state name, and the catch
                // turns it into an IOException. Items read before the bad entry stay in the map.
                item.state = CacheItem.State.valueOf(o.getString("state"));
                item.keep = o.getBoolean("keep");
                item.progress = o.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
