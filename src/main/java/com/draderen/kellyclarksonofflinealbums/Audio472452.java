/*
 * Supplies one album's resources and binds AlbumActivity's hooks to its own playlist manager's
 * static calls. A long press gets an Audio472452ItemCallback, whose info request runs
 * lookUpTrackInfo with this album's listener, no-file runnable and toast runnable. Those fill the
 * info fields on the UI thread, and buildTrackInfoText turns them into dialog 2's text.
 */
package com.draderen.kellyclarksonofflinealbums;

import android.content.Intent;

/**
 * An album screen: the fields that its track-info callbacks fill, its resources, its
 * PlaylistManager's calls and its callbacks.
 */
public class Audio472452 extends AlbumActivity {

    /**
     * Filled by the track-info callback or the no-file runnable right before buildTrackInfoText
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

    public Audio472452() {
        super(R.string.audio472452_name, R.string.audio472452_description, R.string.audio472452_artist,
                R.string.audio472452_album, R.drawable.audio472452_cover, R.array.audio472452_files,
                R.array.audio472452_titles, R.array.audio472452_descriptions, R.array.audio472452_track_types);
    }

    /**
     * Static so the callback classes can call it with the activity they hold; the arguments after
     * info map, in order, to readTrackInfo's listener, no-local-file and failure outcomes.
     */
    static void lookUpTrackInfo(Audio472452 audio, AudioItem item, ItemInfo info) {
        audio.readTrackInfo(info, new Audio472452TrackInfoCallback(audio, item),
                new Audio472452NoLocalFileRunnable(audio, item), new Audio472452ToastRunnable(audio));
    }

    static void buildTrackInfoText(Audio472452 audio) {
        // Five values in the fixed order title, artist, album, genre, path, which the placeholders
        // in R.string.track_info_text take positionally.
        audio.trackInfoText = audio.getString(R.string.track_info_text,
                audio.infoTitle, audio.infoArtist, audio.infoAlbum, audio.infoGenre, audio.infoPath);
    }

    @Override
    PromptDialog.ItemCallback itemCallback(AudioItem item) {
        return new Audio472452ItemCallback(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472452_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio472452_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        // A literal rather than a call to the manager, so it must match the prefix under which the
        // manager reads its EXPAND extras.
        return "com.example.kellyclarksonofflinealbums.PlaylistManager.extra.";
    }

    @Override
    Class<?> managerClass() {
        return Audio472452_PlaylistManager.class;
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getPlaylist() {
        return Audio472452_PlaylistManager.getCurrentPlaylist();
    }
}
