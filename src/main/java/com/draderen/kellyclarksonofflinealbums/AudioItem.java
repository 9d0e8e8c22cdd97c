/*
 * Holds one track's title, URL, description and type, all final; AudioService reads the path for
 * playback and Playlist stores all four in its file format.
 */
package com.draderen.kellyclarksonofflinealbums;

/**
 * One track of a playlist; its path is the track's URL.
 */
final class AudioItem {
    final String title;
    final String path;
    final String description;
    final String type;

    AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
