/*
 * Runnable that replaces the progress dialog with the track-info dialog for an item without local
 * tags. It sets the info fields of Audio472457 directly and then has it rebuild the text.
 */
package com.draderen.kellyclarksonofflinealbums;

/**
 * Shows the info dialog with only the item's title and URL. The other fields are blank.
 */
final class NoLocalFileTask implements Runnable {

    
    final Audio472457 audio;
    final AudioItem item;

    
    NoLocalFileTask(Audio472457 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    public final void run() {
        // Dialog 3 shows progress, dialog 2 shows the track info
        audio.removeDialog(3);
        // The lookup is ended and any earlier info dialog dropped before the fields are reset, so
        // the dialog shown is rebuilt from the values set below.
        Audio472457.endTrackInfoLookup(audio);
        Audio472457.dropTrackInfoDialog(audio);
        
        
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoUrl = item.path;
        // This must run after every field is set, because the text is built from them.
        Audio472457.buildTrackInfoText(audio);
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
}
