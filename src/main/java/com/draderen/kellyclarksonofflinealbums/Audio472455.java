/*
 * Supplies one album's resources and maps AlbumActivity's hooks onto its manager's calls, which
 * here store and fetch the playlist through setLastPlaylist and getLastPlaylist. A long press gets
 * an Audio472455ItemCallback: its info request runs lookUpTrackInfo, and its neutral or positive
 * button stores the prompt text in promptInput. The track fields are filled by the result
 * runnables and turned into dialog 2's text by buildTrackInfoText.
 */
package com.draderen.kellyclarksonofflinealbums;

import android.content.Intent;

/**
 * An album screen: the fields that its track-info callbacks fill, its resources, its
 * PlaylistManager's calls and its callbacks.
 */
public class Audio472455 extends AlbumActivity {

    /**
     * promptInput is written by Audio472455ItemCallback; the track fields are written by
     * Audio472455TrackInfoCallback or Audio472455NoLocalFileRunnable just before
     * buildTrackInfoText reads them.
     */
    String promptInput;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    boolean trackInfoLoaded;

    public Audio472455() {
        super(R.string.audio472455_name, R.string.audio472455_description, R.string.audio472455_artist,
                R.string.audio472455_album, R.drawable.audio472455_cover, R.array.audio472455_files,
                R.array.audio472455_titles, R.array.audio472455_descriptions, R.array.audio472455_track_types);
    }

    /**
     * Static so the callback can call it with the activity it holds; the arguments after info are,
     * in order, readTrackInfo's listener, no-local-file and failure outcomes.
     */
    static void lookUpTrackInfo(Audio472455 audio, AudioItem item, ItemInfo info) {
        audio.readTrackInfo(info, new Audio472455TrackInfoCallback(audio, item),
                new Audio472455NoLocalFileRunnable(audio, item), new Audio472455ToastRunnable(audio));
    }

    static void buildTrackInfoText(Audio472455 audio) {
        // Formats five values in the order title, artist, album, genre, path into
        // R.string.track_info_text's placeholders.
        audio.trackInfoText = audio.getString(R.string.track_info_text,
                audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackGenre, audio.trackPath);
    }

    @Override
    PromptDialog.ItemCallback itemCallback(AudioItem item) {
        return new Audio472455ItemCallback(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472455_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio472455_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        // A literal rather than a call to the manager, so it must equal the prefix the manager
        // reads its EXPAND extras with.
        return "com.appmaker.kellyclarksonofflinealbums.PlaylistManager.extra.";
    }

    @Override
    Class<?> managerClass() {
        return Audio472455_PlaylistManager.class;
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    Playlist getPlaylist() {
        return Audio472455_PlaylistManager.getLastPlaylist();
    }
}
