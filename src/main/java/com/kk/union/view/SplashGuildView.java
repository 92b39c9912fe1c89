/*
 * Runs the first-launch guide: a ViewPager of three full-screen pictures, a row of dots that marks
 * the current page, and an update area that appears only on the last page. The pager's adapter
 * makes a centre-cropped ImageView for each page from PAGES and removes it when the pager drops
 * it. Each page change goes through showPage, which repaints every dot and shows or hides the
 * update area. The caller reports the update through setFailedPrompt, setFailedReason and
 * setUpdateComplete. The enter button hands off to SplashView.enterMain. Until the first page
 * change, the dots and the update area keep whatever state the inflated layout gives them.
 */
package com.kk.union.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.union.R;

/**
 * The guide of the first launch: three pages to swipe through, a dot for each. The last page
 * shows the enter button, which works once the databases are in place (setUpdateComplete); a
 * failed update shows its prompt and reason there instead.
 */
public class SplashGuildView extends FrameLayout implements View.OnClickListener {

    /**
     * Order is page order, and the length sets both the page count and the last page's index; dots
     * holds exactly three views, so the two must stay the same length for showPage to index dots
     * by page position.
     */
    private static final int[] PAGES = {R.drawable.navigation_1, R.drawable.navigation_2, R.drawable.navigation_3};

    private final ImageView[] dots;
    private final View updateContainer;
    private final View enterButton;
    private final TextView failedPromptText;
    private final TextView failedReasonText;

    public SplashGuildView(Context context) {
        super(context);
        // Attaching to this view, so the findViewById calls below find the inflated children.
        LayoutInflater.from(context).inflate(R.layout.splash_first, this, true);
        dots = new ImageView[]{(ImageView) findViewById(R.id.image_dot1),
                (ImageView) findViewById(R.id.image_dot2), (ImageView) findViewById(R.id.image_dot3)};
        updateContainer = findViewById(R.id.linear_update_container);
        enterButton = findViewById(R.id.button_ok);
        failedPromptText = (TextView) findViewById(R.id.text_update_failed_prompt);
        failedReasonText = (TextView) findViewById(R.id.text_update_failed_reason);
        // The view is its own click listener, and onClick only leaves for the main screen, so the
        // button's enabled state alone decides when entering is possible.
        enterButton.setOnClickListener(this);

        ViewPager pager = (ViewPager) findViewById(R.id.splash_viewpager_id);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return PAGES.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is the ImageView itself, so identity is the whole test.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A new ImageView for every call; the pager only keeps pages near the current one,
                // and destroyItem removes the others from the container.
                ImageView page = new ImageView(container.getContext());
                page.setScaleType(ImageView.ScaleType.CENTER_CROP);
                page.setImageResource(PAGES[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
    }

    /**
     * Selects the dot at position and clears every other one.
     */
    private void showPage(int position) {
        for (int i = 0; i < dots.length; i++) {
            dots[i].setImageResource(i == position ? R.drawable.navigation_dot_selected : R.drawable.navigation_dot);
        }
        // With three pages only position 2 shows the update area; swiping back to 0 or 1 hides it
        // again.
        updateContainer.setVisibility(position == PAGES.length - 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * The text and its visibility are set together, so the prompt appears as soon as a failure is
     * reported, even before the last page is reached.
     */
    public void setFailedPrompt(int resId) {
        failedPromptText.setText(resId);
        failedPromptText.setVisibility(View.VISIBLE);
    }

    public void setFailedReason(int resId) {
        failedReasonText.setText(resId);
        failedReasonText.setVisibility(View.VISIBLE);
    }

    /**
     * Passing failed as true leaves the enter button disabled, so a failed update can't lead into
     * the main screen from here.
     */
    public void setUpdateComplete(boolean failed) {
        enterButton.setEnabled(!failed);
    }

    @Override
    public void onClick(View v) {
        SplashView.enterMain(getContext());
    }
}
