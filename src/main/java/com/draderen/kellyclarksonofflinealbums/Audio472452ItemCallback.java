package com.draderen.kellyclarksonofflinealbums;

import android.content.DialogInterface;

final class Audio472452ItemCallback implements PromptDialog.ItemCallback
{
	final Audio472452 audio;
	final AudioItem item;

	Audio472452ItemCallback(Audio472452 paramAudio472452, AudioItem paramAudioItem)
	{
		this.audio = paramAudio472452;
		this.item = paramAudioItem;
	}

	@Override
	public final void onButtonClicked(String text, int which)
	{
		// Only the neutral and positive buttons store the text on the activity; any other is ignored.
		if ((which == DialogInterface.BUTTON_NEUTRAL) || (which == DialogInterface.BUTTON_POSITIVE)) {
			this.audio.promptText = text;
		}
	}

	@Override
	public final void onItemInfo(ItemInfo paramItemInfo)
	{
		Audio472452.lookUpTrackInfo(this.audio, this.item, paramItemInfo);
	}
}
