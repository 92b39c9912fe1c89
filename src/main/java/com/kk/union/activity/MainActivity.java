/*
 * Hosts the app's main screen, with four tab buttons that swap fragments in one shared content
 * container. selectTab hides every existing fragment and then shows or lazily adds the chosen one,
 * all in a single transaction. Fragments are found again by tag, so instances the system restores
 * are reused instead of duplicated. The find tab needs a user identity; if none is set, the
 * identity editor opens, and its local broadcast later re-clicks the find button. onCreate starts
 * the book database download service, and onDestroy asks it to stop, unregisters the receiver and
 * clears caches.
 */
package com.kk.union.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;
import com.kk.union.R;
import com.kk.union.fragment.FindNewsFragment;
import com.kk.union.fragment.MineFragment;
import com.kk.union.fragment.StudyImproveFragment;
import com.kk.union.fragment.StudyMainFragment;
import com.kk.union.net.login.UserManager;
import com.kk.union.net.queue.ImageManager;
import com.kk.union.service.DownloadBookDatabaseService;
import com.kk.union.user.IdentityPrefs;
import com.kk.union.util.AppConfig;
import com.kk.union.util.AppManager;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.MessageManager;
import com.kk.union.util.UiUtil;
import com.kk.union.view.StatusBarHelper;

/**
 * 主界面
 */
public class MainActivity extends BaseFragmentActivity implements View.OnClickListener {
    //四个Tab对应的tag
    private static final String TAG_CONTENT_STUDY = "tag_content_study";
    /**
     * The tags are used both when adding fragments and when looking them up in hideAllFragments,
     * so each tab's tag must stay unique.
     */
    private static final String TAG_CONTENT_STUDY_IMPROVE = "tag_content_study_improve";
    private static final String TAG_CONTENT_FIND = "tag_content_find";
    private static final String TAG_CONTENT_MINE = "tag_content_mine";

    private TextView studyButton, studyImproveButton, findButton, mineTextView;
    private RelativeLayout mineButton;
    private ImageView redDot;
    private FragmentManager fragmentManager;

    private StudyMainFragment studyFragment;
    private StudyImproveFragment studyImproveFragment;
    private FindNewsFragment findFragment;
    private MineFragment mineFragment;

    /**
     * Set only in onClick; the first selectTab call from onCreate leaves it at 0.
     */
    private int currentTab;//当前选中的tab
    /**
     * Tab ids passed to selectTab; a value outside 1 to 4 only logs, and the transaction commits
     * with every fragment hidden.
     */
    private final int TAB_STUDY = 1;
    private final int TAB_STUDY_IMPROVE = 2;
    private final int TAB_FIND = 3;
    private final int TAB_MINE = 4;

    private UserManager userManager;
    private IdentityUpdateReceiver identityReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_main);

        fragmentManager = getSupportFragmentManager();

        // Used in onClick to read the logged-in user's identity.
        userManager = UserManager.getInstance(getApplicationContext());

        // Views must be bound before selectTab marks a button as selected.
        initViews();

        MessageManager.init(MainActivity.this);

        //初始化设备屏幕宽度，高度，dpi
        if (AppConfig.screenWidth <= 0) {
            // Each value is measured only while it is still zero or negative, so the stored static
            // values are kept once set.
            AppConfig.screenWidth = DisplayUtils.getScreenWidth(this);
        }

        if (AppConfig.screenHeight <= 0) {
            AppConfig.screenHeight = DisplayUtils.getScreenHeight(this);
        }

        if (AppConfig.screenDensity <= 0) {
            AppConfig.screenDensity = DisplayUtils.getScreenDensity(this);
        }
        StatusBarHelper.setStatusBarDarkIconsCompat(false, this);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this activity.
        registerIdentityReceiver();
        // On a fresh start, no fragment exists yet, so this adds the study fragment to the
        // container.
        selectTab(TAB_STUDY);
        //开启书籍数据库下载服务
        startDownloadService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //刷新红点
        refreshRedDot();
    }

    private void initViews() {
        studyButton = (TextView) findViewById(R.id.main_study_button);
        studyImproveButton = (TextView) findViewById(R.id.main_study_improve_button);
        findButton = (TextView) findViewById(R.id.main_find_button);
        mineTextView = (TextView) findViewById(R.id.text_mine);
        redDot = (ImageView) findViewById(R.id.main_red_dot);
        mineButton = (RelativeLayout) findViewById(R.id.main_mine_button);

        studyButton.setOnClickListener(this);
        studyImproveButton.setOnClickListener(this);
        findButton.setOnClickListener(this);
        mineButton.setOnClickListener(this);
    }

    private void refreshRedDot() {
        MessageManager.getUnreadCount(new IUnreadCountCallback() {
            @Override
            public void onSuccess(final int count) {
                // The view update is posted to the UI thread, whatever thread delivers the count.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(count > 0){
                            redDot.setVisibility(View.VISIBLE);
                        }else{
                            // INVISIBLE rather than GONE keeps the dot's space, so the mine button
                            // layout does not shift.
                            redDot.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }

            // On error the dot keeps whatever state it had.
            @Override
            public void onError(int code, String errorInfo) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.equals(studyButton)) {
            currentTab = TAB_STUDY;
            selectTab(TAB_STUDY);
        } else if (v.equals(studyImproveButton)) {
            currentTab = TAB_STUDY_IMPROVE;
            selectTab(TAB_STUDY_IMPROVE);
        } else if (v.equals(findButton)) {
            //前往发现界面之前需要确定用户的身份信息，如果身份为空则引导用户进行身份设置
            if (UserManager.isLogined()) {
                // A logged-in user's identity comes from their user info, while a guest's comes
                // from local prefs. In both cases -1 means unset, and returning here leaves the
                // current tab showing.
                if (userManager.getUserInfo().getIdentity() == -1) {
                    openIdentityEdit();
                    return;
                }
            } else {
                if (IdentityPrefs.getIdentity(this) == -1) {
                    openIdentityEdit();
                    return;
                }
            }
            currentTab = TAB_FIND;
            selectTab(TAB_FIND);
        } else if (v.equals(mineButton)) {
            currentTab = TAB_MINE;
            selectTab(TAB_MINE);
        }
    }

    private void clearTabSelection() {
        studyButton.setSelected(false);
        studyImproveButton.setSelected(false);
        findButton.setSelected(false);
        mineTextView.setSelected(false);
    }

    /**
     * Clears every button's selected state and re-marks only the chosen one, so exactly one button
     * appears selected after a valid index.
     */
    private void selectTab(int index) {
        clearTabSelection();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideAllFragments(transaction);
        switch (index) {
            case TAB_STUDY:
                studyButton.setSelected(true);
                showStudyFragment(transaction);
                break;
            case TAB_STUDY_IMPROVE:
                studyImproveButton.setSelected(true);
                showStudyImproveFragment(transaction);
                break;
            case TAB_FIND:
                findButton.setSelected(true);
                showFindFragment(transaction);
                break;
            case TAB_MINE:
                // The mine tab marks its inner text view, because the clickable view is the
                // surrounding RelativeLayout.
                mineTextView.setSelected(true);
                showMineFragment(transaction);
                break;
            default:
                Logger2.log();
                break;
        }
        // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws after
        // state is saved. That can happen when the receiver triggers a click while the identity
        // editor covers this activity.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Adding the fragment happens only the first time; after that the same instance is shown.
     * Example: study, then find, then study again adds study, adds find, then shows study.
     */
    private void showStudyFragment(FragmentTransaction transaction) {
        if (studyFragment == null) {
            studyFragment = new StudyMainFragment();
            transaction.add(R.id.content_layout, studyFragment, TAG_CONTENT_STUDY);
        } else {
            transaction.show(studyFragment);
        }
    }

    private void showStudyImproveFragment(FragmentTransaction transaction) {
        if (studyImproveFragment == null) {
            studyImproveFragment = new StudyImproveFragment();
            transaction.add(R.id.content_layout, studyImproveFragment, TAG_CONTENT_STUDY_IMPROVE);
        } else {
            transaction.show(studyImproveFragment);
        }
    }

    private void showFindFragment(FragmentTransaction transaction) {
        if (findFragment == null) {
            findFragment = new FindNewsFragment();
            transaction.add(R.id.content_layout, findFragment, TAG_CONTENT_FIND);
        } else {
            transaction.show(findFragment);
        }
    }

    private void showMineFragment(FragmentTransaction transaction) {
        if (mineFragment == null) {
            mineFragment = new MineFragment();
            transaction.add(R.id.content_layout, mineFragment, TAG_CONTENT_MINE);
        } else {
            transaction.show(mineFragment);
        }
    }

    private void hideAllFragments(FragmentTransaction transaction) {
        // The fields are refreshed from the fragment manager rather than trusted. After the
        // activity is recreated they start null while restored fragments still exist by tag, and
        // this keeps the show methods from adding a second copy.
        studyFragment = (StudyMainFragment) fragmentManager.findFragmentByTag(TAG_CONTENT_STUDY);
        studyImproveFragment = (StudyImproveFragment) fragmentManager.findFragmentByTag(TAG_CONTENT_STUDY_IMPROVE);
        findFragment = (FindNewsFragment) fragmentManager.findFragmentByTag(TAG_CONTENT_FIND);
        mineFragment = (MineFragment) fragmentManager.findFragmentByTag(TAG_CONTENT_MINE);

        // The null checks skip tabs never opened, since their tag lookup returns null.
        if (studyFragment != null) {
            transaction.hide(studyFragment);
        }
        if (studyImproveFragment != null) {
            transaction.hide(studyImproveFragment);
        }
        if (findFragment != null) {
            transaction.hide(findFragment);
        }
        if (mineFragment != null) {
            transaction.hide(mineFragment);
        }
    }

    private void startDownloadService() {
        Intent service = new Intent(this, DownloadBookDatabaseService.class);
        startService(service);
    }

    private void stopDownloadService() {
        // The stop request is a local broadcast, so only receivers registered in this process for
        // this action get it.
        Intent service = new Intent("com.kk.union.action_broadcast_stop_book_download_service");
        LocalBroadcastManager.getInstance(this).sendBroadcast(service);
    }

    private void registerIdentityReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kk.union.action.broadcast_update_user_info_identity");
        identityReceiver = new IdentityUpdateReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(identityReceiver, filter);
    }

    private void unregisterIdentityReceiver() {
        // Guards the case where registration never ran, so unregistering is skipped instead of
        // called with null.
        if (identityReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(identityReceiver);
        }
    }

    private class IdentityUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks the action even though the filter only declares this one.
            if (intent.getAction().equals("com.kk.union.action.broadcast_update_user_info_identity")) {
                // A missing extra defaults to -1, which is handled the same as a failed update.
                int identity = intent.getIntExtra("param_user_identity", -1);
                if (identity != -1) {
                    //更新身份信息成功进入发现主界面
                    if (findButton != null) {
                        // performClick goes through onClick, so the identity check runs again
                        // before the find tab is shown.
                        findButton.performClick();
                    }
                } else {
                    Logger2.log();
                }
            }
        }
    }

    @Override
    protected boolean shouldFitSystemWindows() {
        return false;
    }

    private void openIdentityEdit() {
        Intent intent = new Intent(this, MineInfoEditIdentityActivity.class);
        // Value 1 tells the identity editor it was opened from the find tab.
        intent.putExtra("param_user_identity_flag", 1);//标明是从发现界面进入设置身份
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterIdentityReceiver();
        // The service is stopped when the main screen is destroyed, pairing with the start in
        // onCreate.
        stopDownloadService();
        ImageManager.getInstance().clearBitmapCache();
        AppManager.resetPool();
    }

    private long lastBackPressTime;

    @Override
    public void onBackPressed() {
        // lastBackPressTime starts at 0, so the first press always shows the toast. For example, a
        // press at 10000 ms stores the time and toasts. A second press at 11500 ms gives a
        // difference of 1500, which is not over 2000, so the activity finishes. A second press at
        // 12500 ms instead gives 2500, which toasts again and resets the time.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            lastBackPressTime = System.currentTimeMillis();
            UiUtil.showShortToast(this, R.string.exitApp);
        } else {
            super.onBackPressed();
        }
    }
}
