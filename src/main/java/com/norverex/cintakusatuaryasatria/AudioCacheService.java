/*
 * Keeps an in-memory map of cached audio items, starts downloads into it, and turns every outcome
 * into a local broadcast for the rest of the app. Requests come in through the AudioCacheContract
 * methods or onStartCommand actions. Loading, saving and downloading run in separate services
 * (AudioCacheLoader, AudioCacheSaver, FileDownloader, AudioCacheUpdater), and their results come
 * back on the four inner receivers that onCreate registers with LocalBroadcastManager. Those
 * receivers update item states, the pending-download set and the activeDownloads counter; the
 * counter decides when the single foreground notification is dropped and a save is triggered. Maps
 * are shared with the other services through the static registry cacheMapsByName, keyed by file
 * name. lastChangeTime, saveStartTime and lastSaveTime together decide whether the current map
 * still needs saving.
 */
package com.norverex.cintakusatuaryasatria;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every contract query and setter delegates to the current cacheMap and falls back to an empty or
 * false answer once onDestroy has nulled it.
 */
public class AudioCacheService extends Service implements AudioCacheContract  {
    /**
     * Assigned in onCreate; every broadcast helper and receiver registration uses it, so none of
     * them may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcaster;

    /**
     * Turns deletion results reported by an AudioCacheMap into a DELETED broadcast or an ERROR
     * broadcast carrying the path. selectCacheFile and the loader receiver reattach it to every
     * map that becomes current. It is declared above cacheMap because field initializers run in
     * textual order; declared below, the map would be built with a null listener.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String path, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Starts as an empty map of default size so the service can answer queries before any file is
     * selected; onCreate attaches statusListener, and selectCacheFile or the loader receiver may
     * later replace it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    /**
     * Both times start at 0, so nothing counts as unsaved until a status change or load stamps
     * lastChangeTime. Example: a save starts at 1000, a change happens at 1500, the save ends at
     * 2000; lastSaveTime becomes 1000, which is below 1500, so the map still counts as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Capacity passed to every map this service creates: the initial one, the one in onCreate and
     * the empty one in selectCacheFile.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Number of foreground notifications started by downloadFile that are not yet balanced;
     * downloadFinished and the updater receiver decrement it and clamp it at 0 so a surplus result
     * cannot push it negative.
     */
    private int activeDownloads;
    private long lastSaveTime;
    private long lastChangeTime;
    private long saveStartTime;

    /***********************************************************************************************
     * Saving and loading of the memory cache                                                      *
     **********************************************************************************************/

    private String savingFile;
    /**
     * Name of the load in progress, or empty; startLoader refuses a second load of the same name,
     * and the loader receiver ignores results for any other name. savingFile plays the same role
     * for saves.
     */
    private String loadingFile;
    /**
     * Name of the file that backs cacheMap; empty until selectCacheFile runs. It is the default
     * target of SAVE_CACHE and LOAD_CACHE and is stamped on each download so results can be routed
     * back to the right map.
     */
    String currentFile = "";
    /**
     * A load that should run once the current save ends; each saver outcome starts it and clears
     * it, and startLoader clears it when it starts that name itself.
     */
    private String pendingLoadFile = "";

    /**
     * Ignores a null or empty name, creates the registry on first use, and treats a null map as a
     * request to drop the entry. The registry is static, so entries outlive this service instance.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0) return;
        if (cacheMapsByName == null) {
            cacheMapsByName = new ConcurrentHashMap<>();
        }
        if (map != null) {
            cacheMapsByName.put(filename, map);
        }
        else {
            cacheMapsByName.remove(filename);
        }
    }

    /**
     * Records a "notfound_" flag for the file in private preferences named after this class; apply
     * writes the value asynchronously. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) return;
        SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMapsByName != null) {
            return cacheMapsByName.get(filename);
        }
        return null;
    }

    /**
     * Shared by every instance in the process; startSaver and selectCacheFile put the maps to be
     * saved or loaded here under their file names.
     */
    private static Map<String, AudioCacheMap> cacheMapsByName;

    /**
     * Saves only under currentFile; while it is empty startSaver ignores the request, so nothing
     * is written before a file has been selected.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) { // if true, startSaver is asynchronous
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Saves unconditionally, unlike saveIfChanged; a null or empty name makes startSaver do
     * nothing.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /***********************************************************************************************
     * Downloader and Deleter                                                                      *
     **********************************************************************************************/

    private NotificationManager notificationManager;
    /**
     * Created once by getNotificationBuilder and reused, so every download and progress update
     * changes the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs handed to FileDownloader and not yet finished; kept null while empty so
     * isPendingDownload answers false without a set.
     */
    private Set<String> pendingDownloads;

    /**
     * The channel id "audio_cache" must match the channel created in onCreate, or the notification
     * has no channel on API 26 and later. Settings left by an earlier build, such as progress,
     * stay on the builder until changed.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // reuse the same Builder instance
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")                // no ticker
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Every call counts one more active download; all downloads share one notification id, so the
     * newest notification replaces the previous one.
     */
    private void startForegroundNotification(Notification n) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * The set ignores duplicates, so adding a URI again from the DOWNLOADING broadcast leaves one
     * entry.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Also answers false for a null URI and while the set does not exist.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Drops the set when it becomes empty, matching the lazy creation in addPendingDownload.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    // leaves the foreground state once the last download has finished
    private void downloadFinished() {
        // Clamping repairs the count if more results arrive than downloads were started.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // Saving before leaving the foreground writes the states changed by the finished
            // downloads once, after the last one, rather than after each.
            saveIfChanged();
            stopForeground(true);
        }
    }

    // strips the directories from a path, accepting both '/' and '\' separators
    static String getFileNameFromPath(String path) {
        if (path == null) {
            return "";
        }
        // Looks for a backslash only when the path has no '/'. Examples: "/a/b.mp3" gives "b.mp3",
        // "C:\a\b.mp3" gives "b.mp3", "dir/sub\f.mp3" gives "sub\f.mp3", and a path with no
        // separator is returned unchanged.
        int lastSeparator = path.lastIndexOf('/');
        if (lastSeparator < 0) {
            lastSeparator = path.lastIndexOf('\\');
        }
        if (lastSeparator >= 0) {
            lastSeparator++;
            path = path.substring(lastSeparator);
        }
        return path;
    }

    /**
     * Hands a finished download that belongs to another cache file to AudioCacheUpdater, which
     * records it in that file. Nothing is sent unless file name, key and path are all non-empty.
     */
    private void startUpdater(String audioCacheFilename, String key, String path, Intent extras) {
        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && key != null && !key.isEmpty()
                && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.norverex.cintakusatuaryasatria.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (extras != null) {
                // All extras of the downloader broadcast, such as AUTOPLAY and AUTOPLAY_INTENT,
                // are copied first; the three puts below then override any same-named extras.
                intent.putExtras(extras.getExtras());
            }
            intent.putExtra("com.norverex.cintakusatuaryasatria.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
            intent.putExtra("com.norverex.cintakusatuaryasatria.extra.KEY", key);
            intent.putExtra("com.norverex.cintakusatuaryasatria.extra.PATH", path);
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Plain download: keeps an existing cached file, no autoplay.
     */
    @Override
    final public boolean download(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already on disk, or handed to FileDownloader;
     * false when there is no map, the URI is null or empty, or there is no connection.
     */
    @Override
    public final boolean downloadFile(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returning before the foreground notification is started keeps repeat requests from
        // raising activeDownloads.
        if (isPendingDownload(fromUri)) {
            return true; // don't try to download a second time
        }
        Notification n = getNotificationBuilder()
                .setContentText("")
                .build();
        // From here each return path must balance this increment: the cached and failure paths
        // call downloadFinished, and the queued path is balanced by the downloader receiver.
        startForegroundNotification(n);
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // Without overwrite an item whose file still exists is reported as
                // ALREADY_IN_CACHE; if the map lists it but the file is gone, the code falls
                // through and downloads it again.
                if (!overwrite) {
                    if (cacheMap.isCached(fromUri)) {
                        String toPath = cacheMap.getFilePath(fromUri);
                        File f = new File(toPath);
                        if (f.exists()) {
                            cacheMap.setState(fromUri, CacheItem.State.READY);
                            broadcastAlreadyInCache(fromUri, toPath);
                            downloadFinished();
                            return true;
                        }
                    }
                }
                // With no connection, control drops to the final downloadFinished and returns
                // false without any broadcast.
                if (ConnectivityChecker.isConnected()) {
                    cacheMap.setState(fromUri, CacheItem.State.QUEUED);

                    String dir = cacheMap.getDirectory();
                    File directory = new File(dir);
                    // The result of mkdirs is not checked; it also returns false when the
                    // directory already exists.
                    directory.mkdirs();

                    // The generated name is stored before the intent is built so getFilePath below
                    // returns the new target path.
                    String name = cacheMap.generateFileName(fromUri);
                    cacheMap.setPath(fromUri, name);
                    Intent i = new Intent(this, FileDownloader.class);
                    i.putExtra("com.norverex.cintakusatuaryasatria.extra.FROM_URI", fromUri);
                    i.putExtra("com.norverex.cintakusatuaryasatria.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                    i.putExtra("com.norverex.cintakusatuaryasatria.extra.ACCEPT_HEADER", "audio/*");
                    i.putExtra("com.norverex.cintakusatuaryasatria.extra.AUTOPLAY", autoplay);
                    // FileDownloaderReceiver compares this name with currentFile to decide whether
                    // the result updates the current map or goes to AudioCacheUpdater.
                    i.putExtra("com.norverex.cintakusatuaryasatria.extra.AUDIO_CACHE_FILENAME", currentFile);
                    i.putExtra("com.norverex.cintakusatuaryasatria.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        i.putExtra("com.norverex.cintakusatuaryasatria.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // With overwrite the downloader replaces an existing file at the target path.
                    i.putExtra("com.norverex.cintakusatuaryasatria.extra.OVERWRITE", overwrite);
                    // Responses of type text/html are listed as unacceptable for the downloader.
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    i.putStringArrayListExtra("com.norverex.cintakusatuaryasatria.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    startService(i);
                    // Marked pending after the service start; the DOWNLOADING broadcast adds it
                    // again, which the set ignores.
                    addPendingDownload(fromUri);
                    return true;
                }
            }
        }
        // Reached when there is no map, the URI is null or empty, or the device is offline; it
        // balances the increment made above.
        downloadFinished();
        return false;
    }

    @Override
    final public boolean deleteCachedFile(final String url) {
        // A cached entry with no recorded path counts as already deleted and returns true.
        if (cacheMap != null && url != null && url.length() > 0) {
            // A URI the map does not list as cached returns false and changes nothing.
            if (cacheMap.isCached(url)) {
                final String path = cacheMap.getFilePath(url);
                if (path == null || path.length() <= 0) {
                    return true;
                }
                File file = new File(path);
                // Deletion runs in FileDeleteTask; the method returns true at once and the outcome
                // arrives later as DELETED or ERROR. A failed delete leaves the keep flag and
                // state as they were.
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                // After a successful delete the item is no longer kept and its
                                // state goes back to READY.
                                cacheMap.setKeep(url, false);
                                cacheMap.setState(url, CacheItem.State.READY);
                                broadcastDeleted(url, path);
                            } else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // When the file is already gone the item is reset the same way but no DELETED
                    // broadcast is sent.
                    cacheMap.setKeep(url, false);
                    cacheMap.setState(url, CacheItem.State.READY);
                }
                return true;
            }
        }
        return false;
    }

    /***********************************************************************************************
     * Cache status and item retrieval                                                             *
     **********************************************************************************************/

    @Override
    public final CacheItem getCacheItem(String key) {
        // Once onDestroy has nulled the map, callers get CacheItem.empty() instead of null.
        return cacheMap != null ? cacheMap.getCacheItem(key) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        return cacheMap != null && cacheMap.hasItem(key);
    }

    @Override
    public final boolean isCached(String key) {
        return cacheMap != null && cacheMap.isCached(key);
    }

    @Override
    public final String getCacheDirectory() {
        // These getters answer an empty string rather than null when no map exists.
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    @Override
    public final String getFilePath(String key) {
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    @Override
    public final String getFileName(String key) {
        return cacheMap != null ? cacheMap.getFileName(key) : "";
    }


    /***********************************************************************************************
     * AudioCacheLoader, AudioCacheSaver, ALREADY_IN_CACHE, and DELETED broadcasting               *
     **********************************************************************************************/

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles the four loader outcomes. A MERGE_AND_DELETE load absorbs another file's map
         * into the current one; a normal load switches to the loaded file. Results for a name
         * other than loadingFile are ignored outside merge mode.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.norverex.cintakusatuaryasatria.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // In merge mode only LOADED with a name other than currentFile and a map in
                    // the registry does anything; otherwise no broadcast is sent.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.norverex.cintakusatuaryasatria.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean doDelete = false;
                        if (!filename.equals(currentFile)) {
                            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                            if (map != null) {
                                // Listeners move to the loaded map so its deletions and status
                                // changes reach this service.
                                map.listener = mapListener;
                                map.statusListener = statusListener;
                                if (map != cacheMap && cacheMap != null) {
                                    // Merges the current map into the loaded one, which then
                                    // becomes current.
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                // Registered under currentFile rather than its own name, so the
                                // next save writes the merged map to the current file.
                                putCacheMap(currentFile, cacheMap);
                                // The source file lives in the app's private files directory; its
                                // delete result is ignored.
                                File file = getFileStreamPath(filename);
                                final String absolutePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                        }
                                    });
                                    task.execute(absolutePath);
                                }
                                // Records the source file as gone and drops its map from the
                                // registry, so it is not merged again.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMapsByName != null) {
                                    // remove Map from memory
                                    cacheMapsByName.remove(filename);
                                }
                                doDelete = true;
                            }
                        }
                        if (doDelete) {
                            // mark the cache as changed
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            return;
                        }
                    } else if (filename.equals(loadingFile)) {
                        // selectCacheFile takes the map registered for this name and merges the
                        // old current map's entries into it before making it current.
                        selectCacheFile(filename, true);
                        if (filename.equals(pendingLoadFile)) {
                            pendingLoadFile = "";
                        }
                        // mark the cache as changed
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared after the broadcast so another load of the same name can start.
                        loadingFile = "";
                    }
                }
            } else if ("com.norverex.cintakusatuaryasatria.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.FILENAME");
                // A cancel for a load other than loadingFile is ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.norverex.cintakusatuaryasatria.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.norverex.cintakusatuaryasatria.extra.MERGE_AND_DELETE", false);
                // A missing file in merge mode is only recorded in preferences; a missing file in
                // a normal load is reported as a generic error and ends that load.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.norverex.cintakusatuaryasatria.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.norverex.cintakusatuaryasatria.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are ignored; a normal load's error ends that load.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles saver results for savingFile only. Each of the three outcomes clears savingFile and
     * starts any load that was waiting, but only SAVED advances lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.norverex.cintakusatuaryasatria.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The save counts from when it started, so changes made while it ran stay
                    // unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    // start a load that waited for the save
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.norverex.cintakusatuaryasatria.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the map still counts as
                    // unsaved and the next saveIfChanged retries.
                    broadcastCancelled(filename);
                    savingFile = "";
                    // start a load that waited for the save
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.norverex.cintakusatuaryasatria.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A failed save also leaves lastSaveTime unchanged, so the changes stay marked
                    // as unsaved.
                    broadcastError();
                    savingFile = "";
                    // start a load that waited for the save
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /***********************************************************************************************
     * AudioCacheUpdater                                                                           *
     **********************************************************************************************/

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheUpdater results for downloads that belonged to another cache file.
         * Only SAVED broadcasts DOWNLOADED and fires autoplay; CANCELLED and ERROR just balance
         * the pending set and counter.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norverex.cintakusatuaryasatria.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.KEY");
                // A result without a key cannot be matched to a download and is dropped.
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.norverex.cintakusatuaryasatria.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent pi = intent.getParcelableExtra("com.norverex.cintakusatuaryasatria.extra.AUTOPLAY_INTENT");
                    if (pi != null) {
                        try {
                            // A cancelled PendingIntent is ignored, so a stale autoplay request
                            // does not stop the DOWNLOADED broadcast.
                            pi.send();
                        } catch (PendingIntent.CanceledException x) { // ignore
                        }
                    }
                }
                // Same steps as removePendingDownload followed by downloadFinished: the URI leaves
                // the set, and the last finished download saves and leaves the foreground.
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // A result for a URI this service did not start is still broadcast, but the
                    // counter is left alone.
                    broadcastDownloaded(key, path);
                }
            }
            else if ("com.norverex.cintakusatuaryasatria.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                // Only a URI this service is tracking lowers the counter, so a foreign cancel
                // cannot end another download's foreground state.
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.norverex.cintakusatuaryasatria.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                // As with a cancel, an error only balances the counter; no error broadcast is sent
                // from here.
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /***********************************************************************************************
     * FileDownloader                                                                              *
     **********************************************************************************************/

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles FileDownloader events. An event is applied to the current map when it is tagged
         * with currentFile or the map already has the URI; a DOWNLOADED event for another file is
         * also forwarded to AudioCacheUpdater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.AUDIO_CACHE_FILENAME");
            // downloads started for another cache file are handed to AudioCacheUpdater
            boolean isCurrentFile = audioCacheFilename != null && audioCacheFilename.equals(currentFile);
            if ("com.norverex.cintakusatuaryasatria.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.FROM_URI");
                // Events for URIs that belong to neither the current file nor the current map are
                // ignored.
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentFile || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.State.DOWNLOADING);
                    // Tracking the URI here makes it count as pending even if this service did not
                    // queue it.
                    addPendingDownload(fromUri);
                    Intent local = new Intent();
                    local.setAction("com.norverex.cintakusatuaryasatria.AudioCache.broadcast.DOWNLOADING");
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    local.putExtra("com.norverex.cintakusatuaryasatria.extra.FROM_URI", fromUri);
                    local.putExtra("com.norverex.cintakusatuaryasatria.extra.TO_PATH", toPath);
                    localBroadcaster.sendBroadcast(local);
                }
            }
            else if ("com.norverex.cintakusatuaryasatria.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.TO_PATH");
                        // A finished download is marked to be kept and set to DOWNLOADED; both
                        // calls fire statusListener, which stamps the map as changed.
                        cacheMap.setKeep(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.State.DOWNLOADED);
                        if (intent.getBooleanExtra("com.norverex.cintakusatuaryasatria.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("com.norverex.cintakusatuaryasatria.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException x) { // ignore
                                }
                            }
                        }
                        // Read before removePendingDownload, which would make isPendingDownload
                        // false. For the current file the download always counts, so
                        // downloadFinished always balances the increment from downloadFile.
                        boolean wasPending = isCurrentFile || isPendingDownload(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            downloadFinished();
                        }
                    }
                    // Runs even when the current map also took the result, so the other file's
                    // record is updated too.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.TO_PATH");
                        startUpdater(audioCacheFilename, fromUri, toPath, intent);
                    }
                }
            }
            else if ("com.norverex.cintakusatuaryasatria.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentFile || cacheMap.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.norverex.cintakusatuaryasatria.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.norverex.cintakusatuaryasatria.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.TO_PATH");
                    // Progress is shown against total bytes with the file name as text. Example:
                    // 2000000 of 5000000 bytes fills 40 percent of the bar; a missing TOTAL_BYTES
                    // extra gives a maximum of 0.
                    String name = toPath != null ? getFileNameFromPath(toPath) : "";
                    Notification n = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Same id as startForeground, so this replaces the foreground notification
                    // instead of adding one.
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }
            else if ("com.norverex.cintakusatuaryasatria.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentFile || cacheMap.hasItem(fromUri))) {
                    // The item is marked CANCELLED; only a current-file or tracked download lowers
                    // the counter.
                    cacheMap.setState(fromUri, CacheItem.State.CANCELLED);
                    if (isCurrentFile || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        downloadFinished();
                    }
                }
            }
            else if ("com.norverex.cintakusatuaryasatria.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentFile || cacheMap.hasItem(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.State.ERROR);
                    String message = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE from the downloader is forwarded with the URI;
                    // otherwise a generic ERROR is sent.
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(fromUri, message);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentFile || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        downloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Sent by downloadFile when the target file already exists and overwrite was off. Like every
     * AudioCache broadcast here, it carries CATEGORY_DEFAULT.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent local = new Intent();
        local.setAction("com.norverex.cintakusatuaryasatria.AudioCache.broadcast.ALREADY_IN_CACHE");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.norverex.cintakusatuaryasatria.extra.FROM_URI", fromUri);
        local.putExtra("com.norverex.cintakusatuaryasatria.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(local);
    }

    /**
     * Sent after a successful delete, from deleteCachedFile's task or from mapListener.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent local = new Intent();
        local.setAction("com.norverex.cintakusatuaryasatria.AudioCache.broadcast.DELETED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.norverex.cintakusatuaryasatria.extra.FROM_URI", fromUri);
        local.putExtra("com.norverex.cintakusatuaryasatria.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(local);
    }

    /**
     * Sent for downloads finished directly or via AudioCacheUpdater; listeners get the source URI
     * and the local path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent local = new Intent();
        local.setAction("com.norverex.cintakusatuaryasatria.AudioCache.broadcast.DOWNLOADED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.norverex.cintakusatuaryasatria.extra.FROM_URI", fromUri);
        local.putExtra("com.norverex.cintakusatuaryasatria.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(local);
    }

    private void broadcastSaved(String filename) {
        Intent local = new Intent();
        local.setAction("com.norverex.cintakusatuaryasatria.AudioCache.broadcast.SAVED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.norverex.cintakusatuaryasatria.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(local);
    }

    final void broadcastLoaded(String filename) {
        Intent local = new Intent();
        local.setAction("com.norverex.cintakusatuaryasatria.AudioCache.broadcast.LOADED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.norverex.cintakusatuaryasatria.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(local);
    }

    final void broadcastCancelled(String filename) {
        Intent local = new Intent();
        local.setAction("com.norverex.cintakusatuaryasatria.AudioCache.broadcast.CANCELLED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.norverex.cintakusatuaryasatria.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(local);
    }

    /**
     * Generic error with no message; FILE is set to an empty string since there is no item to
     * name.
     */
    final void broadcastError() {
        Intent local = new Intent();
        local.setAction("com.norverex.cintakusatuaryasatria.AudioCache.broadcast.ERROR");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.norverex.cintakusatuaryasatria.extra.FILE", "");
        localBroadcaster.sendBroadcast(local);
    }

    /**
     * Uses the same action as broadcastError, so listeners tell the two apart by ERROR_MESSAGE and
     * a FILE that may hold a URI.
     */
    final void broadcastErrorMessage(String url, String message) {
        Intent local = new Intent();
        local.setAction("com.norverex.cintakusatuaryasatria.AudioCache.broadcast.ERROR");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.norverex.cintakusatuaryasatria.extra.ERROR_MESSAGE", message);
        local.putExtra("com.norverex.cintakusatuaryasatria.extra.FILE", url); // maybe empty
        localBroadcaster.sendBroadcast(local);
    }

    /***********************************************************************************************
     * AudioCache setters, saving and loading                                                      *
     **********************************************************************************************/

    // AudioCacheMap

    public final void setItemProgress(final String key, final int progress) {
        // Like the other item setters, this does nothing when there is no map, for example after
        // onDestroy.
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemProgressState(final String key, final int progress, final CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setProgressState(key, progress, state);
        }
    }

    public final void setItemState(String fromUri, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setState(fromUri, state);
        }
    }

    public final void setItemKeep(String fromUri, boolean keep) {
        if (cacheMap != null) {
            cacheMap.setKeep(fromUri, keep);
        }
    }

    /**
     * Fired by the current map on each state change. It stamps lastChangeTime so the map counts as
     * unsaved, broadcasts STATUS_CHANGE with the state's name and key, then forwards to listener
     * when one is set.
     */
    private AudioCacheContract.StatusListener statusListener = new AudioCacheContract.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.State state) {
            lastChangeTime = System.currentTimeMillis();
            Intent local = new Intent();
            local.setAction("com.norverex.cintakusatuaryasatria.AudioCache.broadcast.STATUS_CHANGE");
            local.addCategory(Intent.CATEGORY_DEFAULT);
            local.putExtra("com.norverex.cintakusatuaryasatria.extra.STATUS", state.name());
            local.putExtra("com.norverex.cintakusatuaryasatria.extra.FILE", key);
            localBroadcaster.sendBroadcast(local);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };


    /**
     * The local variable cacheMap shadows the field, and this.cacheMap means the map that is
     * current on entry. With no registered map, an empty one is registered, made current at once
     * and filled by the loader started here; the old map's entries are not carried over in that
     * case.
     */
    final void selectCacheFile(String filename, boolean mergeCacheMaps) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap == null) {
            // create a new empty one (don't merge)
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), mapListener);
            cacheMap.statusListener = statusListener;
            AudioCacheService.putCacheMap(filename, cacheMap);
            // startLoader is asynchronous
            startLoader(filename);
        } else {
            // associate new listeners
            cacheMap.listener = mapListener;
            // Listeners are reattached because a registered map may still point at another
            // service's listeners.
            cacheMap.statusListener = statusListener;
            // merge current downloads and transient states into the selected map
            if (mergeCacheMaps) {
                if (this.cacheMap != null && cacheMap != this.cacheMap) {
                    cacheMap.merge(this.cacheMap);
                }
            }
        }
        // Switched last so that the merge above still reads the old current map.
        this.cacheMap = cacheMap;
        currentFile = filename;
    }

    final void startLoader(String filename) {
        // A second request for the name already loading is ignored. Example: two LOAD_CACHE
        // intents for "a" start one loader; the next can start only after LOADED, CANCELLED,
        // FILE_NOT_FOUND or ERROR clears loadingFile.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.norverex.cintakusatuaryasatria.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(pendingLoadFile)) {
                pendingLoadFile = "";
            }
        }
    }

    /**
     * The parameter cacheMap shadows the field. At most one save per name runs at a time, and a
     * repeat request for the name being saved is dropped.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            // Don't start a second save of the same file
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the file name before the saver starts, so the
                // registry holds the map to be saved.
                putCacheMap(filename, cacheMap);
                intent.putExtra("com.norverex.cintakusatuaryasatria.extra.FILENAME", filename);
                savingFile = filename;
                // Recorded before the start so the SAVED handler can credit the save with its
                // start time, not its end.
                saveStartTime = System.currentTimeMillis();
                android.support.v4.content.ContextCompat.startForegroundService(this, intent);
            }
        }
    }


    /***********************************************************************************************
     * On create, destroy, start command                                                           *
     **********************************************************************************************/

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the receiver registrations below, which go through localBroadcaster.
        localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.init(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Create the NotificationChannel, only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // The id must match the one used by getNotificationBuilder; low importance with
            // lights, vibration and badge off keeps download notices quiet.
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // Replaces a missing map or the AudioCacheMap.EMPTY one so later calls always have a map
        // to write to.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        cacheMap.statusListener = statusListener;
        // FileDownloader
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norverex.cintakusatuaryasatria.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.norverex.cintakusatuaryasatria.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.norverex.cintakusatuaryasatria.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.norverex.cintakusatuaryasatria.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.norverex.cintakusatuaryasatria.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcaster.registerReceiver(downloaderReceiver, filter);
        }
        // AudioCacheSaver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norverex.cintakusatuaryasatria.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.norverex.cintakusatuaryasatria.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.norverex.cintakusatuaryasatria.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcaster.registerReceiver(saverReceiver, filter);
            // Clears any stale name so the first save is not blocked.
            savingFile = "";
        }
        // AudioCacheLoader
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norverex.cintakusatuaryasatria.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.norverex.cintakusatuaryasatria.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.norverex.cintakusatuaryasatria.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.norverex.cintakusatuaryasatria.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcaster.registerReceiver(loaderReceiver, filter);
            // Clears any stale name so the first load is not blocked.
            loadingFile = "";
        }
        // AudioCacheUpdater
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norverex.cintakusatuaryasatria.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.norverex.cintakusatuaryasatria.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.norverex.cintakusatuaryasatria.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding clients get this instance through ServiceBinder.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // true so that onRebind is called
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first so no result can reach a half-torn-down service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saving before cacheMap is nulled works because startSaver registers the map in the
        // static registry, which keeps it reachable after the field is cleared.
        saveIfChanged();
        if (cacheMap != null) {
            // Detaches the listeners so a map still held in the registry no longer calls into this
            // destroyed service.
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // not a sticky service
        String action = intent.getAction();
        // START and SET_ITEM do nothing beyond starting the service; the other actions fall
        // through this if-else chain to their handlers.
        if(action.equals("com.norverex.cintakusatuaryasatria.AudioCache.action.START")) {

        }
        else {
            if(action.equals("com.norverex.cintakusatuaryasatria.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.FILENAME");
                // A missing file name falls back to currentFile when one is selected; if both are
                // empty, startSaver ignores the request.
                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                    // null or empty filename, we can use currentFile
                    filename = currentFile;
                }
                boolean onlyIfChanged = intent.getBooleanExtra("com.norverex.cintakusatuaryasatria.extra.ONLY_IF_CHANGED", false);
                // ONLY_IF_CHANGED skips the save when no change is newer than the start of the
                // last completed save.
                if (!onlyIfChanged || hasUnsavedChanges()) {
                    // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always saves.
                    saveCache(filename);
                }
            }
            else {
                if(action.equals("com.norverex.cintakusatuaryasatria.AudioCache.action.LOAD_CACHE")) {
                    String filename = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.FILENAME");
                    if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                        // null or empty filename, we can use currentFile
                        filename = currentFile;
                    }
                    // Falls back to currentFile the same way; startLoader ignores an empty name or
                    // one that is already loading.
                    startLoader(filename);
                }
                else {
                    if(action.equals("com.norverex.cintakusatuaryasatria.AudioCache.action.SET_ITEM")) {

                    }
                    else {
                        if(action.equals("com.norverex.cintakusatuaryasatria.AudioCache.action.DOWNLOAD")) {
                            String fromUri = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.FROM_URI");
                            boolean overwrite = intent.getBooleanExtra("com.norverex.cintakusatuaryasatria.extra.OVERWRITE", false);
                            boolean autoplay = intent.getBooleanExtra("com.norverex.cintakusatuaryasatria.extra.AUTOPLAY", false);
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.norverex.cintakusatuaryasatria.extra.AUTOPLAY_INTENT");
                            // The boolean result is dropped; outcomes reach callers only as local
                            // broadcasts.
                            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
                        }
                        else {
                            if(action.equals("com.norverex.cintakusatuaryasatria.AudioCache.action.DELETE")) {
                                String url = intent.getStringExtra("com.norverex.cintakusatuaryasatria.extra.FROM_URI");
                                // As with downloads, the result is visible only through DELETED or
                                // ERROR broadcasts.
                                deleteCachedFile(url);
                            }
                        }
                    }
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Each receiver field is non-null only while that receiver is registered; onCreate sets them
     * and onDestroy clears them.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheContract.StatusListener listener;

}
