/*
 * Abstract two-tab pager fragment built on PictureCatalogFragment, with titles taken from the
 * English and Chinese subject strings. Subclasses provide the page fragments and the loading logic
 * through the abstract hooks. The fragment listens for page changes and forwards each selected
 * position below TAB_COUNT to loadPage. SubjectPagerAdapter serves TAB_COUNT pages. It returns a
 * fragment from its cache when one exists for the position, and otherwise asks createPageFragment.
 */
package com.kk.union.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.kk.opensource.view.ViewPagerIndicator;
import com.kk.union.R;
import com.kk.union.kkyingyuk.view.ControllViewPager;
import com.kk.union.net.request.PictureListRequest;
import com.kk.union.util.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public abstract class SubjectPagerFragment extends PictureCatalogFragment implements ViewPager.OnPageChangeListener {
    /**
     * Bounds both the adapter's page count and the positions that onPageSelected forwards.
     */
    protected static final int TAB_COUNT = 2;

    protected Context mContext;
    protected ControllViewPager viewPager;
    protected ViewPagerIndicator indicator;
    protected ArrayList<View> pageViews;
    protected HashMap<Integer, ArrayList<PictureListRequest.PictureData.PictureInfo>> pictureCache;

    protected int currentTab;
    protected int previousTab;

    protected static final int TAB_ENGLISH = 0;
    protected static final int TAB_CHINESE = 1;
    protected int subjectId; //0:英语，1：小语

    /**
     * A missing extra gives subject 0; a null intent is reported and leaves subjectId unchanged.
     */
    public void readIntent(Intent data) {
        if (data == null) {
            Logger2.reportUnexpected();
        } else {
            subjectId = data.getIntExtra("param_subject", 0);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // mContext is set first and initViews runs next, both before super.onCreate.
        mContext = getActivity();
        initViews();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Positions at or beyond TAB_COUNT are ignored.
        if (position < TAB_COUNT) {
            loadPage(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public abstract void initViews();
    public abstract void loadPage(int position);
    public abstract void initData();
    public abstract void onPageLoaded(int position);
    public abstract void initListeners();
    public abstract void onPageUnloaded(int position);
    public abstract Fragment createPageFragment(int position);

    protected class SubjectPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by page position, in insertion order; this class only reads it.
         */
        LinkedHashMap<Integer, Fragment> fragmentCache;

        public SubjectPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            fragmentCache = new LinkedHashMap<>();
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // A cached fragment is returned as is, and createPageFragment is not called again.
            if (fragmentCache.containsKey(position)) {
                fragment = fragmentCache.get(position);
            } else {
                switch (position) {
                    case TAB_ENGLISH:
                        fragment = createPageFragment(TAB_ENGLISH);
                        break;
                    case TAB_CHINESE:
                        fragment = createPageFragment(TAB_CHINESE);
                        break;
                    // An unknown position is reported, and a blank Fragment keeps the pager
                    // working.
                    default:
                        Logger2.reportUnexpected();
                        fragment = new Fragment();
                        break;
                }
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            // Fills mContext on demand when titles are asked for before onCreate has set it.
            if (mContext == null) {
                mContext = getActivity();
            }
            Resources resources = mContext.getResources();
            switch (position) {
                case TAB_ENGLISH:
                    title = resources.getString(R.string.subject_english);
                    break;
                case TAB_CHINESE:
                    title = resources.getString(R.string.subject_chinese);
                    break;
                // An unknown position is reported and gets an empty title.
                default:
                    Logger2.reportUnexpected();
                    title = "";
                    break;
            }
            return title;
        }
    }
}
