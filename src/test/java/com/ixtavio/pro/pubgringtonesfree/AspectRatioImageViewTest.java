/*
 * Measures AspectRatioImageView under chosen attributes and checks the size it picks. A 200x100
 * drawable gives every case a 2:1 ratio.
 */
package com.ixtavio.pro.pubgringtonesfree;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * The activity is built but never created; it serves only as the view's context.
     */
    private AspectRatioImageView view(AttributeSet attrs) {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        // The drawable's intrinsic 200x100 is the only image size the view sees, so every height
        // follows from width / 2.
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void widthDrivesHeightByTheDrawablesRatio() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustAspectRatio, "width").build());
        // Width is fixed at 300 and height may reach 1000, so the view takes 300 and derives 300 *
        // 100 / 200 = 150.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void bothRatiosFitInsideTheScaledAncestor() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustAspectRatio, "width|height")
                .addAttribute(R.attr.parentViewId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        // The parent is never measured, so its 400x400 reaches the view only through its layout
        // params; its id is the one parentViewId names.
        FrameLayout parent = new FrameLayout(view.getContext());
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        parent.addView(view);
        // Both limits of 300 lie above the 200x100 result, so the ancestor cap, not the spec, sets
        // the size.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        // The ancestor caps the width at 400 * 0.5 = 200; the 200x100 drawable keeps its ratio.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
