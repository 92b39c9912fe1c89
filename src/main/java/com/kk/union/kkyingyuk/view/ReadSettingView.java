/*
 * A panel of pending read settings: start time, repeat count, playback speed, British or American
 * pronunciation, and an anchor toggle. Callers load values with setSettings and set the reset
 * baseline with setDefaultTime. Button taps and seek-bar changes then update the fields, and
 * refreshButtonStates repaints the highlights, the reset button and the time label. Most values
 * reach PageSettingListener only through onSave, but anchor toggles are reported at once. Panel
 * visibility follows the show and hide animations, and AnimationCallback is told when showing
 * starts and when hiding ends.
 */
package com.kk.union.kkyingyuk.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.util.UiUtil;

/**
 * 阅读设置面板View，显示和隐藏时带动画。
 */
public class ReadSettingView extends LinearLayout implements View.OnClickListener,
        Animation.AnimationListener, SeekBar.OnSeekBarChangeListener {
    /** 播放时间进度条*/
    private SeekBar seekBarTime;
    /** 播放速度进度条*/
    private SeekBar seekBarSpeed;
    /**
     * Shows the chosen start time in whole seconds, formatted through minTimeFormat.
     */
    private TextView tvProgress;
    private TextView tvReadCount;
    private TextView repeatOneButton;
    private TextView repeatTwoButton;
    private TextView repeatThreeButton;
    private TextView repeatFourButton;

    private TextView tvTitle;
    private TextView tvIntervalTips;
    private TextView tvIntervalDetailTips;

    private View btnSave;
    private View btnCancel;
    private Button btnReset;
    private View speedPanel;

    private View repeatCountPanel;
    private View anchorOptionPanel;

    /**
     * Baseline in the same millisecond units as seekBarTime. Reset moves the time bar here, and
     * isDefaultSettings and the time-label colour compare currentTime against it.
     */
    private int defaultTime = 0;

    /** 播放时间进度条最大值*/
    private static final int TIME_SEEKBAR_MAX = 10000;
    //英式/美式发音切换
    private TextView btnEnglish;
    private TextView btnAmerica;

    private ImageView anchorMenuIcon;
    /**
     * Mirrors seekBarTime progress in milliseconds, from 0 to 10000.
     */
    private int currentTime = 0;
    /**
     * Expected to be 1 to 4; refreshButtonStates highlights the first button for any other value.
     */
    private int repeatCount = 1;
    /**
     * Derived from the speed bar as (progress + 700) / 1000.
     */
    private float speed = DEFAULT_SPEED;
    private static final int MIN_INDEX = 0;
    /** 预设毫秒级回放时间戳和秒级显示的换算比例*/
    private static final int MS_PER_SECOND = 1000;
    /** 预设循环读次数为1次*/
    private static final int REPEAT_COUNT_ONE = 1;
    /** 预设循环读次数为4次*/
    private static final int REPEAT_COUNT_FOUR = 4;
    /**
     * 速度进度条的偏移量：速度 = (进度 + 700) / 1000，1.0倍速对应进度300
     */
    private static final int SPEED_OFFSET = 700;
    /**
     * 预设进度条播放速度值
     */
    private static final int DEFAULT_SPEED_PROGRESS = 300;
    /**
     * With the 700 offset, the speed bar spans 0.7x at progress 0 to 1.3x at progress 600.
     */
    private static final int SPEED_SEEKBAR_MAX = 600;
    private static final boolean DEFAULT_ENABLED = true;
    private static final int DEFAULT_MODE = 0;
    private static final int MODE_ONE = 1;
    private static final float DEFAULT_SPEED = 1.0f;
    /**
     * Passed as the pronunciation flag by setSettingsWithDefaultFlag; true selects the English
     * button.
     */
    private static final boolean DEFAULT_FLAG = true;
    private Animation showAnimation;
    private Animation hideAnimation;
    private View rootView;
    private View cutLine;
    private View cutLineAnchor;
    /**
     * Anchor on/off state, sent in onSave and onAnchorToggled and shown by anchorMenuIcon.
     */
    private boolean anchorEnabled = DEFAULT_ENABLED;
    private boolean englishSelected = DEFAULT_FLAG;
    private View pronouncePanel;
    /**
     * Format string that receives the two-digit seconds text in updateTimeText.
     */
    private String minTimeFormat;

    /**
     * Background for whichever repeat and pronunciation button is selected.
     */
    private int selectedBackgroundRes;
    /**
     * Reloaded on every refreshButtonStates and used for unselected buttons and for a time equal
     * to the default.
     */
    private int normalTextColor;

    public ReadSettingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public ReadSettingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReadSettingView(Context context) {
        this(context, null);
    }

    @SuppressWarnings("ResourceType")
    private void initView(Context cxt) {
        setOrientation(LinearLayout.VERTICAL);
        // Inflates the layout as children of this panel, so later findViewById calls on this or on
        // rootView search the same tree.
        rootView = View.inflate(cxt, R.layout.yyk_view_read_setting, this);
        cutLineAnchor = rootView.findViewById(R.id.iv_cut_line_anchor);
        cutLine = rootView.findViewById(R.id.iv_cut_line1);
        seekBarTime = (SeekBar) rootView.findViewById(R.id.sb_time);
        seekBarSpeed = (SeekBar) rootView.findViewById(R.id.sb_speed);
        tvProgress = (TextView) rootView.findViewById(R.id.tv_progress);
        tvIntervalTips = (TextView) rootView.findViewById(R.id.tv_interval_tips);
        tvIntervalDetailTips = (TextView) rootView.findViewById(R.id.tv_interval_detail_tips);
        tvReadCount = (TextView) rootView.findViewById(R.id.tv_read_count);
        tvTitle = (TextView) rootView.findViewById(R.id.tv_title);
        speedPanel = rootView.findViewById(R.id.ll_speed_panel);
        anchorMenuIcon = (ImageView) rootView.findViewById(R.id.iv_anchor_menu);
        anchorOptionPanel = rootView.findViewById(R.id.ll_anchor_option);
        pronouncePanel = rootView.findViewById(R.id.ll_pronounce_panel);

        // The speed row stays hidden until setIsShowSpeedPanel(true).
        speedPanel.setVisibility(View.GONE);
        repeatCountPanel = rootView.findViewById(R.id.ll_reapt_count_panel);
        repeatOneButton = (TextView) rootView.findViewById(R.id.btn_repeat_count_one);
        repeatTwoButton = (TextView) rootView.findViewById(R.id.btn_repeat_count_two);
        repeatThreeButton = (TextView) rootView.findViewById(R.id.btn_repeat_count_three);
        repeatFourButton = (TextView) rootView.findViewById(R.id.btn_repeat_count_four);

        btnSave = rootView.findViewById(R.id.btn_save);
        btnCancel = rootView.findViewById(R.id.btn_cancel);
        btnEnglish = (TextView) rootView.findViewById(R.id.btn_english);
        btnAmerica = (TextView) rootView.findViewById(R.id.btn_america);

        seekBarTime.setMax(TIME_SEEKBAR_MAX);
        seekBarSpeed.setMax(SPEED_SEEKBAR_MAX);
        // Progress 300 means 1.0x, since (300 + 700) / 1000 = 1.0.
        seekBarSpeed.setProgress(DEFAULT_SPEED_PROGRESS);

        // The whole anchor row is the tap target that toggles the anchor.
        anchorOptionPanel.setOnClickListener(this);
        repeatOneButton.setOnClickListener(this);
        repeatTwoButton.setOnClickListener(this);
        repeatThreeButton.setOnClickListener(this);
        repeatFourButton.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnReset = (Button) findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(this);
        btnEnglish.setOnClickListener(this);
        btnAmerica.setOnClickListener(this);

        minTimeFormat = UiUtil.getStringRes(getContext(), R.string.yyk_page_read_min_time);

        // The listeners are attached only after the initial setMax and setProgress calls, so those
        // calls never reach onProgressChanged.
        seekBarTime.setOnSeekBarChangeListener(this);
        seekBarSpeed.setOnSeekBarChangeListener(this);
        showAnimation = AnimationUtils.loadAnimation(cxt, R.anim.yyk_vedio_bottom_panel_in);
        hideAnimation = AnimationUtils.loadAnimation(cxt, R.anim.yyk_vedio_bottom_panel_out);

        showAnimation.setAnimationListener(this);
        hideAnimation.setAnimationListener(this);
        // Must be set before any refreshButtonStates call, because that method applies it to the
        // selected buttons.
        selectedBackgroundRes = R.drawable.yyk_shape_page_stting_selected_button_bg;
        //屏蔽页面设置布局下面的按钮
        findViewById(R.id.ll_option_panel).setOnClickListener(this);
    }

    /**
     * Anchor state is not part of the check, so only time, repeat count, speed and pronunciation
     * decide how the reset button is coloured.
     */
    private boolean isDefaultSettings() {
        return repeatCount == REPEAT_COUNT_ONE
                && seekBarSpeed.getProgress() == DEFAULT_SPEED_PROGRESS && englishSelected
                && currentTime == defaultTime;
    }

    /**
     * 更新界面时间戳显示
     */
    private void updateTimeText(int value) {
        // 转换为时间的表现形式
        String progressStr;
        // 毫秒转换为秒
        int progress = value/MS_PER_SECOND;
        // Integer division drops the fraction and single digits get a leading zero: 7500 ms
        // becomes 7 and the text "07", while 10000 becomes "10".
        if (progress < 10) {
            progressStr = "0" + progress;
        } else {
            progressStr = "" + progress;
        }
        tvProgress.setText(String.format(minTimeFormat, progressStr));
    }

    private PageSettingListener pageSettingListener;

    public void setOnPageSettingClickListener(PageSettingListener listener) {
        pageSettingListener = listener;
    }

    private AnimationCallback animationCallback;

    public void setOnAnimationListener(AnimationCallback callback) {
        animationCallback = callback;
    }

    /**
     * Clears any running animation, such as a hide, before the show starts; panelShown turns true
     * only when the show ends.
     */
    public void showPanel() {
        clearAnimation();
        startAnimation(showAnimation);
    }

    public void hidePanel() {
        clearAnimation();
        // Runs even when the panel is already hidden, and onHide still fires when it ends.
        startAnimation(hideAnimation);
    }

    /**
     * Fields are assigned first so the immediate repaint shows them. The speed bar stores speed ×
     * 1000 − 700, so 1.2 becomes progress 500. SeekBar clamps values outside 0 to 600, so 2.0
     * lands at 600. Changing either bar runs onProgressChanged, which rewrites currentTime or
     * speed from the bar (1.3 in that example) and repaints again.
     */
    public void setSettings(int progress, int reaptCount, float speed, boolean isEnglish) {
        this.englishSelected = isEnglish;
        this.currentTime = progress;
        this.repeatCount = reaptCount;
        this.speed = speed;
        refreshButtonStates();
        seekBarTime.setProgress(progress);
        int seekSpeed = (int) ((1000 * speed - SPEED_OFFSET));
        seekBarSpeed.setProgress(seekSpeed);
        updateTimeText(progress);
    }

    public void setSettingsWithDefaultFlag(int progress, int reaptCount, float speed) {
        // Always selects English pronunciation.
        setSettings(progress, reaptCount, speed, DEFAULT_FLAG);
    }

    public void setTitles(String title, String intervalTips, String intervalDetailTips,
            String readTime) {
        tvTitle.setText(title);
        tvIntervalTips.setText(intervalTips);
        // The readTime argument is shown in tvReadCount.
        tvReadCount.setText(readTime);
        tvIntervalDetailTips.setText(intervalDetailTips);
    }

    /**
     * 控制重复读次数栏是否可见
     */
    public void setIsShowReaptCount(boolean isShowReaptCount) {
        if (isShowReaptCount) {
            repeatCountPanel.setVisibility(View.VISIBLE);
        } else {
            repeatCountPanel.setVisibility(View.GONE);
        }
    }

    /**
     * 控制播放速度栏
     */
    public void setIsShowSpeedPanel(boolean isShowSpeedPanel) {
        if (isShowSpeedPanel) {
            // The divider above the speed row is shown and hidden together with it.
            cutLine.setVisibility(View.VISIBLE);
            speedPanel.setVisibility(View.VISIBLE);

        } else {
            cutLine.setVisibility(View.GONE);
            speedPanel.setVisibility(View.GONE);
        }
    }

    /**
     * 控制英美发音布局是否可见
     */
    public void setIsShowPronunciation(boolean isShowPronunciationPanel) {
        if (isShowPronunciationPanel) {
            pronouncePanel.setVisibility(View.VISIBLE);
        } else {
            pronouncePanel.setVisibility(View.GONE);
        }
    }

    /**
     * 控制是否显示锚点设置栏
     */
    public void setIsShowAnchorPanel(boolean isShowAnchorPanel) {
        if (isShowAnchorPanel) {
            anchorOptionPanel.setVisibility(View.VISIBLE);
            // The anchor row and its divider are toggled together.
            cutLineAnchor.setVisibility(View.VISIBLE);
        } else {
            anchorOptionPanel.setVisibility(View.GONE);
            cutLineAnchor.setVisibility(View.GONE);
        }
    }

    /**
     * 控制是否显示锚点
     */
    public void setIsShowAnchor(boolean isShowAnchor) {
        // Only records the flag and swaps the icon; it does not call onAnchorToggled.
        anchorEnabled = isShowAnchor;
        if (isShowAnchor) {
            anchorMenuIcon.setImageResource(R.drawable.yyk_ic_anchor_open);
        } else {
            anchorMenuIcon.setImageResource(R.drawable.yyk_ic_anchor_close);
        }
    }

    /**
     * 是否显示播放选项栏
     */
    private boolean panelShown;

    /**
     * True from the end of a show animation until the end of a hide animation.
     */
    public boolean isPanelShown() {
        return panelShown;
    }

    @Override
    public void onClick(View v) {
        // Without a listener every tap is ignored, including repeat, pronunciation, reset and
        // anchor choices, and taps on ll_option_panel match no branch.
        if (pageSettingListener != null) {
            if (v.equals(btnSave)) {
                // Sends the pending values; the panel does not hide itself here.
                pageSettingListener.onSave(currentTime, repeatCount, speed, englishSelected,
                        anchorEnabled);
            } else if (v.equals(btnCancel)) {
                pageSettingListener.onCancel();
            } else if (v.equals(btnReset)) {
                // Reset changes the pending values only and notifies no listener.
                resetToDefaults();
            } else if (v.equals(repeatOneButton)) {
                // Each repeat button stores its count, and the repaint moves the highlight to it.
                repeatCount = REPEAT_COUNT_ONE;
                refreshButtonStates();
            } else if (v.equals(repeatTwoButton)) {
                repeatCount = 2;
                refreshButtonStates();
            } else if (v.equals(repeatThreeButton)) {
                repeatCount = 3;
                refreshButtonStates();
            } else if (v.equals(repeatFourButton)) {
                repeatCount = REPEAT_COUNT_FOUR;
                refreshButtonStates();
            } else if (v.equals(btnEnglish)) {
                englishSelected = true;
                refreshButtonStates();
            } else if (v.equals(btnAmerica)) {
                englishSelected = false;
                refreshButtonStates();
            } else if (v.equals(anchorOptionPanel)) {
                // Unlike the other choices, the anchor toggle is reported at once instead of
                // waiting for save.
                anchorEnabled = !anchorEnabled;
                setIsShowAnchor(anchorEnabled);
                if (pageSettingListener != null) {
                    pageSettingListener.onAnchorToggled(anchorEnabled);
                }
            }
        }
    }

    private void resetToDefaults() {
        // Moving the bars goes through onProgressChanged, which updates currentTime, speed and the
        // time text.
        seekBarTime.setProgress(defaultTime);
        seekBarSpeed.setProgress(DEFAULT_SPEED_PROGRESS);
        repeatCount = REPEAT_COUNT_ONE;
        englishSelected = true;
        // Resets the anchor state and icon without calling onAnchorToggled.
        anchorEnabled = DEFAULT_ENABLED;
        setIsShowAnchor(anchorEnabled);
        refreshButtonStates();
    }
    /**
     * 设置默认播放起始值
     */
    public void setDefaultTime(int time) {
        // Besides the baseline, this also resets every other choice to its default.
        defaultTime = time;
        resetToDefaults();
    }

    /**
     * Paints all four repeat buttons as unselected, then highlights the one matching repeatCount.
     * After that it sets the pronunciation pair, the reset-button colour and the time-label
     * colour.
     */
    private void refreshButtonStates() {
        normalTextColor = UiUtil.getColor2(getContext(), R.drawable.yyk_selector_button_page_setting_defualt);
        repeatOneButton.setTextColor(normalTextColor);
        repeatOneButton.setBackgroundResource(R.drawable.yyk_shape_page_stting_button_bg);
        repeatTwoButton.setBackgroundResource(R.drawable.yyk_shape_page_stting_button_bg);
        repeatTwoButton.setTextColor(normalTextColor);
        repeatThreeButton.setBackgroundResource(R.drawable.yyk_shape_page_stting_button_bg);
        repeatThreeButton.setTextColor(normalTextColor);
        repeatFourButton.setBackgroundResource(R.drawable.yyk_shape_page_stting_button_bg);
        repeatFourButton.setTextColor(normalTextColor);
        TextView selectedButton = repeatOneButton;
        switch (repeatCount) {
            case 1:
                selectedButton = repeatOneButton;
                break;
            case 2:
                selectedButton = repeatTwoButton;
                break;
            case 3:
                selectedButton = repeatThreeButton;
                break;
            case 4:
                selectedButton = repeatFourButton;
                break;
        }
        // Example: repeatCount 3 picks repeatThreeButton, which gets white text and the selected
        // background.
        selectedButton.setTextColor(Color.WHITE);
        selectedButton.setBackgroundResource(selectedBackgroundRes);

        if (englishSelected) {
            btnEnglish.setTextColor(Color.WHITE);
            btnEnglish.setBackgroundResource(selectedBackgroundRes);
            btnAmerica.setTextColor(normalTextColor);
            btnAmerica.setBackgroundResource(R.drawable.yyk_shape_page_stting_button_bg);
        } else {
            btnEnglish.setTextColor(normalTextColor);
            btnEnglish.setBackgroundResource(R.drawable.yyk_shape_page_stting_button_bg);
            btnAmerica.setTextColor(Color.WHITE);
            btnAmerica.setBackgroundResource(selectedBackgroundRes);
        }

        // The reset button turns gray when nothing differs from the defaults.
        if (isDefaultSettings()) {
            btnReset.setTextColor(UiUtil.getColor2(getContext(), R.color.text_gray_666666));
        } else {
            btnReset.setTextColor(UiUtil.getColor2(getContext(), R.drawable.yyk_selector_button_page_setting_reset));
        }

        // The time label turns green once the chosen time differs from defaultTime.
        if (currentTime == defaultTime) {
            tvProgress.setTextColor(normalTextColor);
        } else {
            tvProgress.setTextColor(UiUtil.getColor2(getContext(), R.color.union_main_green));
        }

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Hidden only when the animation ends, so the panel stays visible while it slides out.
        if (animation == hideAnimation) {
            setVisibility(GONE);
            panelShown = false;
            if (animationCallback != null) {
                animationCallback.onHide();
            }
        } else {
            // Any animation other than hideAnimation counts as a completed show.
            panelShown = true;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (animation == showAnimation) {
            // Visible as soon as the show animation starts, so the slide-in can be seen.
            setVisibility(VISIBLE);
            if (animationCallback != null) {
                animationCallback.onShow();
            }
        }
    }

    /**
     * Called when you stop tracking a TrackingTouchEvent. This is called when
     * you release the SeekBar after dragging it.
     */
    @Override
    public void onStopTrackingTouch(SeekBar arg0) {

    }

    /**
     * Called when you start to track a TrackingTouchEvent. This is called when
     * you first touch the SeekBar.
     */
    @Override
    public void onStartTrackingTouch(SeekBar arg0) {

    }

    /**
     * Notification that the progress level has changed. Clients can
     * use the fromUser parameter to distinguish user-initiated changes
     * from those that occurred programmatically.
     *
     * @param seekBar  The SeekBar whose progress has changed
     * @param progress The current progress level. This will be in the range 0..max where max
     *                 was set by setMax(int). (The default value for max is 100.)
     * @param fromUser True if the progress change was initiated by the user.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is not checked, so programmatic setProgress calls update the fields just like
        // drags do.
        if (seekBar == seekBarTime) {
            currentTime = progress;
            updateTimeText(progress);
        } else {
            // Example: progress 150 gives (150 + 700) / 1000 = 0.85x; speed changes leave the time
            // text alone.
            speed = ((progress * 1.0f + SPEED_OFFSET) * 1.0f / 1000);
        }
        // Repaints after every change so the reset and time-label colours follow the new values.
        refreshButtonStates();
    }

    /**
     * onSave receives the time in milliseconds, the repeat count, the speed multiplier, true for
     * English, and the anchor state.
     */
    public interface PageSettingListener {
        void onCancel();

        void onSave(int time, int repeatCount, float speed, boolean pronounceFlag,
                    boolean anchorOpenFlag);

        void onAnchorToggled(boolean enabled);

    }

    /**
     * onShow fires when the show animation starts and onHide when the hide animation ends.
     */
    public interface AnimationCallback {
        void onShow();

        void onHide();
    }

}
