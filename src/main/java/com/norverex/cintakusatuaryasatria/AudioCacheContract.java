/*
 * Declares what a bound client can do: start downloads, delete a cached file, and look up cache
 * items, file names and paths. Its StatusListener is what AudioCacheMap.setState notifies after
 * each item state change, on the calling thread and outside the map's lock.
 */
package com.norverex.cintakusatuaryasatria;

import android.app.PendingIntent;

/**
 * The calls that a client bound to AudioCacheService (through ServiceBinder) makes.
 */
public interface AudioCacheContract {
    boolean download(String fromUri);

    boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String url);

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getCacheDirectory();

    String getFilePath(String key);

    String getFileName(String key);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.State state);
    }
}
