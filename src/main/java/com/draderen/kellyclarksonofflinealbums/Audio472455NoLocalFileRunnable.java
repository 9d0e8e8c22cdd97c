/*
 * Shows track info built only from the item when readTrackInfo finds no local file to read.
 */
package com.draderen.kellyclarksonofflinealbums;

/**
 * Fallback that sets only title and path and leaves the other fields empty. Unlike the metadata
 * callback, dropTrackInfoDialog runs before the fields are assigned.
 */
final class Audio472455NoLocalFileRunnable
implements Runnable {

    Audio472455NoLocalFileRunnable(Audio472455 audio472455, AudioItem audioItem) {
        this.activity = audio472455;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // The progress dialog is closed and the lookup token cleared before the fields are
        // written.
        this.activity.removeDialog(3);
        Audio472455.endTrackInfoLookup(this.activity);
        Audio472455.dropTrackInfoDialog(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackGenre = "";
        this.activity.trackAlbum = "";
        this.activity.trackArtist = "";
        this.activity.trackComment = "";
        this.activity.trackPath = this.item.path;
        // The text and trackInfoLoaded are set before showDialog(2), and since the dialog was just
        // dropped, onCreateDialog builds it from this new text.
        Audio472455.buildTrackInfoText(this.activity);
        this.activity.trackInfoLoaded = true;
        this.activity.showDialog(2);
    }

    final Audio472455 activity;
    final AudioItem item;
}
