/*
 * Hosts a two-page picture pager whose pages are built lazily by createPageFragment and cached in
 * two fields, so later requests for page 0 or 1 return the same instance. The adapter is created
 * in initViews from the child fragment manager and is attached in onCreateView only if it already
 * exists; the tab indicator is wired to the pager at that same point. loadPage records the chosen
 * position in previousTab, and onResume moves the pager back to it. initListeners asks whichever
 * page fragments exist to load pictures for currentTab.
 */
package com.kk.union.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kk.opensource.view.ViewPagerIndicator;
import com.kk.union.R;
import com.kk.union.kkyingyuk.view.ControllViewPager;

public class PictureMineFragment extends SubjectPagerFragment {
    private PictureListFragment gridFragment;
    private PictureListFragment listFragment;
    private FragmentManager childFragmentManager;
    private SubjectPagerAdapter pagerAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_picture_all, null);
        viewPager = (ControllViewPager) view.findViewById(R.id.picture_all_pager);
        indicator = (ViewPagerIndicator) view.findViewById(R.id.picture_all_tab);
        indicator.setIndicatorColorResource(R.color.union_main_green);
        indicator.setTextColorResources(R.color.text_gray_333333, R.color.union_main_green);
        indicator.setTextSize(15);
        // If initViews has not yet created the adapter, the pager and indicator stay unbound and
        // no pages appear.
        if (viewPager != null && pagerAdapter != null) {
            viewPager.setAdapter(pagerAdapter);
            indicator.setViewPager(viewPager);
            indicator.setOnPageChangeListener(this);
        }
        return view;
    }

    @Override
    public void onResume() {
        if (viewPager != null) {
            // Restores the tab recorded by loadPage before the base class resumes, so returning to
            // this screen shows the last selected page.
            viewPager.setCurrentItem(previousTab);
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void initViews() {
        // Both objects are created once and then reused, so repeated initViews calls keep the same
        // child manager and adapter.
        if (childFragmentManager == null) {
            childFragmentManager = getChildFragmentManager();
        }
        if (pagerAdapter == null) {
            pagerAdapter = new SubjectPagerAdapter(childFragmentManager);
        }
    }

    @Override
    public void loadPage(int position) {
        previousTab = position;
    }

    @Override
    public void onPageLoaded(int position) {

    }

    @Override
    public void onPageUnloaded(int position) {

    }


    @Override
    public void initData() {

    }

    @Override
    public Fragment createPageFragment(int position) {
        Fragment fragment;
        // Positions 0 and 1 get the same setup, data source 2 with toggling enabled; any other
        // position gets a fresh empty Fragment on each call, which is never cached.
        if (position == 0) {
            if (gridFragment == null) {
                gridFragment = new YykPictureFragment();
                gridFragment.setDataSource(2);
                gridFragment.setCanToggle(true);
                fragment = gridFragment;
            } else {
                fragment = gridFragment;
            }
        } else if (position == 1) {
            if (listFragment == null) {
                listFragment = new YuwenPictureFragment();
                listFragment.setDataSource(2);
                listFragment.setCanToggle(true);
                fragment = listFragment;
            } else {
                fragment = listFragment;
            }
        } else {
            fragment = new Fragment();
        }
        return fragment;
    }

    @Override
    public void initListeners() {
        // Only pages already built by createPageFragment are asked to load, each with currentTab,
        // 1 and false as arguments.
        if (gridFragment != null) {
            gridFragment.loadPictures(currentTab, 1, false);
        }
        if (listFragment != null) {
            listFragment.loadPictures(currentTab, 1, false);
        }
    }

}
