/*
 * Builds AspectRatioImageView from attribute sets like those in the layout, and measures it
 * against a ShapeDrawable with a given intrinsic size. The result is compared as "WxH". The cases
 * cover matching the width, the height or both to the drawable's ratio, plus a widthRatio cap
 * taken from an ancestor found by relativeParentId. A view whose ancestor is missing is measured
 * inside the activity's window.
 */
package com.draderen.kellyclarksonofflinealbums;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

/**
 * The album cover's measuring, with the attributes as the layout sets them.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void theCoverKeepsItsDrawablesRatioWithinItsLimitsAndItsAncestorsCap() {
        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        int atMost200 = MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST);
        int atMost1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        // A 600x300 drawable is 2:1, so the exact 300 width gives a height of 150, inside the 200
        // limit.
        assertEquals("300x150", measure(cover("width|height"), 600, 300, exactly300, atMost200));
        // Only the width is matched: 300 wide with a 3:2 drawable gives 200 high.
        assertEquals("300x200", measure(cover("width"), 600, 400, exactly300, atMost1000));
        // Only the height is matched: an exact 200 height with the 600x400 drawable gives 300
        // wide.
        assertEquals("300x200", measure(cover("height"), 600, 400, atMost1000, MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY)));

        // half of a 400-wide ancestor, less 10+10 padding, caps the width at 180
        AspectRatioImageView capped = cover("width|height", "widthRatio", "0.5", "relativeParentId", "@id/album");
        FrameLayout album = new FrameLayout(activity);
        album.setId(R.id.album);
        album.addView(capped);
        album.setLayoutParams(new FrameLayout.LayoutParams(400, 300));
        capped.setPadding(10, 0, 10, 0);
        // The cap of 180 sets the content width, so the 2:1 drawable gives 90 high, and the 10+10
        // horizontal padding brings the measured width back to 200.
        assertEquals("200x90", measure(capped, 600, 300, atMost1000, atMost1000));

        // no ancestor has the id: the search ends past the window's top view, with no cap
        AspectRatioImageView uncapped = cover("width|height", "widthRatio", "0.5", "relativeParentId", "@id/tracks");
        // Set as the content view, so the view has a window's tree to climb while it looks for the
        // id.
        activity.setContentView(uncapped);
        // With no cap, the width takes the whole 1000 limit and the 2:1 drawable gives 500 high.
        assertEquals("1000x500", measure(uncapped, 600, 300, atMost1000, atMost1000));
    }

    /**
     * Adds matchSize, then name/value pairs, looking each name up as an attr of the app's package;
     * attributes must hold an even number of entries.
     */
    private AspectRatioImageView cover(String matchSize, String... attributes) {
        AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.matchSize, matchSize);
        for (int i = 0; i < attributes.length; i += 2) {
            builder.addAttribute(activity.getResources().getIdentifier(attributes[i], "attr", activity.getPackageName()), attributes[i + 1]);
        }
        return new AspectRatioImageView(activity, builder.build());
    }

    /**
     * A new drawable on each call makes the intrinsic size exactly the one given, whatever an
     * earlier measure set.
     */
    private static String measure(AspectRatioImageView view, int drawableWidth, int drawableHeight, int widthSpec, int heightSpec) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }
}
