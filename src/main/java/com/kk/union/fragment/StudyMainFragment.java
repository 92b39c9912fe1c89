/*
 * Hosts a two-page ViewPager of child fragments under a header with two tabs, a search button and
 * a share button. Tabs and pages stay in step both ways: a tab click moves the pager, and a swipe
 * reaches switchTab through PageChangeListener, which also swaps the search hint. The search
 * button opens one of two search activities depending on the current page. The ShareManager is
 * created in onCreate, receives activity results so a share can finish, and has its temp files
 * cleared in onDestroy.
 */
package com.kk.union.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.union.R;
import com.kk.union.kkdict.activity.SearchActivity;
import com.kk.union.kkyingyuk.activity.YykSearchActivity;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.NetworkUtils;
import com.kk.union.util.ShareManager;
import com.kk.union.util.ShareManager.ShareType;
import com.kk.union.util.ToastFacade;
import com.kk.union.view.ShareDialog;
import com.kk.union.view.ShareDialog.ShareListener;
import com.kk.union.view.TextViewBottomLine;

public class StudyMainFragment extends Fragment implements View.OnClickListener {

	private ViewPager viewPager;
	private MainPagerAdapter pagerAdapter;
	private TextViewBottomLine yingyuTab, yuwenTab;
	
	private View yykSearchBtn;
	private TextView searchHint;
	private ImageButton shareBtn;
	
	/**
	 * Created in onCreate, so it exists before any click or onActivityResult call; onDestroy still
	 * checks it for null.
	 */
	private ShareManager shareHelper;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		shareHelper = new ShareManager(getActivity());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_study_main, null);
		View v = view.findViewById(R.id.study_main_layout);
		// When the status bar may be drawn over the layout, top padding equal to its height pushes
		// the content below it; a height of 0 or less means it is unknown, so no padding is added.
		boolean isStatusBarTransparent = AppConfig.immersiveStatusBar || DisplayUtils.isMeizuAboveKitKat()
				|| Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
		if (isStatusBarTransparent && AppConfig.statusBarHeight > 0) {
			v.setPadding(0, AppConfig.statusBarHeight, 0, 0);
		}
		
		viewPager = (ViewPager) view.findViewById(R.id.study_main_viewpager);
		// The child fragment manager makes the two page fragments belong to this fragment rather
		// than to the activity.
		pagerAdapter = new MainPagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new PageChangeListener());
		
		yingyuTab = (TextViewBottomLine) view.findViewById(R.id.study_yingyu_btn);
		yuwenTab = (TextViewBottomLine) view.findViewById(R.id.study_yuwen_btn);
		yingyuTab.setOnClickListener(this);
		yuwenTab.setOnClickListener(this);
		
		yykSearchBtn = view.findViewById(R.id.yyk_search_btn);
		yykSearchBtn.setOnClickListener(this);
		
		searchHint = (TextView) view.findViewById(R.id.yyk_search_text_hint);
		
		shareBtn = (ImageButton) view.findViewById(R.id.study_share_btn);
		shareBtn.setOnClickListener(this);
		
		// Sets the highlight and hint for page 0, the pager's starting item; this must come after
		// searchHint is assigned because switchTab writes to it.
		switchTab(yingyuTab);
		return view;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		shareHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View arg0) {
		// Moving the pager also fires onPageSelected, which calls switchTab again with the same
		// tab, so the state is simply set twice.
		if (arg0.equals(yingyuTab)) {
			viewPager.setCurrentItem(0, true);
			switchTab(yingyuTab);
		} else if (arg0.equals(yuwenTab)) {
			viewPager.setCurrentItem(1, true);
			switchTab(yuwenTab);
		} else if (arg0.equals(yykSearchBtn)) {
			// The search target follows the visible page: page 0 opens YykSearchActivity and page
			// 1 opens SearchActivity, and each click is logged as an event.
			if (viewPager.getCurrentItem() == 0) {
				startActivity(new Intent(getActivity(), YykSearchActivity.class));
				ErrorReporter.onEvent(getActivity(), "main_en_cn_tool_click");
			} else if (viewPager.getCurrentItem() == 1) {
				startActivity(new Intent(getActivity(), SearchActivity.class));
				ErrorReporter.onEvent(getActivity(), "main_dict_tool_click");
			}
		} else if (arg0.equals(shareBtn)) {
			showShareDialog();
		}
	}
	
	/**
	 * Selects exactly one tab and sets the matching hint; a view that is neither tab leaves
	 * everything unchanged.
	 */
	private void switchTab(TextViewBottomLine tab) {
		if (tab.equals(yingyuTab)) {
			yingyuTab.select();
			yuwenTab.deselect();
			searchHint.setText(R.string.yyk_search_hint_text_2);
		} else if (tab.equals(yuwenTab)) {
			yingyuTab.deselect();
			yuwenTab.select();
			searchHint.setText(R.string.dict_search_hint_text_2);
		}
	}
	
	/**
	 * Position 0 gives StudyYingyuFragment and every other position gives StudyMainYuwenFragment;
	 * with getCount returning 2, only positions 0 and 1 occur.
	 */
	private class MainPagerAdapter extends FragmentPagerAdapter {

		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			if (position == 0) {
				fragment = new StudyYingyuFragment();
			} else {
				fragment = new StudyMainYuwenFragment();
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}
		
	}
	
	/**
	 * Only onPageSelected acts, so swipes keep the tab highlight and hint in line with the page.
	 */
	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			if (arg0 == 0) {
				switchTab(yingyuTab);
			} else if (arg0 == 1) {
				switchTab(yuwenTab);
			}
		}
		
	}
	
	private void showShareDialog() {
		// With no connection, only a toast is shown and no dialog is created.
		if (!NetworkUtils.isConnected(getActivity())) {
			ToastFacade.makeToastFromRes(getActivity(), R.string.network_not_connect, Toast.LENGTH_SHORT).show();
		} else {
			ShareDialog dialog = new ShareDialog(getActivity());
			dialog.setListener(new ShareListener() {
				
				@Override
				public void onShare(ShareType type) {
					String title = getString(R.string.app_name);
					String text = getString(R.string.share_app_content);
					// The branches differ in where the link goes: one appends it to the text and
					// passes an empty link, the circle type folds the text into the title and uses
					// its own image, and the rest pass the link separately.
					if (type == ShareType.SINA) {
						String sinaText = text + "http://promo.example/share/index.html";
						shareHelper.shareWithResource(type, title, sinaText, R.drawable.share_image, "");
					} else if (type.equals(ShareType.WEIXIN_CIRCLE)) {
						title += "，" + text;
						shareHelper.shareWithResource(type, title, text, R.drawable.share_image_weixin_circle,
								"http://promo.example/share/index.html");
					} else {
						shareHelper.shareWithResource(type, title, text, R.drawable.share_image,
								"http://promo.example/share/index.html");
					}
				}
			});
			dialog.show();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (shareHelper != null) {
			shareHelper.clearShareTempFiles();
		}
	}
	
}
