package com.draderen.kellyclarksonofflinealbums;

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
	public final void onButtonClicked(String paramString, int paramInt)
	{
		// Only codes -3 and -1 store the message on the activity; any other error code is dropped.
		if ((paramInt == -3) || (paramInt == -1)) {
			this.audio.errorMessage = paramString;
		}
	}

	@Override
	public final void onItemInfo(ItemInfo paramItemInfo)
	{
		Audio471013.access$3300(this.audio, this.item, paramItemInfo);
	}
}
