/*
 * Runnable that shows dialog 2 for an item without metadata. It closes dialog 3, ends the lookup,
 * blanks every info field except title and path, which come from the item, then builds the text
 * and marks the dialog shown.
 */
package com.draderen.kellyclarksonofflinealbums;

final class TrackInfoUpdater implements Runnable {
    final Audio472461 audio;
    final AudioItem audioItem;
    
    TrackInfoUpdater(Audio472461 _audio, AudioItem _audioItem) {
        audio = _audio;
        audioItem = _audioItem;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio472461.endTrackInfoLookup(audio);
        Audio472461.dropTrackInfoDialog(audio);
        audio.infoTitle = audioItem.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoPath = audioItem.path;
        Audio472461.buildTrackInfoText(audio);
        audio.trackInfoDialogShown = true;
        audio.showDialog(2);
    }
}
