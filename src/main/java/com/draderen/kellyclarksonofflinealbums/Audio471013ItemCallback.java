package com.draderen.kellyclarksonofflinealbums;

import android.content.DialogInterface;

final class Audio471013ItemCallback implements PromptDialog.ItemCallback
{
	final Audio471013 audio;
	final AudioItem item;

	Audio471013ItemCallback(Audio471013 paramAudio471013, AudioItem paramAudioItem)
	{
		this.audio = paramAudio471013;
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
		Audio471013.lookUpTrackInfo(this.audio, this.item, paramItemInfo);
	}
}
