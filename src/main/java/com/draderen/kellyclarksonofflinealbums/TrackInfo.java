/*
 * Holds four tag strings for a track and reads them from a local file. read opens the file with
 * MediaMetadataRetriever, extracts artist, album, genre and year, and turns each missing tag into
 * "".
 */
package com.draderen.kellyclarksonofflinealbums;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a downloaded track, read with MediaMetadataRetriever; a missing tag is "".
 */
final class TrackInfo {
    String artist = "";
    String album = "";
    String genre = "";
    String year = "";

    /**
     * Reads the tags of the file at path: null when it has none of them. A file that can't be
     * read throws.
     */
    static TrackInfo read(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The retriever is released on every path, including the early null return and a throw
        // from setDataSource.
        try {
            retriever.setDataSource(path);
            TrackInfo info = new TrackInfo();
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // The result is null only when all four tags are missing; a file with only a genre
            // gives that genre and "" for the other three.
            if (artist == null && album == null && genre == null && year == null) {
                return null;
            }
            info.artist = artist != null ? artist : "";
            info.album = album != null ? album : "";
            info.genre = genre != null ? genre : "";
            info.year = year != null ? year : "";
            return info;
        } finally {
            retriever.release();
        }
    }
}
