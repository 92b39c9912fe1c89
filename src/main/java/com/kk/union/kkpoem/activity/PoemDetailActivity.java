/*
 * Shows one poem, identified by the "_id" intent extra, as five swipeable tabs. Each tab is a
 * PoemDetailFragment built for the same id with a different read-type key. The adapter maps tab
 * position to readTypeKeys and tabTitles by index, so both arrays must stay the same length and in
 * the same order. When a fragment reports that the poem has loaded, the activity pushes the author
 * and title into every tab. All fragments share one request tag, and onDestroy cancels requests
 * carrying that tag in the existing Volley queue. Tab selections and resumes are recorded as
 * events.
 */
package com.kk.union.kkpoem.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.kk.opensource.view.ViewPagerIndicator;
import com.kk.union.R;
import com.kk.union.activity.BaseFragmentActivity;
import com.kk.union.log.ErrorReporter;
import com.kk.union.net.queue.VolleyQueues;

/**
 * 诗歌详情页
 */
public class PoemDetailActivity extends BaseFragmentActivity implements View.OnClickListener, PoemDetailFragment.DetailFgmListener {

    /**
     * Keys passed to each fragment to choose which part of the poem it shows; their order in
     * readTypeKeys decides the tab order.
     */
    public static final String READ_TYPE_WEN = "read_type_wen";	//正文
    public static final String READ_TYPE_ZHU = "read_type_zhu";	//注解
    public static final String READ_TYPE_YI	 = "read_type_yi";	//译文
    public static final String READ_TYPE_SHANG = "read_type_shang";// 赏析
    public static final String READ_TYPE_ZUO = "read_type_zuo";	//作者

    private ViewPager viewPager;

    private String poemTitle;
    private String poemAuthor;
    private String poemSource;
    private int poemId;

    /**
     * Index i here pairs with tabTitles[i] and with the event names in onPageSelected, so all
     * three must stay in step.
     */
    private String[] readTypeKeys = new String[]{READ_TYPE_WEN, READ_TYPE_ZHU, READ_TYPE_YI,
            READ_TYPE_SHANG, READ_TYPE_ZUO};

    private String[] tabTitles = new String[]{"正文", "注释", "译文", "赏析", "作者"};

    private ViewPagerIndicator viewPagerIndicator;

    private ImageButton backButton;

    /**
     * Shared by every fragment so that onDestroy can cancel all their requests with a single
     * cancelAll call.
     */
    private Object requestTag = new Object();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra yields 0, and any non-positive id closes the screen before a layout is
        // set, so initViews never runs.
        poemId = getIntent().getIntExtra("_id", 0);
        if (poemId <= 0) {
            finish();
            return;
        }

        setContentView(R.layout.poem_activity_detail);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initViews();
    }


    private void initViews() {
        ((TextView)findViewById(R.id.title_text)).setText(R.string.poem_detail);
        backButton = (ImageButton)findViewById(R.id.image_back);
        backButton.setOnClickListener(this);
        viewPagerIndicator = (ViewPagerIndicator) findViewById(R.id.viewpager_indicator);
        viewPagerIndicator.setIndicatorColorResource(R.color.union_main_green);
        viewPagerIndicator.setTextColorResources(R.color.text_gray_333333, R.color.union_main_green);
        viewPagerIndicator.setTextSize(15);
        viewPager = (ViewPager) findViewById(R.id.poem_detail_viewpager);
        // With five pages, a limit of 4 keeps every page retained whichever tab is selected,
        // because no page is ever more than four positions away.
        viewPager.setOffscreenPageLimit(4);
        PoemPagerAdapter adapter = new PoemPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        // The indicator is attached after setAdapter, and page-change events are registered on the
        // indicator rather than directly on the ViewPager.
        viewPagerIndicator.setViewPager(viewPager);
        viewPagerIndicator.setOnPageChangeListener(pageChangeListener);
    }

    private class PoemPagerAdapter extends FragmentPagerAdapter {

        public PoemPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment exists yet for a position;
            // positions 0 to 4 pick the read-type key.
            PoemDetailFragment f = PoemDetailFragment.newInstance(poemId, readTypeKeys[position]);
            f.setTag(requestTag);
            return f;
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Positions follow the order of readTypeKeys; for example, selecting the third tab (2)
            // records the yiwen event.
            if (position == 0) {
                ErrorReporter.recordEvent(PoemDetailActivity.this,"poem_detail_yuanwen_click");
            } else if (position == 1) {
                ErrorReporter.recordEvent(PoemDetailActivity.this,"poem_detail_zhujie_click");
            } else if (position == 2) {
                ErrorReporter.recordEvent(PoemDetailActivity.this,"poem_detail_yiwen_click");
            } else if (position == 3) {
                ErrorReporter.recordEvent(PoemDetailActivity.this,"poem_detail_shangxi_click");
            } else if (position == 4) {
                ErrorReporter.recordEvent(PoemDetailActivity.this,"poem_detail_zuozhe_click");
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        ErrorReporter.recordEvent(this,"poem_detail_resume");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
        }
    }


    @Override
    public void onPoemLoaded(String title, String author, String dynasty, String source) {
        // Empty values leave the previously stored title, author or source in place, so a later
        // partial callback can't clear earlier data.
        if (!TextUtils.isEmpty(title)) {
            poemTitle = title;
        }
        if (!TextUtils.isEmpty(author)) {
            poemAuthor = author;
        }
        if (!TextUtils.isEmpty(source)) {
            poemSource =source;
        }
        // instantiateItem returns the existing fragment for each position, or creates one through
        // getItem, so every tab is updated.
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) viewPager.getAdapter();
        final int size = adapter.getCount();
        for (int i = 0; i< size; i++) {
            PoemDetailFragment fragment = (PoemDetailFragment)adapter.instantiateItem(viewPager, i);
            if (fragment == null) {
                continue;
            }
            fragment.setZuoPoemId(poemAuthor);
            // Passes the title argument as received, while the author comes from the stored field.
            fragment.setPoemName(title);
        }
    }

    @Override
    public void setPoemFlag(boolean b) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null queue means there are no requests to cancel.
        final RequestQueue queue = VolleyQueues.getExistingQueue();
        if(queue!=null){
            queue.cancelAll(requestTag);
        }

    }
}
