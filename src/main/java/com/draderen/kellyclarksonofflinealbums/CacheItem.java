/*
 * Per-key record that a cache map keeps and changes in place. A new item starts READY, not
 * downloaded, at zero progress.
 */
package com.draderen.kellyclarksonofflinealbums;

/**
 * One entry of the download cache: its status, whether its file is downloaded, its progress and
 * the file's path ("" when it has none).
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    CacheStatus status = CacheStatus.READY;
    boolean downloaded;
    int progress;
    String path = "";

    /**
     * Same as the constructor: a fresh item in its default state.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
