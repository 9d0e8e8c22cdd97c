/*
 * Handles readTrackInfo's failure outcome by closing the progress dialog and showing a long toast
 * saying the track info couldn't be read.
 */
package com.draderen.kellyclarksonofflinealbums;

import android.widget.Toast;

final class Audio472455ToastRunnable
implements Runnable {

    Audio472455ToastRunnable(Audio472455 audio472455) {
        this.activity = audio472455;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio472455 activity;
}
