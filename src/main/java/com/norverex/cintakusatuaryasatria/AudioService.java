/*
 * Holds the most recent playlist handed over by loading or expanding, and each call replaces the
 * previous one. The field is volatile, so a playlist published from a worker thread is visible to
 * other threads.
 */
package com.norverex.cintakusatuaryasatria;

/**
 * Stand-in for the player side, which is not part of this code: PlaylistManager tells it about each
 * playlist that it loads or expands, and it keeps the latest one for playback.
 */
public final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(final Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(final Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
