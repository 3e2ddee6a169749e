/*
 * Sizes an ImageView so its drawable keeps its aspect ratio, filling the matched side or sides up
 * to the space the parent offers. The XML attributes are read once in the constructor into final
 * fields. onMeasure first may shrink the available content area to a fraction of a chosen
 * ancestor's size. It then picks a match mode and hands exact specs to ImageView's own
 * measurement.
 */
package com.cyvinex.skrillexmusichot;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself to keep the aspect ratio of its drawable.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * When set alone, the incoming width spec is kept and the height is derived from it; with
     * matchHeight also set, both sides are derived.
     */
    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int relativeViewId;
    /**
     * Scale the chosen ancestor's size; when both are 1 the ancestor lookup in onMeasure is
     * skipped entirely.
     */
    private final double widthFactor;
    private final double heightFactor;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The TypedArray must be recycled once all values are read, which happens at the end of
        // the constructor.
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        // bit 1 matches the width, bit 2 matches the height
        matchWidth = (a.getInt(R.styleable.AspectRatioImageView_matchSize, 0) & 1) == 1;
        // A matchSize value of 3 sets both bits, so both flags become true.
        matchHeight = (a.getInt(R.styleable.AspectRatioImageView_matchSize, 0) & 2) == 2;
        // read sizes relative to other views
        relativeViewId = a.getResourceId(R.styleable.AspectRatioImageView_relativeViewId, NO_ID);
        widthFactor = a.getFloat(R.styleable.AspectRatioImageView_widthFactor, 1f);
        heightFactor = a.getFloat(R.styleable.AspectRatioImageView_heightFactor, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // paddings
        int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        int paddingVertical = getPaddingTop() + getPaddingBottom();
        // maximum width and height
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;
        // The lookup runs only when an ancestor id is given and at least one factor differs from
        // 1.
        if (relativeViewId != NO_ID && (widthFactor != 1.0 || this.heightFactor != 1.0)) {
            // Walks up the parent chain until it finds the first ancestor with the id or reaches a
            // parent that is not a View, such as the root's ViewRootImpl.
            View parent = getParent() instanceof View ? (View) getParent() : null;
            while (parent != null) {
                if (parent.getId() == relativeViewId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        // calculate new size
                        double maxWidthTemp = 0;
                        // A positive layout width is a fixed pixel size. MATCH_PARENT,
                        // WRAP_CONTENT and 0 fall back to the ancestor's last measured width.
                        // Example: width 600, factor 0.5 and padding 20 give 280.
                        if (layoutParams.width > 0) {
                            maxWidthTemp = widthFactor * layoutParams.width - paddingHorizontal;
                        }
                        else {
                            maxWidthTemp = widthFactor * parent.getMeasuredWidth() - paddingHorizontal;
                        }
                        double maxHeightTemp = 0;
                        if (layoutParams.height > 0) {
                            maxHeightTemp = heightFactor * layoutParams.height - paddingVertical;
                        }
                        else {
                            maxHeightTemp = heightFactor * parent.getMeasuredHeight() - paddingVertical;
                        }
                        // constrain new size
                        if (maxWidthTemp > 0 && maxWidth > maxWidthTemp) {
                            maxWidth = maxWidthTemp;
                        }
                        if (maxHeightTemp > 0 && maxHeight > maxHeightTemp) {
                            maxHeight = maxHeightTemp;
                        }
                    }
                    // Stops at the first matching ancestor even when it has no layout params, so
                    // ancestors further up are never checked.
                    break;
                }
                else {
                    parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
                }
            }
        }
        // Get the image drawable
        Drawable d = getDrawable();
        if (d == null) {
            // If there is no drawable, do not manipulate the view size
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else {
            int width, height;
            if (matchWidth && matchHeight) {
                // Try to match both dimensions
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // If both intrinsic dimensions are valid, we will maximize the size while
                    // maintaining the aspect ratio
                    double ratio = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
                    // Adding .5 before the int cast rounds non-negative values half up.
                    width = (int) (intrinsicWidth * ratio + .5) + paddingHorizontal;
                    height = (int) (intrinsicHeight * ratio + .5) + paddingVertical;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
                else {
                    // We can't use the intrinsic dimensions
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (matchWidth) {
                // Try to match width
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // The height follows from the bound width. Example: maxWidth 300 with
                    // intrinsic 200x100 gives 150 plus padding. The original width spec is passed
                    // on unchanged, even if the ancestor lookup lowered maxWidth.
                    height = (int) (.5 + maxWidth * d.getIntrinsicHeight() / intrinsicWidth) + paddingVertical;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (matchHeight) {
                // Try to match height
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // This mirrors the width case: the width follows from maxHeight and the height
                    // spec is passed on unchanged.
                    width = (int) (.5 + maxHeight * d.getIntrinsicWidth() / intrinsicHeight) + paddingHorizontal;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
