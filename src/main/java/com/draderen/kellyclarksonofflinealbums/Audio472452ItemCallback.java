package com.draderen.kellyclarksonofflinealbums;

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
		Audio472452.access$3300(this.audio, this.item, paramItemInfo);
	}
}
