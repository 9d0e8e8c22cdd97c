/*
 * Loads one saved cache map on the IntentService worker thread and reports the outcome by local
 * broadcast. The FILENAME extra names the file both to read and to register under in
 * AudioCacheService. Every request sends exactly one broadcast, whose action ends in LOADED,
 * FILE_NOT_FOUND or ERROR, and it carries all of the request's extras so the listener can match it
 * to its request.
 */
package com.draderen.kellyclarksonofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a map, registers it with AudioCacheService under the file's name, and
 * answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.draderen.kellyclarksonofflinealbums.extra.FILENAME");
        String answer = "LOADED";
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            answer = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            answer = "ERROR";
        }
        // Registration happens only on success; on either failure nothing is registered but the
        // broadcast still goes out.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.draderen.kellyclarksonofflinealbums.AudioCacheLoader.broadcast." + answer)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
