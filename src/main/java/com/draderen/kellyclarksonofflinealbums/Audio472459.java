/*
 * Supplies one album's resources and maps AlbumActivity's hooks onto its manager's calls, here
 * storing the playlist through setLastPlaylist and getLastPlaylist. A long press gets an
 * Audio472459ItemCallback, whose info request runs lookUpTrackInfo. Unlike the other albums,
 * dialog 2's text uses R.string.track_info_text_year and shows a year where the others show a
 * genre.
 */
package com.draderen.kellyclarksonofflinealbums;

import android.content.Intent;

/**
 * An album screen: the fields that its track-info callbacks fill, its resources, its
 * PlaylistManager's calls and its callbacks.
 */
public class Audio472459 extends AlbumActivity {

    /**
     * Filled by the track-info result classes before buildTrackInfoText reads them; infoYear takes
     * the genre's slot.
     */
    String promptText;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoFileName;
    boolean trackInfoReady;

    public Audio472459() {
        super(R.string.audio472459_name, R.string.audio472459_description, R.string.audio472459_artist,
                R.string.audio472459_album, R.drawable.audio472459_cover, R.array.audio472459_files,
                R.array.audio472459_titles, R.array.audio472459_descriptions, R.array.audio472459_track_types);
    }

    static void lookUpTrackInfo(Audio472459 activity, AudioItem item, ItemInfo info) {
        // Audio472459ShowTrackInfoRunnable is passed as the no-local-file outcome and
        // Audio472459UnableToGetTrackInfoRunnable as the failure outcome, in readTrackInfo's
        // argument order.
        activity.readTrackInfo(info, new Audio472459TrackInfoListener(activity, item),
                new Audio472459ShowTrackInfoRunnable(activity, item), new Audio472459UnableToGetTrackInfoRunnable(activity));
    }

    static void buildTrackInfoText(Audio472459 activity) {
        // Formats title, artist, album, year and file name, in that order, into the year variant
        // of the info string, whose placeholders take them positionally.
        activity.trackInfoText = activity.getString(R.string.track_info_text_year,
                activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoYear, activity.infoFileName);
    }

    @Override
    PromptDialog.ItemCallback itemCallback(AudioItem item) {
        return new Audio472459ItemCallback(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472459_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio472459_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        // A literal rather than a call to the manager, so it must equal the prefix the manager
        // reads its EXPAND extras with.
        return "com.example.kellyclarksonofflinealbums.PlaylistManager.extra.";
    }

    @Override
    Class<?> managerClass() {
        return Audio472459_PlaylistManager.class;
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    Playlist getPlaylist() {
        return Audio472459_PlaylistManager.getLastPlaylist();
    }
}
