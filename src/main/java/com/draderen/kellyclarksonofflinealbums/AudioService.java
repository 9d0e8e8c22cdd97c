/*
 * Keeps a process-wide registry of loaded playlists and plays tracks from it with one MediaPlayer
 * at a time. A play intent picks the playlist and the cache file. play then releases any current
 * player, resolves the track to a cached path or its URL, and prepares asynchronously. onPrepared
 * starts playback, and onCompletion moves to the next index, so tracks chain until the index runs
 * past the end and the service stops itself. The player, playlist, index and cache name are
 * instance state that each new play intent replaces.
 */
package com.draderen.kellyclarksonofflinealbums;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of the playlists that the PlaylistManagers load. Its play action names a
 * playlist id, a track index and the album's cache file: the track plays from its downloaded file
 * when that cache has it, else from its URL, and the playlist's next track follows.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    static final String ACTION_PLAY = "com.draderen.kellyclarksonofflinealbums.AudioService.action.PLAY";
    private static final String EXTRA_PLAYLIST_ID = "com.draderen.kellyclarksonofflinealbums.extra.PLAYLIST_ID";
    private static final String EXTRA_TRACK_INDEX = "com.draderen.kellyclarksonofflinealbums.extra.TRACK_INDEX";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.draderen.kellyclarksonofflinealbums.extra.AUDIO_CACHE_FILENAME";

    /** The playlists that can be played, by id. */
    private static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();

    /**
     * Only one player exists at a time; release() runs before a new one is made so the old one
     * never keeps playing.
     */
    private MediaPlayer player;
    private Playlist playlist;
    private int trackIndex;
    private String cacheFilename;

    /** Keeps a loaded playlist so that its tracks can be played. */
    static void onPlaylistLoaded(Playlist playlist) {
        // A later playlist with the same id replaces the earlier one.
        playlists.put(playlist.id, playlist);
    }

    /** Drops the playlist kept under source's id: its tracks are outdated until the expansion is loaded. */
    static void onPlaylistExpanded(Playlist source) {
        playlists.remove(source.id);
    }

    static Intent createPlayIntent(Context context, String playlistId, int trackIndex, String cacheFilename) {
        return new Intent(ACTION_PLAY, null, context, AudioService.class)
                .putExtra(EXTRA_PLAYLIST_ID, playlistId)
                .putExtra(EXTRA_TRACK_INDEX, trackIndex)
                .putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            // An id that has not been loaded gives null here, and play then stops the service
            // instead of playing.
            playlist = playlists.get(intent.getStringExtra(EXTRA_PLAYLIST_ID));
            cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, 0));
        }
        // The system does not recreate the service after killing it; playback resumes only from a
        // new play intent.
        return START_NOT_STICKY;
    }

    private void play(int index) {
        // Releasing first also covers the stop paths below, so stopping never leaves a player
        // alive.
        release();
        // An index past the last track is how playback ends: with 10 tracks, completing index 9
        // calls play(10), which stops the service.
        if (playlist == null || index < 0 || index >= playlist.tracks.size()) {
            stopSelf();
            return;
        }
        trackIndex = index;
        String url = playlist.tracks.get(index).path;
        // The cache is looked up for every track, so a download that finished during playback is
        // used for the next track.
        AudioCacheMap cache = AudioCacheService.getCache(cacheFilename);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        try {
            // The downloaded file is used when the cache has the URL's key; otherwise the URL is
            // streamed.
            player.setDataSource(cache != null && cache.isInCache(url) ? cache.getCachePath(url) : url);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            release();
            stopSelf();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Advances to the next track; past the end, play() stops the service.
        play(trackIndex + 1);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
