/*
 * Builds the study-improve screen: a header with a grade selector, and a two-tab pager whose pages
 * are StudyImproveFragment2 instances set to English or Chinese. Tapping the grade label toggles a
 * ChooseGradeDialog. A new selection updates the label, saves the level in AppSettings and sends a
 * local broadcast. A GradeChangeReceiver registered for that same action keeps currentGrade, the
 * dialog selection and the label in sync, whichever component sent it. The starting grade is
 * resolved in onViewCreated, after onCreateView has found the views it writes to.
 */
package com.kk.union.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kk.opensource.view.ViewPagerIndicator;
import com.kk.union.R;
import com.kk.union.net.login.ThirdPartyLoginRet;
import com.kk.union.net.login.UserManager;
import com.kk.union.util.AppConfig;
import com.kk.union.util.AppSettings;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.GradeUtils;
import com.kk.union.util.Logger2;
import com.kk.union.view.ChooseGradeDialog;

/**
 * 学习提高主界面
 */
public class StudyImproveFragment extends Fragment implements View.OnClickListener,
        ChooseGradeDialog.GradeSelectionListener {

    private ViewPagerIndicator indicator;
    private ViewPager viewPager;
    /**
     * The titles also set the page count: getCount returns their length, so the adapter serves
     * exactly positions 0 and 1.
     */
    private String[] titles = new String[]{"英语", "语文"};
    private StudyPagerAdapter pagerAdapter;
    private GradeChangeReceiver gradeReceiver;

    private ChooseGradeDialog gradeDialog;
    private TextView gradeText;
    /**
     * Grade shown in the header; 1 is the fallback used whenever no positive grade is found.
     */
    private int currentGrade = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_study_improve_main, null);
        View mainLayout = view.findViewById(R.id.study_improve_main_layout);
        // Top padding equal to the status bar height is added under any of the three conditions
        // (immersive config, the Meizu check, or API 19 and up), and only when that height is
        // positive.
        if (AppConfig.immersiveStatusBar || DisplayUtils.isMeizuAboveKitKat() || Build.VERSION.SDK_INT >= 19) {
            if (AppConfig.statusBarHeight > 0) {
                mainLayout.setPadding(0, AppConfig.statusBarHeight, 0, 0);
            }
        }
        View imageBack = view.findViewById(R.id.image_back);
        imageBack.setVisibility(View.GONE);
        TextView titleText = (TextView) view.findViewById(R.id.title_text);
        titleText.setText(R.string.study_improve);
        view.findViewById(R.id.action_layout).setVisibility(View.VISIBLE);
        gradeText = (TextView) view.findViewById(R.id.finish_text);
        gradeText.setVisibility(View.VISIBLE);
        gradeText.setOnClickListener(this);
        // The down arrow marks the selector as closed; onShowing and onHidden swap it as the
        // dialog opens and closes.
        gradeText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.union_arrow_down_white), null);
        gradeDialog = (ChooseGradeDialog) view.findViewById(R.id.choose_grade_dlg);
        gradeDialog.setOnGradeSelectedListener(this);
        viewPager = (ViewPager) view.findViewById(R.id.study_improve_viewpager);
        pagerAdapter = new StudyPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        indicator = (ViewPagerIndicator) view.findViewById(R.id.study_viewpager_indicator);
        indicator.setIndicatorColorResource(R.color.union_main_green);
        indicator.setTextColorResources(R.color.text_gray_333333, R.color.union_main_green);
        indicator.setTextSize(15);
        indicator.setViewPager(viewPager);
        // Registered here and unregistered in onDestroyView, so the receiver lives only as long as
        // the view it updates.
        registerGradeReceiver();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ThirdPartyLoginRet.LoginUserInfo userIngo = UserManager.getInstance(getActivity()).getUserInfo();
        // A logged-in user's grade from the server takes precedence over the locally stored level.
        // A result of 0 or less, for example a stored level of 0 with no login, falls back to
        // grade 1.
        if (userIngo != null && !TextUtils.isEmpty(userIngo.getGrade())) {
            currentGrade = GradeUtils.getGradeIdFromServer(getActivity(), userIngo.getGrade());
        } else {
            currentGrade = AppSettings.getLevel(getActivity());
        }
        if (currentGrade <= 0) {
            currentGrade = 1;
        }
        gradeDialog.setSelectedView(currentGrade);
        gradeText.setText(GradeUtils.getGradeName(getActivity(), currentGrade));
    }

    @Override
    public void onClick(View v) {
        if (v.equals(gradeText)) {
            gradeDialog.toggle();
        }
    }

    @Override
    public void onGradeSelected(int gradeId) {
        // Picking the grade already shown does nothing, and the dialog stays as it is.
        if (currentGrade != gradeId) {
            // The dialog is toggled again after a new choice, the same call onClick uses to open
            // it.
            gradeDialog.toggle();
            currentGrade = gradeId;
            gradeText.setText(GradeUtils.getGradeName(getActivity(), currentGrade));
            Intent intent = new Intent("com.kk.union.action_broadcast_change_study_grade");
            intent.putExtra("param_grade_id", gradeId);
            // Every receiver of this action, including this fragment's own GradeChangeReceiver,
            // gets the new grade; the own receiver then applies the same value again. The level is
            // also saved, so onViewCreated can restore it when no login grade is available.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            AppSettings.setLevel(getActivity(), currentGrade);
        }
    }

    @Override
    public void onShowing() {
        gradeText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.union_arrow_up_white), null);
    }

    @Override
    public void onHidden() {
        gradeText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.union_arrow_down_white), null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterGradeReceiver();
    }

    private class StudyPagerAdapter extends FragmentPagerAdapter {

        public StudyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when the manager holds no fragment for that
            // position yet; position 0 is English and every other position, in practice only 1, is
            // Chinese.
            if (position == 0) {
                StudyImproveFragment2 fragment = new StudyImproveFragment2();
                fragment.setSubject(StudyImproveFragment2.SUBJECT_ENGLISH);
                return fragment;
            } else {
                StudyImproveFragment2 fragment = new StudyImproveFragment2();
                fragment.setSubject(StudyImproveFragment2.SUBJECT_CHINESE);
                return fragment;
            }
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    /*** 注册年级变更广播接收器 */
    private void registerGradeReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.kk.union.action_broadcast_change_study_grade");
        gradeReceiver = new GradeChangeReceiver();//广播接收器
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gradeReceiver, intentFilter);
    }

    /** 注销年级变更广播接收器 */
    private void unregisterGradeReceiver() {
        // Skips the call when registerGradeReceiver has not run.
        if (gradeReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gradeReceiver);
        }
    }

    private class GradeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.kk.union.action_broadcast_change_study_grade")) {
                // A missing extra reads as 1; values outside 1 to 6, such as 7, are logged and
                // dropped without touching the UI.
                int grade = intent.getIntExtra("param_grade_id", 1);
                if (grade < 1 || grade > 6) {
                    Logger2.error();
                    return;
                }
                // A broadcast can arrive after the fragment has left its activity, and
                // getGradeName needs that activity as its context.
                if (getActivity() == null) {
                    return;
                }
                currentGrade = grade;
                // The dialog and the label are each null-checked, so currentGrade still updates
                // when either one is missing.
                if (gradeDialog != null) {
                    gradeDialog.setSelectedView(currentGrade);
                }
                if (gradeText != null) {
                    gradeText.setText(GradeUtils.getGradeName(getActivity(), currentGrade));
                }
            }
        }
    }
}
