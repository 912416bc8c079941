/*
 * Plain mutable fields with no locking of their own; AudioCacheMap changes them under its lock.
 */
package com.norverex.cintakusatuaryasatria;

/**
 * One cached URI: its key, the name of its file in the cache directory, its state, whether its
 * file is kept, and the download progress.
 */
public class CacheItem {
    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    /**
     * Empty means there is no file; AudioCacheMap checks the length before building a path.
     */
    public String fileName = "";
    public State state = State.READY;
    public boolean keep;
    public int progress;

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * Returns a new object on every call, so a caller that changes it affects no other caller.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
