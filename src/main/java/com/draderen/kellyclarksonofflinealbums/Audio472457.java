/*
 * Supplies one album's resources and maps AlbumActivity's hooks onto its manager's calls, here
 * named loadIntent and getPrefix. A long press gets an ItemDialogCallback, whose info request runs
 * lookUpTrackInfo with this album's TrackInfoListener, NoLocalFileTask and TrackInfoFailedTask.
 * Those fill the info fields on the UI thread, and buildTrackInfoText turns them into dialog 2's
 * text, with infoUrl taking the path's place.
 */
package com.draderen.kellyclarksonofflinealbums;

import android.content.Intent;

/**
 * An album screen: the fields that its track-info callbacks fill, its resources, its
 * PlaylistManager's calls and its callbacks.
 */
public class Audio472457 extends AlbumActivity {

    /**
     * Filled by this album's track-info result classes before buildTrackInfoText reads them.
     */
    String promptText;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    boolean trackInfoShown;

    public Audio472457() {
        super(R.string.audio472457_name, R.string.audio472457_description, R.string.audio472457_artist,
                R.string.audio472457_album, R.drawable.audio472457_cover, R.array.audio472457_files,
                R.array.audio472457_titles, R.array.audio472457_descriptions, R.array.audio472457_track_types);
    }

    static void lookUpTrackInfo(Audio472457 audio, AudioItem item, ItemInfo info) {
        // The classes after info map, in order, to readTrackInfo's listener, no-local-file and
        // failure outcomes.
        audio.readTrackInfo(info, new TrackInfoListener(audio, item),
                new NoLocalFileTask(audio, item), new TrackInfoFailedTask(audio));
    }

    static void buildTrackInfoText(Audio472457 audio) {
        // Five values in the order title, artist, album, genre, url, which the placeholders in
        // R.string.track_info_text take positionally.
        audio.trackInfoText = audio.getString(R.string.track_info_text,
                audio.infoTitle, audio.infoArtist, audio.infoAlbum, audio.infoGenre, audio.infoUrl);
    }

    @Override
    PromptDialog.ItemCallback itemCallback(AudioItem item) {
        return new ItemDialogCallback(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472457_PlaylistManager.loadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio472457_PlaylistManager.getPrefix();
    }

    @Override
    String extraPrefix() {
        // A literal rather than a call to the manager, so it must match the prefix the manager
        // reads its EXPAND extras with.
        return "com.example.kellyclarksonofflinealbums.PlaylistManager.extra.";
    }

    @Override
    Class<?> managerClass() {
        return Audio472457_PlaylistManager.class;
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getPlaylist() {
        return Audio472457_PlaylistManager.getCurrentPlaylist();
    }
}
