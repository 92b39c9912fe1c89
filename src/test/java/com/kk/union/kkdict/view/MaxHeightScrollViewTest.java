/*
 * Builds a MaxHeightScrollView from an attribute set giving maxHeight 120px, adds a child that
 * wants 500 pixels and checks that one measure pass caps the view at 120.
 */
package com.kk.union.kkdict.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.AttributeSet;
import android.view.View;

import com.kk.union.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MaxHeightScrollViewTest {

    @Test
    public void layoutMaxHeightCapsATallerChild() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.maxHeight, "120px").build();
        MaxHeightScrollView scrollView = new MaxHeightScrollView(RuntimeEnvironment.getApplication(), attrs);
        View child = new View(RuntimeEnvironment.getApplication());
        // 500 is well above the 120 cap, so the child alone would ask for more height than the
        // view allows.
        child.setMinimumHeight(500);
        scrollView.addView(child);

        // Exact width 300 and unspecified height: the parent sets no height limit, so a result of
        // 120 can only come from maxHeight.
        scrollView.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        assertEquals(120, scrollView.getMeasuredHeight());
    }
}
