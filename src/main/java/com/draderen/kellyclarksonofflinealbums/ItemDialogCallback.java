/*
 * Handles a prompt dialog for one AudioItem. Item info starts a track-info lookup for that item
 * through Audio472457, and a positive or neutral button stores the chosen action in promptText,
 * while other buttons leave it unchanged.
 */
package com.draderen.kellyclarksonofflinealbums;

import android.content.DialogInterface;

final class ItemDialogCallback implements PromptDialog.ItemCallback {

    
    final Audio472457 audio;
    final AudioItem item;

    
    ItemDialogCallback(Audio472457 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    
    public final void onItemInfo(ItemInfo info) {
        Audio472457.lookUpTrackInfo(audio, item, info);
    }

    
    public final void onButtonClicked(String action, int resultCode) {
        if (resultCode == DialogInterface.BUTTON_POSITIVE
                || resultCode == DialogInterface.BUTTON_NEUTRAL) {
            audio.promptText = action;
        }
    }
}
