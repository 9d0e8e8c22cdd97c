/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads the
 * matchSize flags, an optional ancestor id and two scale ratios from XML attributes into final
 * fields. onMeasure then takes the space the parent offers minus padding, and may shrink it to a
 * scaled size of the named ancestor. It then replaces one or both measure specs with EXACTLY specs
 * derived from the drawable. With no drawable, no flags, or a drawable without an intrinsic size,
 * it measures like a plain ImageView.
 */
package com.draderen.kellyclarksonofflinealbums;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {


    private final boolean matchWidth;
    private final boolean matchHeight;

    /**
     * Id of the ancestor whose size caps the image; it is compared with getId() of each parent
     * while walking up.
     */
    private final int relativeParentId;

    /**
     * Scale applied to that ancestor's width (heightRatio does the same for its height) before
     * capping; if both stay at 1, the cap is skipped even when an id is set.
     */
    private final double widthRatio;
    private final double heightRatio;


    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The TypedArray must be recycled once read, which the last constructor line does.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // matchSize is a bit flag: bit 1 matches width, bit 2 matches height, and both (3) fit
        // the drawable inside both limits.
        matchWidth = ( a.getInt(R.styleable.AspectRatioImageView_matchSize, 0x0 ) & 1 ) == 1;
        matchHeight = ( a.getInt(R.styleable.AspectRatioImageView_matchSize, 0x0 ) & 2 ) == 2;
        // NO_ID means no ancestor cap and skips the ancestor search below.
        relativeParentId = a.getResourceId(R.styleable.AspectRatioImageView_relativeParentId, View.NO_ID );
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);


        int paddingSize = this.getPaddingLeft() + this.getPaddingRight();
        // Room for the drawable is the spec size minus horizontal padding, e.g. 500 with 20+20
        // padding gives 460.
        double maximumWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingSize;
        paddingSize = this.getPaddingTop() + this.getPaddingBottom();
        double maximumHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingSize;

        if ( relativeParentId != View.NO_ID && ( widthRatio != 1.0 || heightRatio != 1.0 ) ) {
            View parentView = (View)this.getParent();
            while ( parentView != null ) {
                if ( parentView.getId() == relativeParentId ) {
                    final ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
                    if ( layoutParams != null ) {

                        // An explicit pixel size in the ancestor's layout params wins;
                        // MATCH_PARENT, WRAP_CONTENT or 0 fall back to its width from its last
                        // measure pass. E.g. width 1000, widthRatio 0.5 and padding 10+10 give
                        // 480.
                        final double parentWidth = ( layoutParams.width > 0 ? layoutParams.width : parentView.getMeasuredWidth() ) * widthRatio - this.getPaddingLeft() - this.getPaddingRight();
                        final double parentHeight = ( layoutParams.height > 0 ? layoutParams.height : parentView.getMeasuredHeight() ) * heightRatio - this.getPaddingTop() - this.getPaddingBottom();

                        // The cap can only shrink the available room, and a nonpositive result is
                        // ignored.
                        if ( parentWidth > 0 && maximumWidth > parentWidth )
                            maximumWidth = parentWidth;

                        if ( parentHeight > 0 && maximumHeight > parentHeight )
                            maximumHeight = parentHeight;
                    }
                    // The walk stops at the first ancestor with the id, even when that ancestor
                    // has no layout params.
                    break;
                }
                // Past the window's top view the parent is no view, and the search ends.
                parentView = parentView.getParent() instanceof View ? (View)parentView.getParent() : null;
            }
        }

        final Drawable drawable = this.getDrawable();
        if ( drawable != null ) {
            if ( matchWidth && matchHeight ) {

                final double drawableWidth = drawable.getIntrinsicWidth();
                final double drawableHeight = drawable.getIntrinsicHeight();


                // Both dimensions: e.g. room 400x300 and drawable 200x100 give scales 2 and 3. The
                // smaller, 2, wins, so the view is 400x200 plus padding and the drawable fits
                // inside both limits.
                if ( drawableWidth > 0 && drawableHeight > 0 ) {
                    // we have to get the minimum ratio of width and height to get the
                    // ratio to multiply the drawable's dimensions
                    final double ratio = Math.min(
                            Math.abs(maximumWidth / drawableWidth),
                            Math.abs(maximumHeight / drawableHeight)
                    );

                    // we need to add the padding back to get the full dimensions of the ImageView
                    final int width = (int)((drawableWidth * ratio) + 0.5) + this.getPaddingLeft() + this.getPaddingRight();
                    final int height = (int)((drawableHeight * ratio) + 0.5) + this.getPaddingTop() + this.getPaddingBottom();

                    // Both specs become EXACTLY so the base ImageView measurement keeps these
                    // sizes.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if ( matchWidth ) {

                // keep the drawable's ratio
                final double drawableWidth = drawable.getIntrinsicWidth();
                // Drawables without an intrinsic size report a nonpositive width, so those fall
                // back to the given specs.
                if ( drawableWidth > 0 ) {
                    final double drawableHeight = drawable.getIntrinsicHeight();
                    // Height follows the width: e.g. room 300 wide and drawable 200x100 give
                    // 300*100/200 = 150. The 0.5 rounds to the nearest pixel, then vertical
                    // padding is added.
                    final int height = (int)((maximumWidth * drawableHeight / drawableWidth) + 0.5) + this.getPaddingTop() + this.getPaddingBottom();

                    // The width spec is passed on unchanged; only the height is forced.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if ( matchHeight ) {

                // keep the drawable's ratio
                final double drawableHeight = drawable.getIntrinsicHeight();
                if ( drawableHeight > 0 ) {
                    final double drawableWidth = drawable.getIntrinsicWidth();
                    // Mirror of the width case: room 300 high and drawable 200x100 give 600 plus
                    // horizontal padding.
                    final int width = (int)((maximumHeight * drawableWidth / drawableHeight) + 0.5) + this.getPaddingLeft() + this.getPaddingRight();

                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            // Return so the fallback call below does not measure a second time.
            return;
        }

        //   done the measurements
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
