/*
 * Interface through which album screens query the cache by key and request downloads, without
 * depending on the class that implements it. StatusListener reports each key's status changes.
 */
package com.draderen.kellyclarksonofflinealbums;

import android.app.PendingIntent;

/**
 * What an album screen asks of the download cache (AudioCacheService).
 */
public interface CacheController {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    /** Makes the named cache file the one that downloads are recorded in. */
    void changeCache(String filename);

    boolean isInCache(String key);

    String getCachePath(String key);

    /** Downloads key's URL into the cache; when autoplay is set, sends autoplayIntent once it is downloaded. */
    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
