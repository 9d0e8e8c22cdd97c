/*
 * Handles a track-info result for one item. It closes the progress dialog, ends the lookup and
 * fills the info fields of Audio472457 from the item and the result. It then builds the info text
 * and shows dialog 2.
 */
package com.draderen.kellyclarksonofflinealbums;

final class TrackInfoListener implements MetadataListener {

    
    final Audio472457 audio;
    final AudioItem item;

    
    TrackInfoListener(Audio472457 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 shows progress, dialog 2 shows the track info
        audio.removeDialog(3);
        Audio472457.endTrackInfoLookup(audio);

        audio.infoTitle = item.title;
        
        
        // A null result still shows the dialog, with empty artist, album and genre.
        if (info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoGenre = info.genre;
        }
        else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoUrl = item.path;


        Audio472457.buildTrackInfoText(audio);
        audio.trackInfoShown = true;
        Audio472457.dropTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
