/*
 * Sizes an ImageView so its drawable keeps its own width-to-height proportion. The constructor
 * reads a bit mask that says which side is derived from the other, plus an optional ancestor id
 * and two scale factors. onMeasure first shrinks the available content box to the scaled size of
 * that ancestor. It then turns the drawable's intrinsic ratio into EXACTLY measure specs and
 * passes them to ImageView.onMeasure. Without a drawable, or when the needed intrinsic size is not
 * positive, the incoming specs are passed through unchanged.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Aspect ratio Image View.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // Attributes are read by index within the styleable; recycle must come after every value
        // has been copied into the final fields.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Index 0 is a bit mask: bit 1 derives the height from the width and bit 2 derives the
        // width from the height. A value of 3 sets both, which instead fits the drawable inside
        // both sides.
        useWidthRatio = (a.getInt(0, 0) & 1) == 1;
        useHeightRatio = (a.getInt(0, 0) & 2) == 2;
        parentViewId = a.getResourceId(2, View.NO_ID);
        // Both factors default to 1, and when both stay 1 the ancestor limit below is skipped even
        // if an id is set.
        widthRatio = a.getFloat(3, 1);
        heightRatio = a.getFloat(1, 1);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);

        int padding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        // Content size excludes padding, which is added back after scaling, so the drawable rather
        // than the padded box keeps the ratio.
        double newWidth = MeasureSpec.getSize(widthMeasureSpec) - padding;
        double newHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        if (parentViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            // Limit the available size by the scaled size of the ancestor with the configured id.

            View parentView = (View)getParent();
            // Walks up the hierarchy and stops at the first ancestor with the id, even if that
            // ancestor has no layout params; if none matches, the loop ends above the root and no
            // limit applies.
            while (parentView != null) {
                if (parentView.getId() == parentViewId) {
                    ViewGroup.LayoutParams p = parentView.getLayoutParams();
                    if (p != null) {
                        // A positive layout width or height is used as it stands; otherwise the
                        // ancestor's last measured size is used. Example: an ancestor 400 wide, a
                        // widthRatio of 0.5 and horizontal padding of 20 give a cap of 180.
                        double parentWidth = ((p.width > 0 ? p.width : parentView.getMeasuredWidth()) * widthRatio) - padding;
                        double parentHeight = ((p.height > 0 ? p.height : parentView.getMeasuredHeight()) * heightRatio) - vPadding;

                        // A cap of zero or less is ignored, and a cap only ever lowers the size,
                        // never raises it.
                        if (parentWidth > 0 && newWidth > parentWidth) {
                            newWidth = parentWidth;
                        }
                        if (parentHeight > 0 && newHeight > parentHeight) {
                            newHeight = parentHeight;
                        }
                    }
                    break;
                }

                parentView = (View)parentView.getParent();
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (useWidthRatio && useHeightRatio) {
                double dIntrinsicWidth = d.getIntrinsicWidth();
                double dIntrinsicHeight = d.getIntrinsicHeight();
                if (dIntrinsicWidth > 0 && dIntrinsicHeight > 0) {
                    // The smaller scale wins so the drawable fits inside both limits. Example:
                    // 300x600 available and a 100x50 drawable give scales 3 and 12; 3 is used, so
                    // the view becomes 300x150 plus padding.
                    double scaleMin = Math.min(Math.abs(newWidth / dIntrinsicWidth), Math.abs(newHeight / dIntrinsicHeight));
                    // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
                    int width = (int)(dIntrinsicWidth * scaleMin + 0.5) + padding;
                    int height = (int)(dIntrinsicHeight * scaleMin + 0.5) + vPadding;
                    widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
                    heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useWidthRatio) {
                double dIntrinsicWidth = d.getIntrinsicWidth();
                if (dIntrinsicWidth > 0) {
                    // Only the height spec is replaced; the width spec passes through. Example:
                    // 300 of content width and a 100x50 drawable give (int)(0.5 + 150) = 150, plus
                    // vertical padding.
                    int height = (int)(0.5 + newWidth * (double)d.getIntrinsicHeight() / dIntrinsicWidth) + vPadding;
                    heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useHeightRatio) {
                double dIntrinsicHeight = d.getIntrinsicHeight();
                if (dIntrinsicHeight > 0) {
                    // Mirror of the width case: the width follows from the available height and
                    // the drawable's proportions, and the height spec is kept.
                    int width = (int)(0.5 + newHeight * (double)d.getIntrinsicWidth() / dIntrinsicHeight) + padding;
                    widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
