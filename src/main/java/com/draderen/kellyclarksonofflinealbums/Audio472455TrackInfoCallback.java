/*
 * Receives the tags read for one track and shows them in a freshly built dialog 2 in place of the
 * progress dialog.
 */
package com.draderen.kellyclarksonofflinealbums;

/**
 * Metadata callback that fills the track fields for one item, then shows dialog 2 in place of
 * dialog 3.
 */
final class Audio472455TrackInfoCallback
implements MetadataListener {

    Audio472455TrackInfoCallback(Audio472455 audio472455, AudioItem audioItem) {
        this.activity = audio472455;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio472455.endTrackInfoLookup(this.activity);
        this.activity.trackTitle = this.item.title;
        // A null TrackInfo blanks artist, album and genre, the same result as the no-file
        // runnable; title and path always come from the item.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        } else {
            this.activity.trackGenre = "";
            this.activity.trackAlbum = "";
            this.activity.trackArtist = "";
        }
        // The comment is blanked in both cases.
        this.activity.trackComment = "";
        this.activity.trackPath = this.item.path;
        Audio472455.buildTrackInfoText(this.activity);
        // Set before showDialog so dialog 2 sees the loaded state.
        this.activity.trackInfoLoaded = true;
        // Dropped right before showing, so onCreateDialog builds the dialog from the text set
        // above instead of reusing an earlier track's.
        Audio472455.dropTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }

    final Audio472455 activity;
    final AudioItem item;
}
