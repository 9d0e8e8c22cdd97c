/*
 * Saves a cache map that AudioCacheService holds in memory to its file on a worker thread, then
 * reports the outcome by local broadcast. onHandleIntent looks the map up by the FILENAME extra
 * and writes it. It then broadcasts an action ending in SAVED or ERROR that carries the same
 * filename, so a receiver can match the reply to its request. The notification builder is shared
 * with AudioCacheUpdater, so both foreground services show the same entry.
 */
package com.draderen.kellyclarksonofflinealbums;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a cache file's name to that file, and
 * answers SAVED or ERROR with the file's name. It runs as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the saver and the updater run under, on AudioCacheService's channel.
     */
    static Notification notification(Context context) {
        // The channel id is a literal, and it must stay equal to the id the channel is created
        // under.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync).build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs before any intent is handled, so the service is in the foreground for the
        // whole write.
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR stays the answer when no map is registered under the name, in which case nothing
        // is written, or when the write throws.
        String answer = "ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                answer = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The action is the class's broadcast prefix plus the answer, such as ...broadcast.SAVED,
        // so receivers must register for both suffixes and the default category.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.draderen.kellyclarksonofflinealbums.AudioCacheSaver.broadcast." + answer)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.draderen.kellyclarksonofflinealbums.extra.FILENAME", filename));
    }
}
