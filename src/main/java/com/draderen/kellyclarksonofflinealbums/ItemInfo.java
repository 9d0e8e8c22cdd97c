/*
 * Carries one path, unchanged, that PromptDialog hands back to the screen's callback.
 */
package com.draderen.kellyclarksonofflinealbums;

/**
 * What a track's prompt hands on: the local file to read its tags from, the track's downloaded
 * file, or null when it has none.
 */
final class ItemInfo {
    final String path;

    ItemInfo(String path) {
        this.path = path;
    }
}
