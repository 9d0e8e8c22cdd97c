package com.draderen.kellyclarksonofflinealbums;

import android.widget.Toast;

final class Audio471013ToastRunnable implements Runnable
{
	final Audio471013 audio;

	Audio471013ToastRunnable(Audio471013 paramAudio471013)
	{
		this.audio = paramAudio471013;
	}

	final void showUnableToGetTrackInfo()
    {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
	
	/**
	 * Closes dialog 3, then shows a long toast saying track info is unavailable.
	 */
	@Override
	public final void run()
	{
		showUnableToGetTrackInfo();
	}
}
