/*
 * Ends a failed track info lookup by closing dialog 3 and showing a long toast with the
 * unable-to-get-track-info message.
 */
package com.draderen.kellyclarksonofflinealbums;

import android.widget.Toast;

final class Audio472459UnableToGetTrackInfoRunnable implements Runnable {
	final Audio472459 activity;

	Audio472459UnableToGetTrackInfoRunnable(Audio472459 audio472459) {
		activity = audio472459;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
