/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.draderen.kellyclarksonofflinealbums;

import android.widget.Toast;

final class UnableToGetTrackInfoToast implements Runnable {
    final Audio472461 audio;
    
    UnableToGetTrackInfoToast(Audio472461 _audio) {
        audio = _audio;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
