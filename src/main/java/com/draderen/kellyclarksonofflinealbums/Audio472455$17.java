package com.draderen.kellyclarksonofflinealbums;

/**
 * Metadata callback that fills the track fields for one item, then shows dialog 2 in place of
 * dialog 3.
 */
final class Audio472455$17
implements MetadataListener {

    Audio472455$17(Audio472455 audio472455, AudioItem audioItem) {
        this$0 = audio472455;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio472455.access$5300(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackGenre = trackInfo.genre;
        } else {
            this.this$0.trackGenre = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackArtist = "";
        }
        this.this$0.trackComment = "";
        this.this$0.trackPath = this.val$item.path;
        Audio472455.access$5100(this.this$0);
        // Set before showDialog so dialog 2 sees the loaded state.
        this.this$0.trackInfoLoaded = true;
        Audio472455.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }

    final Audio472455 this$0;
    final AudioItem val$item;
}
