package com.draderen.kellyclarksonofflinealbums;

import android.widget.Toast;

final class Audio472452ToastRunnable implements Runnable
{
	final Audio472452 audio;

	Audio472452ToastRunnable(Audio472452 paramAudio472452)
	{
		this.audio = paramAudio472452;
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
