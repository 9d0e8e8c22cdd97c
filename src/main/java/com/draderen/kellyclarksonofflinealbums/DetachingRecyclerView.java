/*
 * RecyclerView that, once it is removed from its window, swaps in a null adapter and recycles its
 * current views, so the list lets go of its adapter when it leaves the screen.
 */
package com.draderen.kellyclarksonofflinealbums;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The true argument makes RecyclerView remove and recycle its existing child views as the
        // adapter is swapped out, after the base class has done its own detach work.
        swapAdapter(null, true);
    }

}
