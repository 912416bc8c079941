/*
 * Persists an in-memory index. It looks up the AudioCacheMap that AudioCacheService registered
 * under the given file name, writes it as JSON to the private app file of that name, and sends a
 * local broadcast whose action ends in the result. A name with no registered map gives ERROR and
 * leaves the file untouched.
 */
package com.norverex.cintakusatuaryasatria;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app's files and answers SAVED or ERROR.
 * Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * This id differs from AudioCacheUpdater's.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // a small notification on AudioCacheService's "audio_cache" channel
    static Notification foregroundNotification(final Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Called before the null check because a service started with startForegroundService must
        // call startForeground soon after it starts, even if it then does nothing.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                // MODE_PRIVATE replaces the previous file, which is truncated as soon as it is
                // opened, before writeTo runs.
                final OutputStream out = openFileOutput(filename, MODE_PRIVATE);
                try {
                    map.writeTo(out);
                } finally {
                    out.close();
                }
                result = "SAVED";
            } catch (IOException e) {
                // The error is only printed; the receiver learns of the failure from the ERROR
                // broadcast.
                e.printStackTrace();
            }
        }
        final Intent local = new Intent("com.norverex.cintakusatuaryasatria.AudioCacheSaver.broadcast." + result);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.norverex.cintakusatuaryasatria.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(local);
    }
}
