/*
 * Runs on the IntentService worker thread. It reads the saved index into a fresh AudioCacheMap
 * sized by AudioCacheService.getDefaultCacheSize and registers that map only when the whole read
 * succeeds. Every request with an intent ends in a local broadcast whose action ends in the
 * result. The request's MERGE_AND_DELETE flag is echoed back unchanged, so the receiver decides
 * what to do with the loaded map.
 */
package com.norverex.cintakusatuaryasatria;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache index saved under FILENAME in the app's files, registers it with
 * AudioCacheService.putCacheMap and answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.FILENAME");
        String result = "LOADED";
        try {
            // This map has no DeleteListener, so if the file holds more items than the default
            // size, the items evicted during the read have their kept files deleted with no
            // report.
            final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            final InputStream in = openFileInput(filename);
            try {
                map.readFrom(in);
            } finally {
                in.close();
            }
            AudioCacheService.putCacheMap(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            // Malformed JSON also lands here, because readFrom wraps it in an IOException; the
            // partly read map is then not registered.
            result = "ERROR";
        }
        final Intent local = new Intent("com.norverex.cintakusatuaryasatria.AudioCacheLoader.broadcast." + result);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.norverex.cintakusatuaryasatria.extra.FILENAME", filename);
        local.putExtra("com.norverex.cintakusatuaryasatria.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.norverex.cintakusatuaryasatria.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(local);
    }
}
