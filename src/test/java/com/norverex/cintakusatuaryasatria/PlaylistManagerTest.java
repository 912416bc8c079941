/*
 * Drives PlaylistManager through its load, save, expand and cancel actions. It checks the local
 * broadcasts, the status extras and the static state that each action leaves behind. Every test
 * resets the static playlists and records the broadcasts. It then hands intents straight to
 * onHandleIntent and drains the main looper before it asserts. Files that one step saves can be
 * loaded by a later step, and status is also read through static helpers that take only a Context.
 */
package com.norverex.cintakusatuaryasatria;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are built as prefix + "action." or "broadcast." + name. Extra
     * keys use their own fixed prefix.
     */
    private static final String PREFIX = PlaylistManager.getPrefix();
    private static final String EXTRA = "com.norverex.cintakusatuaryasatria.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        // The current playlist and AudioService.playlist are static, so both are cleared to keep
        // one test's playlist out of the next.
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        // A new list is made for each test, so received.get(0) and last() see only broadcasts from
        // this test.
        LocalBroadcasts.record(app, received, PREFIX + "broadcast.",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
    }

    private static Playlist playlist(String id, String name) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, name);
        // Flags of 5 are checked after a save and load and after an expand, to show that they
        // survive both.
        expander.flags = 5;
        return expander.addTracks(new String[]{"a.mp3", "b.mp3"}, new String[]{"A", "B"}, new String[]{"", ""}, new String[]{"song", "song"}).build();
    }

    private static Intent action(String name) {
        return new Intent(PREFIX + "action." + name);
    }

    // Android creates the IntentService and its worker thread hands it the intent
    private PlaylistManager handle(Intent intent) {
        PlaylistManager manager =
                Robolectric.buildService(PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        // Delivers the broadcasts the handler sent, so received is up to date before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    private Intent last() {
        return received.get(received.size() - 1);
    }

    private void assertLast(String broadcast, PlaylistStatus status) {
        assertEquals(PREFIX + "broadcast." + broadcast, last().getAction());
        assertEquals(status.name(), last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void savedPlaylistLoadsBack() {
        PlaylistManager.setCurrentPlaylist(playlist("p1", "Mix"));
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "mix.playlist"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());
        // Cleared so that only the load below can set the current playlist again.
        PlaylistManager.setCurrentPlaylist(null);

        handle(PlaylistManager.createLoadIntent(app, "mix.playlist"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
        assertEquals("p1", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("Mix", loaded.name);
        assertEquals(5, loaded.flags);
        assertEquals("b.mp3", loaded.tracks.get(1).file);
        // Loading also passes the same object to AudioService.
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedPlaylists() throws Exception {
        handle(PlaylistManager.createLoadIntent(app, "none.playlist"));
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        new Playlist.PlaylistStore(playlist("p1", "Mix")).save(app, "old.playlist");
        // Waits past the 10 ms MAX_AGE_MILLISECS given below, so the file just saved counts as
        // STALE instead of being loaded.
        Thread.sleep(20);
        handle(PlaylistManager.createLoadIntent(app, "old.playlist")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

        // An empty file name goes to the ERROR broadcast with ERROR_LOADING rather than to
        // PLAYLIST_NOT_LOADED, and it leaves no current playlist.
        handle(PlaylistManager.createLoadIntent(app, ""));
        assertLast("ERROR", PlaylistStatus.ERROR_LOADING);
        assertEquals(null, PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandAddsTheArrayTracksAndSavesOnRequest() {
        Playlist source = playlist("p1", "Mix");
        PlaylistManager.setCurrentPlaylist(source);
        // Each resource id names a platform string array from which files, titles, descriptions
        // and types are read. The expectations below read the same arrays back.
        handle(action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.imProtocols)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "expanded.playlist"));

        // With SAVE_AFTER_EXPANDING set, the EXPANDED broadcast comes first and PLAYLIST_SAVED
        // comes last.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals("p1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        String[] files = app.getResources().getStringArray(android.R.array.emailAddressTypes);
        // The track count equals the length of the files array exactly, so the result holds the
        // array's tracks and not the source's two as well.
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[0], expanded.tracks.get(0).file);
        assertEquals(app.getResources().getStringArray(android.R.array.phoneTypes)[0], expanded.tracks.get(0).title);
        assertEquals(5, expanded.flags);
        // Expanding builds a new Playlist and passes it to AudioService in place of the source.
        assertNotSame(source, AudioService.playlist);
        assertSame(expanded, AudioService.playlist);
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());

        handle(PlaylistManager.createLoadIntent(app, "expanded.playlist"));
        assertEquals(files.length, PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void saveWithoutAPlaylistFails() {
        // setUp left no current playlist, so the save fails and must create no file.
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "none.playlist"));
        assertLast("ERROR", PlaylistStatus.ERROR_SAVING);
        assertFalse(app.getFileStreamPath("none.playlist").exists());
    }

    @Test
    public void cancelEndsALoadThatIsStillQueued() {
        Intent load = PlaylistManager.createLoadIntent(app, "mix.playlist");
        PlaylistManager manager =
                Robolectric.buildService(PlaylistManager.class, load).create().get();
        // CANCEL reaches the service through onStartCommand before the queued load is handled. The
        // load then reports CANCELLED_LOADING instead of running.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        assertLast("ERROR", PlaylistStatus.CANCELLED_LOADING);
    }

    @Test
    public void statusIsReadWithoutBinding() {
        PlaylistManager.setCurrentPlaylist(playlist("p1", "Mix"));
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "mix.playlist"));
        // readStatus is a static call on a Context, so the last status outlives the service
        // instance that set it.
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));

        Intent expand = action("EXPAND");
        // With no current playlist the expand fails, and this must record ERROR_EXPANDING and
        // leave the expanding state cleared.
        PlaylistManager.setCurrentPlaylist(null);
        handle(expand);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, PlaylistManager.readStatus(app));
        assertFalse(PlaylistManager.isExpanding(app));

        // Writes EXPANDING straight into the manager's preferences under STATUS, and commit()
        // finishes the write before the checks read it.
        app.getSharedPreferences("com.norverex.cintakusatuaryasatria.Audioplayer_1585402623_83e230a923.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        // EXPANDING counts for both combined checks.
        assertTrue(PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(PlaylistManager.isSavingOrExpanding(app));
    }
}
