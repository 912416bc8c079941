/*
 * Loads, expands and saves one shared Playlist on a background worker, and reports each outcome by
 * local broadcast. Callers send LOAD, EXPAND, SAVE or CANCEL intents. onHandleIntent sends each
 * one to loadPlaylist, to the expansion written inline, or to savePlaylist. Every path records a
 * PlaylistStatus through setStatus before it broadcasts. The status is kept both in a field and in
 * SharedPreferences, so static helpers such as isLoadingOrExpanding can answer from any component.
 * The static currentPlaylist is where results are handed over: a successful load or expansion
 * replaces it before broadcasting. SAVE and EXPAND read it, so a load, an expansion or
 * setCurrentPlaylist must come first.
 */
package com.norverex.cintakusatuaryasatria;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs the queued intents one at a time on a worker thread. Cancelling is done in
 * onStartCommand, which runs on the main thread, so it can mark a running load or expansion as
 * cancelled.
 */
public class PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share this prefix, while extras use EXTRA_PREFIX, so senders and
     * receivers must use these constants rather than rebuilding the strings.
     */
    private static final String PREFIX = "com.norverex.cintakusatuaryasatria.Audioplayer_1585402623_83e230a923.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.norverex.cintakusatuaryasatria.PlaylistManager.";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    // 24 hours
    private static final long DEFAULT_MAX_AGE = 24 * 3600 * 1000;
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    /**
     * Package-private so receivers in this package can register filters for these actions.
     */
    static final String BROADCAST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    static final String BROADCAST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String PREFS_NAME = "com.norverex.cintakusatuaryasatria.Audioplayer_1585402623_83e230a923.PlaylistManager";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String BROADCAST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    // indicates last known status
    private static final String STATUS = "STATUS";
    /**
     * Static, so the playlist outlives this service instance. Other components read and replace it
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Reused by load and save, so onDestroy checks the status to tell a running save apart from a
     * running load.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing in this class resets it, so once a cancel arrives, every later LOAD or EXPAND this
     * instance handles ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() {
        // The name is given to IntentService's worker thread.
        super("PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. The 24-hour default applies
     * only when the extra is absent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Explicit component with no data URI, so only this service receives it.
        final Intent i = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE, 0L);
        return i;
    }

    /**
     * Returns null when the stored playlist is stale, cancelled, failed, missing or unreadable;
     * the status records which. Example: maxAge 86,400,000 with a timestamp 25 h old gives an age
     * of 90,000,000, so the result is STALE. A timestamp in the future gives a negative age, which
     * also counts as stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMilliSecs) {
        Playlist playlist = null;
        // create a playlist store
        loader = new Playlist.PlaylistStore();
        try {
            // Time is taken before loading, so the load's own duration does not add to the
            // age.
            final long currentTime = System.currentTimeMillis();
            // process store
            loader.load(this, filename);

            // A cancelled load that did not fail falls through both branches, leaving the status
            // at LOADING and the result null; onHandleIntent then reports the cancellation.
            if (!loader.isCancelled() && !(loader.state == Playlist.PlaylistStore.LoadState.FAILED)) {
                final long age = currentTime - loader.timestamp;
                // A max age of zero or less short-circuits the whole test, so any timestamp is
                // accepted.
                if ((maxAgeInMilliSecs > 0) && ((age < 0) || (age > maxAgeInMilliSecs))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about fresh playlists. Stale ones are never
                    // built.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (loader.state == Playlist.PlaylistStore.LoadState.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (final FileNotFoundException e) {
            // Must precede the IOException catch because FileNotFoundException is a subclass of
            // it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status so other components can ask about progress without binding to the
     * service. valueOf throws if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // UNKNOWN is returned when nothing has been stored yet, for example before the first
        // request.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS))) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename, or a null playlist, ends in ERROR_SAVING plus an error broadcast.
     * Only a completed save broadcasts BROADCAST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Rejects a null playlist or a null or empty name before touching storage; both fall
        // through to the error path below.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a new store and publishes it in the shared field like a load
            // does; onDestroy leaves it running because the status is SAVING.
            loader = new Playlist.PlaylistStore(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error status and broadcast that follow.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both on invalid input and when save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the persisted copy in step. The broadcasts read the field, so the status
     * must be set before each broadcast.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    private void broadcastSaved(final String filename) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        // Writes under the same name and mode that readStatus reads, which is what keeps the
        // static helpers consistent with this service.
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name, so receivers tell the kind of failure apart, for
        // example NOT_FOUND against CANCELLED_LOADING.
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(result);
    }

    private void broadcastLoadResult(final String filename, final Playlist playlist) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_LOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Published before the broadcast so receivers can fetch the loaded playlist through
        // getCurrentPlaylist.
        currentPlaylist = playlist;
        result.putExtra(EXTRA_FILENAME, filename);
        // playlist must be non-null here; onHandleIntent only calls this when the load returned a
        // result.
        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(result);
    }

    private void broadcastNotLoaded(final String filename) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_NOT_LOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here is STALE, NOT_FOUND or ERROR_LOADING, whichever loadPlaylist recorded.
        result.putExtra(EXTRA_STATUS, status.name());
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    private void broadcastExpanded(final String playlistId) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_EXPANDED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(result);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the instance field, so they work from a
     * component that holds no reference to this service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and onCreate runs before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // interrupt running process
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.state == Playlist.PlaylistStore.LoadState.STARTED) || (loader.state == Playlist.PlaylistStore.LoadState.RUNNING))) {
            loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        if ((expander != null) && ((expander.state == Playlist.PlaylistExpander.ExpandState.STARTED) || (expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored and changes no status.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validation so isLoadingOrExpanding reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without the extra gets the 24-hour default. createLoadIntent always
                // puts 0, which disables the check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
                // An empty or missing filename is reported as ERROR_LOADING without creating a
                // store.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist result = loadPlaylist(filename, maxAge);
                    // Cancellation wins even when a playlist was loaded; that result is then
                    // dropped.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        broadcastLoadResult(filename, result);
                    } else {
                        // The result is null with no cancellation, so the status is already STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // Snapshot, so a concurrent setCurrentPlaylist does not change the source in the
                // middle of the expansion.
                Playlist source = currentPlaylist;
                if (source != null) {
                    playlistId = source.id;
                    Playlist result = null;
                    // All four array resource ids are needed: getStringArray throws
                    // Resources.NotFoundException for the default 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: flag true with "tracks" as the name saves the expanded playlist;
                    // flag true with "" skips saving; flag false never saves.
                    boolean save = false;
                    // Saving needs both the flag and a filename. A null filename passes this test,
                    // but savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        save = true;
                    }
                    // Checked before any resources are read, so a cancel that arrives first costs
                    // nothing.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        // reported once here; nothing was expanded
                        return;
                    }
                    final Resources res = getResources();
                    if (res != null) {
                        // Published in the field before the long work, so onStartCommand and
                        // onDestroy can call cancel on it while addTracks runs.
                        expander = new Playlist.PlaylistExpander(source.id, source.name);
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Carries the source's settings over so the expanded playlist
                        // keeps them.
                        expander.attributes = source.attributes;
                        expander.flags = source.flags;
                        expander.options = source.options;
                        expander.extras = source.extras;
                        // The four arrays are passed together, presumably matched by index.
                        result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                    // Cancellation is checked before the result, so a built playlist is dropped if
                    // cancel was called during the expansion.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(result);
                        // Replaced before the broadcast so receivers see the expanded
                        // playlist. The status then moves on to SAVING and then SAVED or
                        // ERROR_SAVING if a save was requested.
                        currentPlaylist = result;
                        broadcastExpanded(result.id);
                        if (save) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        // Reached when getResources gave null or the build produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand and no id
                    // to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this intent runs. If it is null, the
                // result is ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here because cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs before the intent is queued, so a cancel takes effect even while the worker is busy
        // with an earlier intent.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            // Marks both in-flight jobs before the cancel intent is even queued, so the job the
            // worker is running sees it right away.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stop immediately
            stopSelf();
        }
        // Passing every intent, including a cancel, to super queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
