/*
 * Hosts two picture-list tabs in a view pager with a tab indicator, and reloads both when the
 * selected subject changes. initViews lazily creates the child fragment manager and the pager
 * adapter, which onCreateView attaches only if they already exist. createPageFragment hands out
 * one cached instance per tab position, currentPage holds the subject id passed to onPageUnloaded,
 * and the tab stored by loadPage is restored on resume.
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

public class PictureAllFragment extends SubjectPagerFragment {
    private FragmentManager childFragmentManager;
    private SubjectPagerAdapter tabAdapter;
    private PictureListFragment firstTab;
    private PictureListFragment secondTab;
    /**
     * Subject id shared by both tabs; starts at 0 and is changed only by onPageUnloaded.
     */
    private int currentPage;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_picture_all, null);
        viewPager = (ControllViewPager) rootView.findViewById(R.id.picture_all_pager);
        indicator = (ViewPagerIndicator) rootView.findViewById(R.id.picture_all_tab);
        indicator.setIndicatorColorResource(R.color.union_main_green);
        indicator.setTextColorResources(R.color.text_gray_333333, R.color.union_main_green);
        indicator.setTextSize(15);
        // The adapter exists only after initViews has run; without it the pager and indicator are
        // left unbound.
        if (viewPager != null && tabAdapter != null) {
            viewPager.setAdapter(tabAdapter);
            indicator.setViewPager(viewPager);
            indicator.setOnPageChangeListener(this);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        if (viewPager != null) {
            // Moves the pager back to the tab last recorded by loadPage before the base resume
            // runs.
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
        if (childFragmentManager == null) {
            childFragmentManager = getChildFragmentManager();
        }
        if (tabAdapter == null) {
            tabAdapter = new SubjectPagerAdapter(childFragmentManager);
        }
    }

    @Override
    public void initData() {

    }

    @Override
    public void initListeners() {

    }

    @Override
    public void onPageUnloaded(int position) {
        int lastPage = currentPage;
        currentPage = position;
        // Only a real change reloads: both existing tabs drop to page 1, fetch pictures for the
        // new subject and switch to it. Going from 0 to 2 calls loadPictures(2, 1, false) on each
        // tab, and passing 2 again does nothing.
        if (lastPage != currentPage) {
            if (firstTab != null) {
                firstTab.setPageNumber(1);
                firstTab.loadPictures(currentPage, 1, false);
            }
            if (secondTab != null) {
                secondTab.setPageNumber(1);
                secondTab.loadPictures(currentPage, 1, false);
            }
            if (firstTab != null) {
                firstTab.changeSubject(currentPage);
            }
            if (secondTab != null) {
                secondTab.changeSubject(currentPage);
            }
        }
    }

    @Override
    public void loadPage(int position) {
        // Only records the tab so onResume can restore it.
        previousTab = position;
    }

    @Override
    public void onPageLoaded(int position) {

    }

    @Override
    public Fragment createPageFragment(int position) {
        Fragment f;
        // Positions 0 and 1 build their tab once with data source 1, subject currentPage and
        // toggling disabled, then return the same instance afterwards; any other position gets a
        // blank Fragment.
        if (position == 0) {
            if (firstTab == null) {
                firstTab = new YykPictureFragment();
                firstTab.setDataSource(1);
                firstTab.setSubjectId(currentPage);
                firstTab.setCanToggle(false);
                f = firstTab;
            } else {
                f = firstTab;
            }
        } else if (position == 1) {
            if (secondTab == null) {
                secondTab = new YuwenPictureFragment();
                secondTab.setDataSource(1);
                secondTab.setSubjectId(currentPage);
                secondTab.setCanToggle(false);
                f = secondTab;
            } else {
                f = secondTab;
            }
        } else {
            f = new Fragment();
        }
        return f;
    }

}
