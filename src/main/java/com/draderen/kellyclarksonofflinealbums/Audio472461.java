/*
 * Supplies one album's resources and binds AlbumActivity's hooks to its own playlist manager's
 * static calls. A long press gets an ItemCallbackImpl, whose info request runs lookUpTrackInfo
 * with MetadataListenerImpl, TrackInfoUpdater and UnableToGetTrackInfoToast. Those fill the info
 * fields on the UI thread, and buildTrackInfoText turns them into dialog 2's text.
 */
package com.draderen.kellyclarksonofflinealbums;

import android.content.Intent;

/**
 * An album screen: the fields that its track-info callbacks fill, its resources, its
 * PlaylistManager's calls and its callbacks.
 */
public class Audio472461 extends AlbumActivity {

    /**
     * Filled by this album's prompt and track-info result classes; buildTrackInfoText reads the
     * title, artist, album, genre and path.
     */
    String selectedTag;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean trackInfoDialogShown;

    public Audio472461() {
        super(R.string.audio472461_name, R.string.audio472461_description, R.string.audio472461_artist,
                R.string.audio472461_album, R.drawable.audio472461_cover, R.array.audio472461_files,
                R.array.audio472461_titles, R.array.audio472461_descriptions, R.array.audio472461_track_types);
    }

    static void lookUpTrackInfo(Audio472461 audio, AudioItem item, ItemInfo info) {
        // TrackInfoUpdater is passed as the no-local-file outcome and UnableToGetTrackInfoToast as
        // the failure outcome, following readTrackInfo's argument order.
        audio.readTrackInfo(info, new MetadataListenerImpl(audio, item),
                new TrackInfoUpdater(audio, item), new UnableToGetTrackInfoToast(audio));
    }

    static void buildTrackInfoText(Audio472461 audio) {
        // Five values in the order title, artist, album, genre, path, placed positionally into
        // R.string.track_info_text.
        audio.trackInfoText = audio.getString(R.string.track_info_text,
                audio.infoTitle, audio.infoArtist, audio.infoAlbum, audio.infoGenre, audio.infoPath);
    }

    @Override
    PromptDialog.ItemCallback itemCallback(AudioItem item) {
        return new ItemCallbackImpl(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472461_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio472461_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        // A literal rather than a call to the manager, so it must equal the prefix the manager
        // reads its EXPAND extras with.
        return "com.example.kellyclarksonofflinealbums.PlaylistManager.extra.";
    }

    @Override
    Class<?> managerClass() {
        return Audio472461_PlaylistManager.class;
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getPlaylist() {
        return Audio472461_PlaylistManager.getCurrentPlaylist();
    }
}
