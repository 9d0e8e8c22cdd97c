/*
 * Applies one finished download to a cache file, on a worker thread. It prefers the map already
 * registered under the filename, so the in-memory state and the file stay in step. If there is
 * none, it reads the file, and it starts from an empty map when the file does not exist yet. After
 * setting path, flag and status, it writes the whole map back and broadcasts SAVED or ERROR,
 * echoing every extra of the request.
 */
package com.draderen.kellyclarksonofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than AudioCacheService's current one:
 * marks the key downloaded at its path in that file's map (the registered one, else the file's),
 * writes the file, and answers SAVED or ERROR with the request's extras. It runs as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.KEY");
        // The answer starts as SAVED, and only an IOException from reading or writing turns it
        // into ERROR.
        String answer = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file counts as the first download for this cache, not as an error;
                    // any other read failure falls through to ERROR below.
                    map = new AudioCacheMap(null);
                }
            }
            // All three setters must run before write, so the file holds the key as a complete
            // downloaded entry at PATH.
            map.setPath(key, intent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.write(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            answer = "ERROR";
        }
        // putExtras copies the request's extras, so the receiver gets the filename, key and path
        // back without another lookup.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.draderen.kellyclarksonofflinealbums.AudioCacheUpdater.broadcast." + answer)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
