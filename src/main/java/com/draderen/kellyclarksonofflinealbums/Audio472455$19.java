package com.draderen.kellyclarksonofflinealbums;

import android.widget.Toast;

final class Audio472455$19
implements Runnable {

    Audio472455$19(Audio472455 audio472455) {
        this$0 = audio472455;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio472455 this$0;
}
