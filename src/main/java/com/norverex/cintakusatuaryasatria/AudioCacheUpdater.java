/*
 * Handles only the SET_DOWNLOADED action. It finds or creates the AudioCacheMap for the given
 * index file, registers a newly made map with AudioCacheService so later calls share it, records
 * the item, and rewrites the whole index. The result broadcast echoes the key, path and autoplay
 * extras whether or not the save worked, so the receiver can start playback from it.
 */
package com.norverex.cintakusatuaryasatria;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download made for a cache file that isn't the current one: the map of
 * AUDIO_CACHE_FILENAME (in memory, else read from the app's files) marks KEY kept and DOWNLOADED at
 * PATH and is saved; answers SAVED or ERROR. Started with startForegroundService, so it runs in the
 * foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Done before any check, as in AudioCacheSaver, because the service was started with
        // startForegroundService.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        if (intent == null || !"com.norverex.cintakusatuaryasatria.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.KEY");
        final String path = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // The file is read only when no map is registered; a registered map is updated in
            // place.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    final InputStream in = openFileInput(filename);
                    try {
                        // An unreadable index throws IOException and ends in ERROR before the map
                        // is registered, so nothing is written over the bad file.
                        map.readFrom(in);
                    } finally {
                        in.close();
                    }
                } catch (FileNotFoundException e) {
                    // a new cache file
                }
                // Registered even when empty, so the first recorded download creates the index.
                AudioCacheService.putCacheMap(filename, map);
            }
            // setState comes last so that a StatusListener, if the registered map has one, sees
            // the item already named and kept. Each setter marks the key most recently used, and
            // the first may create it and evict the eldest item.
            map.setPath(key, AudioCacheService.getFileNameFromPath(path));
            map.setKeep(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            // Once the map is registered, these changes stay in memory even if this write fails.
            final OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                map.writeTo(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        final Intent local = new Intent("com.norverex.cintakusatuaryasatria.AudioCacheUpdater.broadcast." + result);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.norverex.cintakusatuaryasatria.extra.KEY", key);
        local.putExtra("com.norverex.cintakusatuaryasatria.extra.PATH", path);
        local.putExtra("com.norverex.cintakusatuaryasatria.extra.AUTOPLAY",
                intent.getBooleanExtra("com.norverex.cintakusatuaryasatria.extra.AUTOPLAY", false));
        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.norverex.cintakusatuaryasatria.extra.AUTOPLAY_INTENT");
        local.putExtra("com.norverex.cintakusatuaryasatria.extra.AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(local);
    }
}
