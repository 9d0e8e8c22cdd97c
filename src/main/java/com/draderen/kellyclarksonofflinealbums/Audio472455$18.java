package com.draderen.kellyclarksonofflinealbums;

/**
 * Fallback that sets only title and path and leaves the other fields empty. Unlike the metadata
 * callback, access$5500 runs before the fields are assigned.
 */
final class Audio472455$18
implements Runnable {

    Audio472455$18(Audio472455 audio472455, AudioItem audioItem) {
        this$0 = audio472455;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio472455.access$5300(this.this$0);
        Audio472455.access$5500(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackGenre = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackArtist = "";
        this.this$0.trackComment = "";
        this.this$0.trackPath = this.val$item.path;
        Audio472455.access$5100(this.this$0);
        this.this$0.trackInfoLoaded = true;
        this.this$0.showDialog(2);
    }

    final Audio472455 this$0;
    final AudioItem val$item;
}
