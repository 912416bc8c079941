/*
 * Runs each download on the IntentService worker thread, one request at a time. It checks the
 * target, opens the HTTP connection, rejects non-2xx answers and unacceptable content types, then
 * streams the body into the file while broadcasting progress. Every outcome is a local broadcast
 * built by result, so receivers always get back the request's URI, path and cache file name. Each
 * request ends with DOWNLOADED or ERROR.
 */
package com.norverex.cintakusatuaryasatria;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into TO_PATH and reports DOWNLOADING, PROGRESS, DOWNLOADED or ERROR
 * to AudioCacheService's FileDownloaderReceiver.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.norverex.cintakusatuaryasatria.FileDownloader.broadcast.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String fromUri = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.TO_PATH");
        final String accept = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.ACCEPT_HEADER");
        final boolean overwrite = intent.getBooleanExtra("com.norverex.cintakusatuaryasatria.extra.OVERWRITE", false);
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.norverex.cintakusatuaryasatria.extra.UNACCEPTABLE_MIME_TYPES");
        final File file = new File(toPath);
        // Without OVERWRITE, an existing file is left alone and reported as an error. With it, the
        // file is replaced when the output stream opens.
        if (!overwrite && file.exists()) {
            broadcastError(intent, "File exists: " + toPath);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request, so the Accept header has to be set before it.
            final int code = connection.getResponseCode();
            // Any status outside 200..299 is an error. The return still runs the finally block,
            // which disconnects.
            if (code < 200 || code > 299) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Unacceptable content type " + contentType + ": " + fromUri);
                return;
            }
            // Sent only after the checks, so a rejected request never reports DOWNLOADING.
            send(result("DOWNLOADING", intent));
            // This is -1 when the length is unknown or too large for an int, and receivers get
            // that -1 as TOTAL_BYTES.
            final long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[65536];
                // One PROGRESS broadcast is sent per read, carrying the running total. A read
                // fills at most 64 KiB, so a 1 MiB body gives at least 16 broadcasts.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    final Intent progress = result("PROGRESS", intent);
                    progress.putExtra("com.norverex.cintakusatuaryasatria.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("com.norverex.cintakusatuaryasatria.extra.TOTAL_BYTES", totalBytes);
                    send(progress);
                }
            } finally {
                // The output is closed before DOWNLOADED is sent, so the file is complete when
                // receivers act on it.
                out.close();
                in.close();
            }
            final Intent downloaded = result("DOWNLOADED", intent);
            downloaded.putExtra("com.norverex.cintakusatuaryasatria.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.norverex.cintakusatuaryasatria.extra.AUTOPLAY", false));
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.norverex.cintakusatuaryasatria.extra.AUTOPLAY_INTENT");
            // The PendingIntent is passed on untouched and may be null; the downloader never sends
            // it itself.
            downloaded.putExtra("com.norverex.cintakusatuaryasatria.extra.AUTOPLAY_INTENT", autoplayIntent);
            send(downloaded);
        } catch (IOException e) {
            // a partial file would block the next download without OVERWRITE
            file.delete();
            // By now the file at TO_PATH is deleted whatever the cause, even a connection failure
            // before anything was written. The message is the exception's class and text.
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // every broadcast carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME
    private Intent result(final String name, final Intent request) {
        final Intent result = new Intent(BROADCAST_PREFIX + name);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's values under the same full keys; an extra missing from the request
        // is put as null.
        for (String extra : new String[]{"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            extra = "com.norverex.cintakusatuaryasatria.extra." + extra;
            result.putExtra(extra, request.getStringExtra(extra));
        }
        return result;
    }

    private void broadcastError(final Intent request, final String message) {
        final Intent error = result("ERROR", request);
        // ERROR_MESSAGE is the only extra beyond those set by result.
        error.putExtra("com.norverex.cintakusatuaryasatria.extra.ERROR_MESSAGE", message);
        send(error);
    }

    private void send(final Intent intent) {
        // Local broadcasts stay inside this process, so only receivers registered with
        // LocalBroadcastManager see them.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
