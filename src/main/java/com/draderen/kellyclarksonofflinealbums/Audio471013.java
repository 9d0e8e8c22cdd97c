/*
 * Supplies one album's resources and binds AlbumActivity's hooks to its own playlist manager's
 * static calls. A long press gets an Audio471013ItemCallback, whose info request runs
 * lookUpTrackInfo: the shared readTrackInfo with this album's listener, no-file and failure
 * runnables. Those runnables fill the info fields on the UI thread, and buildTrackInfoText turns
 * them into dialog 2's text.
 */
package com.draderen.kellyclarksonofflinealbums;

import android.content.Intent;

/**
 * An album screen: the fields that its track-info callbacks fill, its resources, its
 * PlaylistManager's calls and its callbacks.
 */
public class Audio471013 extends AlbumActivity {

    /**
     * Written by the track-info callback or the no-file runnable just before buildTrackInfoText
     * reads them.
     */
    String promptText;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean infoReady;

    public Audio471013() {
        super(R.string.audio471013_name, R.string.audio471013_description, R.string.audio471013_artist,
                R.string.audio471013_album, R.drawable.audio471013_cover, R.array.audio471013_files,
                R.array.audio471013_titles, R.array.audio471013_descriptions, R.array.audio471013_track_types);
    }

    /**
     * Static so the callback classes can call it with the activity they hold; the three arguments
     * after info are, in order, readTrackInfo's listener, no-local-file and failure outcomes.
     */
    static void lookUpTrackInfo(Audio471013 audio, AudioItem item, ItemInfo info) {
        audio.readTrackInfo(info, new Audio471013TrackInfoCallback(audio, item),
                new Audio471013NoLocalFileRunnable(audio, item), new Audio471013ToastRunnable(audio));
    }

    static void buildTrackInfoText(Audio471013 audio) {
        // Formats R.string.track_info_text with five values in the order title, artist, album,
        // genre, path; the string's placeholders take them in that order.
        audio.trackInfoText = audio.getString(R.string.track_info_text,
                audio.infoTitle, audio.infoArtist, audio.infoAlbum, audio.infoGenre, audio.infoPath);
    }

    @Override
    PromptDialog.ItemCallback itemCallback(AudioItem item) {
        return new Audio471013ItemCallback(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio471013_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio471013_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        // A literal rather than a call to the manager, so it must equal the prefix the manager
        // reads its EXPAND extras with.
        return "com.draderen.kellyclarksonofflinealbums.PlaylistManager.extra.";
    }

    @Override
    Class<?> managerClass() {
        return Audio471013_PlaylistManager.class;
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getPlaylist() {
        return Audio471013_PlaylistManager.getCurrentPlaylist();
    }
}
