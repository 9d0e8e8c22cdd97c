/*
 * Dialog callback bound to one Audio472461 and one AudioItem. Item info is passed to
 * lookUpTrackInfo for that item, and a positive or neutral button press stores the button's tag in
 * audio.selectedTag.
 */
package com.draderen.kellyclarksonofflinealbums;

import android.content.DialogInterface;

final class ItemCallbackImpl implements PromptDialog.ItemCallback {
    final Audio472461 audio;
    final AudioItem audioItem;
    
    ItemCallbackImpl(Audio472461 _audio, AudioItem _audioItem) {
        audio = _audio;
        audioItem = _audioItem;
    }
    @Override
    public final void onItemInfo(ItemInfo itemInfo) {
        Audio472461.lookUpTrackInfo(audio, audioItem, itemInfo);
    }
    @Override
    public final void onButtonClicked(String tag, int btnFlag) {
        // The negative button and any other flag leave selectedTag unchanged.
        switch (btnFlag) {
            case DialogInterface.BUTTON_POSITIVE:
            case DialogInterface.BUTTON_NEUTRAL:
                audio.selectedTag = tag;
                break;
            default:
                break;
        }
    }
}
