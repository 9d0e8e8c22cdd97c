/*
 * Reports a failed track-info lookup: removes the progress dialog, then shows a long toast saying
 * the track info could not be found.
 */
package com.draderen.kellyclarksonofflinealbums;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {

    
    final Audio472457 audio;

    
    TrackInfoFailedTask(Audio472457 audio) {
        this.audio = audio;
    }

    public final void run() {
        // Dialog 3 shows progress
        audio.removeDialog(3);
        Toast.makeText(audio,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
