/*
 * Callback for the result of a track tag lookup.
 */
package com.draderen.kellyclarksonofflinealbums;

/**
 * Gets a track's tags, or null when its file has none, on the UI thread.
 */
interface MetadataListener {
    void onTrackInfo(TrackInfo info);
}
