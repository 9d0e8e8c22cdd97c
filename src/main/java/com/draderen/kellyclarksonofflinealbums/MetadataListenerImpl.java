/*
 * Handles the metadata result for one AudioItem: it closes dialog 3, ends the lookup, fills the
 * audio's info fields, builds the info text and shows dialog 2. Title and path come from the item
 * itself, not from the metadata.
 */
package com.draderen.kellyclarksonofflinealbums;

final class MetadataListenerImpl implements MetadataListener {
    final Audio472461 audio;
    final AudioItem audioItem;
    
    MetadataListenerImpl(Audio472461 _audio, AudioItem _audioItem) {
        audio = _audio;
        audioItem = _audioItem;
    }
    @Override
    public final void onTrackInfo(TrackInfo metadata) {
        audio.removeDialog(3);
        Audio472461.endTrackInfoLookup(audio);
        audio.infoTitle = audioItem.title;
        // A null result still shows the dialog, with artist, album and genre blank.
        if (metadata != null) {
            audio.infoArtist = metadata.artist;
            audio.infoAlbum = metadata.album;
            audio.infoGenre = metadata.genre;
        }
        else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoPath = audioItem.path;
        Audio472461.buildTrackInfoText(audio);
        audio.trackInfoDialogShown = true;
        Audio472461.dropTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
