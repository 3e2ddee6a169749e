/*
 * Checks with Robolectric how AspectRatioImageView sizes a 600 x 400 image. matchSize picks which
 * side follows the measure spec, while the other side follows the image's aspect. widthFactor and
 * heightFactor, applied to the ancestor named by relativeViewId, cap both sides. Each view is
 * built from an attribute set whose names are resolved as attrs of the app's package.
 */
package com.cyvinex.skrillexmusichot;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A view read from XML attributes (name, value, ...), showing a 600 x 400 image. */
    private AspectRatioImageView view(String... attributes) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        // Attributes come as name and value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < attributes.length; i += 2) {
            builder.addAttribute(context.getResources().getIdentifier(attributes[i], "attr", context.getPackageName()), attributes[i + 1]);
        }
        AspectRatioImageView view = new AspectRatioImageView(context, builder.build());
        view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void matchesTheImagesAspect() {
        AspectRatioImageView width = view("matchSize", "width");
        // With the width fixed at 300, the height follows the image: 300 x 400 / 600 = 200.
        width.measure(exactly(300), atMost(1000));
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(200, width.getMeasuredHeight());

        AspectRatioImageView height = view("matchSize", "height");
        // With the height fixed at 200, the width is 200 x 600 / 400 = 300.
        height.measure(atMost(1000), exactly(200));
        assertEquals(300, height.getMeasuredWidth());
        assertEquals(200, height.getMeasuredHeight());

        AspectRatioImageView both = view("matchSize", "width|height");
        // When both sides are matched in a 300 x 300 box, full width with height 200 fits, so the
        // image's 3:2 shape is kept instead of filling the square.
        both.measure(exactly(300), exactly(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());
    }

    @Test
    public void factorsOfARelativeAncestorBoundTheSize() {
        AspectRatioImageView view = view("matchSize", "width|height", "relativeViewId", "@id/list",
                "widthFactor", "0.5", "heightFactor", "0.5");
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.list);
        // The factors scale these layout-param sizes, 400 x 300, not the measure specs.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        LinearLayout parent = new LinearLayout(context);
        ancestor.addView(parent);
        parent.addView(view);

        view.measure(exactly(300), atMost(1000));

        // bounded by 0.5 x 400 by 0.5 x 300: 200 x 150, of which the image's aspect takes 200 x 133
        assertEquals(200, view.getMeasuredWidth());
        // 200 x 400 / 600 = 133.33, truncated to 133.
        assertEquals(133, view.getMeasuredHeight());

        // no ancestor up to the window's root has the id: the specs alone bound the size
        AspectRatioImageView unbound = view("matchSize", "width|height", "relativeViewId", "@id/list",
                "widthFactor", "0.5");
        // setContentView attaches the view under an activity's window, so the search for the id
        // runs up to the root and finds nothing.
        Robolectric.setupActivity(Activity.class).setContentView(unbound);
        unbound.measure(exactly(300), atMost(1000));
        assertEquals(300, unbound.getMeasuredWidth());
        assertEquals(200, unbound.getMeasuredHeight());
    }
}
