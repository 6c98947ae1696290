/*
 * Tests how AspectRatioImageView measures a 2:1 drawable. With no reference view, a 400-wide space
 * gives 400 x 200. When relativeToView names an ancestor, half that ancestor caps the size. When
 * the id names only a sibling, no cap is set. Each case builds the view from attributes through
 * imageIn, which nests it in a frame and measures the ancestor at exactly 400 x 300.
 */
package com.zenmetro.laguindonesiatimur;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A 200 x 100 image in a frame inside a 400 x 300 ancestor, built from the given attributes. */
    private static AspectRatioImageView imageIn(FrameLayout ancestor, AttributeSet attrs) {
        AspectRatioImageView image = new AspectRatioImageView(ancestor.getContext(), attrs);
        // The intrinsic 200 x 100 fixes the 2:1 ratio that every expected size keeps.
        image.setImageDrawable(new ColorDrawable(0xff336699) {
            @Override public int getIntrinsicWidth() { return 200; }
            @Override public int getIntrinsicHeight() { return 100; }
        });
        FrameLayout frame = new FrameLayout(ancestor.getContext());
        frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ancestor.addView(frame);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        // Both specs are EXACTLY, so the frame and the image get a full 400 x 300. A 400-wide
        // image at 2:1 is 200 high, which fits under 300.
        ancestor.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        return image;
    }

    @Test
    public void keepsTheRatioAndIsCappedByTheAncestor() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        FrameLayout ancestor = new FrameLayout(activity);
        // This id is what relativeToView "@android:id/content" resolves to in the capped case. The
        // free case uses a fresh frame with no id and no relativeToView.
        ancestor.setId(android.R.id.content);

        AspectRatioImageView free = imageIn(new FrameLayout(activity), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "3").build());
        assertEquals(400, free.getMeasuredWidth());
        assertEquals(200, free.getMeasuredHeight());

        AspectRatioImageView capped = imageIn(ancestor, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "3")
                .addAttribute(R.attr.relativeToView, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5").build());
        // The cap is half the ancestor: 200 x 150, so the 2:1 image is 200 x 100.
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());
    }

    @Test
    public void aReferenceViewThatIsNoAncestorSetsNoCap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        View sibling = new View(activity);
        // text1 exists in the window but is not among the image's ancestors.
        sibling.setId(android.R.id.text1);
        content.addView(sibling);
        activity.setContentView(content);
        AspectRatioImageView image = imageIn(content, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "3")
                .addAttribute(R.attr.relativeToView, "@android:id/text1")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        // the search runs past the window's root view to the window itself
        assertEquals(400, image.getMeasuredWidth());
        // 400 x 200 matches the uncapped case, so the sibling set no limit.
        assertEquals(200, image.getMeasuredHeight());
    }
}
