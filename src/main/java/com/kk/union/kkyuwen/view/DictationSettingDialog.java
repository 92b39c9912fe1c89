/*
 * Shows a dialog pinned to the bottom of the screen for dictation settings: a seek bar for the
 * interval, three buttons each for the expression count and the repeat count, and two type
 * choices. show binds every view and starts editing a new DictationConfig built from the given
 * config. It then paints each control from that config. The click and seek-bar handlers write
 * straight into that object and set settingChanged. Confirm saves through DictationSettings only
 * when something changed and passes the edited object and the save result to the callback; cancel,
 * from the cancel text or the dialog's cancel event, passes it with false.
 */
package com.kk.union.kkyuwen.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.kkyuwen.storage.DictationSettings;
import com.kk.union.kkyuwen.storage.DictationSettings.DictationConfig;
import com.kk.union.util.Logger2;
import com.kk.union.util.UiUtil;

/**
 * 语文听写设置
 */
public class DictationSettingDialog implements DialogInterface.OnCancelListener,
        View.OnClickListener,
        SeekBar.OnSeekBarChangeListener{

    /**
     * Used for colour lookup and for saving on confirm.
     */
    private Context context;
    private Dialog dialog;
    /**
     * Its progress is the interval inverted, progress = MAX_PROGRESS - interval, so dragging right
     * shortens the interval.
     */
    private SeekBar intervalSeekBar;
    private Button expressionCountOneButton;
    private Button expressionCountTwoButton;
    private Button expressionCountThreeButton;
    private Button repeatCountOneButton;
    private Button repeatCountTwoButton;
    private Button repeatCountThreeButton;
    private TextView cancelText;
    private TextView confirmText;
    private TextView expressionTypeText;
    private TextView dictationTypeText;
    private TextView testText;

    private RelativeLayout expressionCountContainer;
    private RelativeLayout typeContainer;

    /**
     * The config being edited; show replaces it, and every handler writes into it directly.
     */
    private DictationConfig settingInfo;
    private DictationSettingCallback callback;
    /**
     * Set once the user touches any control; confirm saves only when it is true. Changes that show
     * makes itself never set it.
     */
    private boolean settingChanged;

    /**
     * Seek-bar range; onProgressChanged keeps the interval within 1..MAX_PROGRESS-1.
     */
    private static final int MAX_PROGRESS = 10000;
    public void setCallback( DictationSettingCallback callback) {
        this.callback = callback;
    }

    /**
     * show overwrites this value, so it only matters to code that reads settingInfo before show
     * runs.
     */
    public void setSettingInfo(DictationConfig config) {
        settingInfo = config;
    }

    /**
     * Inflates the dialog under the YuwenDictationAnim theme; the views are looked up later, in
     * show.
     */
    public DictationSettingDialog(Context context) {
        this.context = context;
        dialog = new Dialog(new ContextThemeWrapper(this.context, R.style.YuwenDictationAnim));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.yuwen_dictation_setting_dialog);
    }

    /**
     * Each call binds the views and listeners again and resets settingChanged, so reopening starts
     * from the given config with no pending change. A callback must be set before the user can
     * cancel or confirm, since both call it.
     */
    public void show(DictationConfig config) {
        intervalSeekBar = (SeekBar) dialog.findViewById(R.id.dictation_setting_dialog_interval_seekbar);

        expressionCountOneButton = (Button) dialog.findViewById(R.id.btn_expression_count_one);
        expressionCountTwoButton = (Button) dialog.findViewById(R.id.btn_expression_count_two);
        expressionCountThreeButton = (Button) dialog.findViewById(R.id.btn_expression_count_three);

        repeatCountOneButton = (Button) dialog.findViewById(R.id.btn_repeat_count_one);
        repeatCountTwoButton = (Button) dialog.findViewById(R.id.btn_repeat_count_two);
        repeatCountThreeButton = (Button) dialog.findViewById(R.id.btn_repeat_count_three);

        expressionTypeText = (TextView) dialog.findViewById(R.id.dictation_setting_dialog_type_expression);
        dictationTypeText = (TextView) dialog.findViewById(R.id.dictation_setting_dialog_type_dictation);

        cancelText = (TextView) dialog.findViewById(R.id.dictation_setting_dialog_button_cancel);
        confirmText = (TextView) dialog.findViewById(R.id.dictation_setting_dialog_button_confirm);
        testText = (TextView) dialog.findViewById(R.id.dictation_ceshi);

        expressionCountContainer = (RelativeLayout) dialog.findViewById(R.id.expression_count_container);
        typeContainer = (RelativeLayout) dialog.findViewById(R.id.type_container);

        cancelText.setOnClickListener(this);
        confirmText.setOnClickListener(this);
        expressionTypeText.setOnClickListener(this);
        dictationTypeText.setOnClickListener(this);
        intervalSeekBar.setOnSeekBarChangeListener(this);

        expressionCountOneButton.setOnClickListener(this);
        expressionCountTwoButton.setOnClickListener(this);
        expressionCountThreeButton.setOnClickListener(this);

        repeatCountOneButton.setOnClickListener(this);
        repeatCountTwoButton.setOnClickListener(this);
        repeatCountThreeButton.setOnClickListener(this);

        // The maximum must be set before setProgress, otherwise a progress such as 7000 would be
        // clamped to the seek bar's earlier maximum.
        intervalSeekBar.setMax(MAX_PROGRESS);

        // The dialog edits this new object rather than the caller's reference, and it is the
        // object the callback receives.
        settingInfo = new DictationConfig(config);
        settingChanged = false;
        // Example: interval 3000 gives progress 7000. Setting the progress can fire
        // onProgressChanged, which may clamp the interval, but it never sets settingChanged.
        intervalSeekBar.setProgress(MAX_PROGRESS - settingInfo.interval);

        // Paints the three selector groups from the config; a value outside a group's cases leaves
        // that group's buttons as they are.
        updateExpressionCount(settingInfo.expressionCount);
        updateRepeatCount(settingInfo.repeatNumber);
        updateDictationType(settingInfo.type);

        // 类型: 1 听写, 2 表达
        if (settingInfo.type == 1) {
            dictationTypeText.setSelected(true);
            expressionTypeText.setSelected(false);
        } else if (settingInfo.type == 2) {
            dictationTypeText.setSelected(false);
            expressionTypeText.setSelected(true);
        } else {
            // Any type other than 1 or 2 is only logged, and neither type text is marked selected.
            Logger2.error(" mSettingInfo.mDictationType is error!");
        }
        // The debug text shows the raw interval; it is visible only when Logger2 reports debug
        // mode.
        testText.setText("" + settingInfo.interval);

        // Sizes and places the window before it is shown.
        adjustWindow();
        dialog.setOnCancelListener(this);
        dialog.show();

        if (Logger2.isDebug()) {
            testText.setVisibility(android.view.View.VISIBLE);
        } else {
            testText.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * Pins the dialog to the bottom edge and stretches it to full width. Clearing the decor view
     * padding removes the default inset so the content reaches both sides.
     */
    private void adjustWindow() {
        Window w = dialog.getWindow();

        w.setGravity(Gravity.BOTTOM);

        View decorView = w.getDecorView();
        decorView.setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams p = w.getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        w.setAttributes(p);
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // settingInfo is null until show assigns it, and progress events that arrive before then
        // are ignored.
        if(settingInfo == null) {
            return;
        }
        if (seekBar.equals(intervalSeekBar) ) {
            if (progress == 0) {
                progress = 1;
            }
            if (progress == MAX_PROGRESS) {
                progress = MAX_PROGRESS -1;
            }
            settingInfo.interval = (MAX_PROGRESS - progress);
            testText.setText("" + settingInfo.interval);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        settingChanged = true;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Fires on back press or a touch outside the dialog, and reports the edited config with false,
     * so nothing is saved.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        callback.onResult(settingInfo, false);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(expressionTypeText)) {
            settingChanged = true;
            settingInfo.type = 2;
            dictationTypeText.setSelected(false);
            expressionTypeText.setSelected(true);
            selectDictationType(v);

        } else if (v.equals(dictationTypeText)) {
            settingChanged = true;
            settingInfo.type = 1;
            dictationTypeText.setSelected(true);
            expressionTypeText.setSelected(false);
            selectDictationType(v);

        } else if (v.equals(cancelText)) {
            // Cancel never saves, even after changes, but the caller still receives the edited
            // object.
            callback.onResult(settingInfo, false);
            dismiss();
        } else if (v.equals(confirmText)) {
            // success is the save result when something changed, and false when nothing did, so
            // false alone does not show that a save failed.
            boolean result = settingChanged ? DictationSettings.saveDictationConfig(context, settingInfo) : false;
            callback.onResult(settingInfo, result);
            dismiss();
        } else if (v.equals(expressionCountOneButton)
                || v.equals(expressionCountTwoButton)
                || v.equals(expressionCountThreeButton)) {
            settingChanged = true;
            selectExpressionCount(v);
        }  else if (v.equals(repeatCountOneButton)
                || v.equals(repeatCountTwoButton)
                || v.equals(repeatCountThreeButton)) {
            settingChanged = true;
            selectRepeatCount(v);
        }
    }



    /*
     * 听写类型（选择表达式或听写的时候调用）
     */
    private void selectDictationType(View v) {
        // Any view other than dictationTypeText is treated as the expression type, 2.
        if (v.equals(dictationTypeText)) {
            updateDictationType(1);
        } else {
            updateDictationType(2);
        }
    }

    /**
     * Stores the type and paints the chosen entry white on the selected background and the other
     * in the default colour on the plain background. Types other than 1 and 2 are stored but
     * repaint nothing.
     */
    private void updateDictationType(int type) {
        // Default text colour for unselected entries, resolved through UiUtil.getColor2 from the
        // selector resource.
        int textColor = UiUtil.getColor2(context, R.drawable
                .yyk_selector_button_page_setting_defualt);
        settingInfo.type = type;
        switch (type) {
            case 1:

                dictationTypeText.setTextColor(Color.WHITE);
                dictationTypeText.setBackgroundResource(R.drawable.yyk_shape_page_stting_selected_button_bg);
                expressionTypeText.setTextColor(textColor);
                expressionTypeText.setBackgroundResource(R.drawable.shape_page_stting_button_bg);
                break;
            case 2:

                expressionTypeText.setTextColor(Color.WHITE);
                expressionTypeText.setBackgroundResource(R.drawable
                        .yyk_shape_page_stting_selected_button_bg);
                dictationTypeText.setTextColor(textColor);
                dictationTypeText.setBackgroundResource(R.drawable.shape_page_stting_button_bg);
                break;
        }
    }

    /**
     * 听词语个数
     *
     * @param v
     */
    private void selectExpressionCount(View v) {
        // Stays 0 only if v is none of the three buttons. onClick only calls this with one of
        // them, so the stored count is 1..3.
        int expressionCount = 0;
        if (v.equals(expressionCountOneButton)) {
            expressionCount = 1;
        } else if (v.equals(expressionCountTwoButton)) {
            expressionCount = 2;
        } else if (v.equals(expressionCountThreeButton)) {
            expressionCount = 3;
        }
        settingInfo.expressionCount = expressionCount;
        updateExpressionCount(expressionCount);
    }

    /**
     * Highlights exactly one of the three buttons for counts 1..3; any other count leaves all
     * three as they were.
     */
    private void updateExpressionCount(int expressionCount) {
        int textColor = UiUtil.getColor2(context, R.drawable
                .yyk_selector_button_page_setting_defualt);
        switch (expressionCount) {
            case 1:

                expressionCountOneButton.setTextColor(Color.WHITE);
                expressionCountOneButton.setBackgroundResource(R.drawable.yyk_shape_page_stting_selected_button_bg);

                expressionCountTwoButton.setTextColor(textColor);
                expressionCountTwoButton.setBackgroundResource(R.drawable.shape_page_stting_button_bg);

                expressionCountThreeButton.setTextColor(textColor);
                expressionCountThreeButton.setBackgroundResource(R.drawable.shape_page_stting_button_bg);

                break;
            case 2:

                expressionCountOneButton.setTextColor(textColor);
                expressionCountOneButton.setBackgroundResource(R.drawable.shape_page_stting_button_bg);

                expressionCountTwoButton.setTextColor(Color.WHITE);
                expressionCountTwoButton.setBackgroundResource(R.drawable.yyk_shape_page_stting_selected_button_bg);

                expressionCountThreeButton.setTextColor(textColor);
                expressionCountThreeButton.setBackgroundResource(R.drawable.shape_page_stting_button_bg);

                break;
            case 3:

                expressionCountOneButton.setTextColor(textColor);
                expressionCountOneButton.setBackgroundResource(R.drawable.shape_page_stting_button_bg);

                expressionCountTwoButton.setTextColor(textColor);
                expressionCountTwoButton.setBackgroundResource(R.drawable.shape_page_stting_button_bg);

                expressionCountThreeButton.setTextColor(Color.WHITE);
                expressionCountThreeButton
                        .setBackgroundResource(R.drawable.yyk_shape_page_stting_selected_button_bg);

                break;


        }
    }

    /**
     * Same mapping as selectExpressionCount: buttons one, two and three give 1, 2 and 3, and any
     * other view gives 0.
     */
    private void selectRepeatCount(View v) {
        int repeatCount = 0;
        if (v.equals(repeatCountOneButton)) {
            repeatCount = 1;
        } else if (v.equals(repeatCountTwoButton)) {
            repeatCount = 2;
        } else if (v.equals(repeatCountThreeButton)) {
            repeatCount = 3;
        }
        settingInfo.repeatNumber = repeatCount;
        updateRepeatCount(repeatCount);

    }


    /**
     * Mirrors updateExpressionCount for the repeat buttons, and counts outside 1..3 change
     * nothing.
     */
    private void updateRepeatCount(int repeatCount) {
        int textColor = UiUtil.getColor2(context, R.drawable
                .yyk_selector_button_page_setting_defualt);
        switch (repeatCount) {
            case 1:

                repeatCountOneButton.setTextColor(Color.WHITE);
                repeatCountOneButton.setBackgroundResource(R.drawable.yyk_shape_page_stting_selected_button_bg);


                repeatCountTwoButton.setTextColor(textColor);
                repeatCountTwoButton.setBackgroundResource(R.drawable.shape_page_stting_button_bg);

                repeatCountThreeButton.setTextColor(textColor);
                repeatCountThreeButton.setBackgroundResource(R.drawable.shape_page_stting_button_bg);

                break;
            case 2:
                repeatCountOneButton.setTextColor(textColor);
                repeatCountOneButton.setBackgroundResource(R.drawable.shape_page_stting_button_bg);

                repeatCountTwoButton.setTextColor(Color.WHITE);
                repeatCountTwoButton.setBackgroundResource(R.drawable.yyk_shape_page_stting_selected_button_bg);

                repeatCountThreeButton.setTextColor(textColor);
                repeatCountThreeButton.setBackgroundResource(R.drawable.shape_page_stting_button_bg);


                break;
            case 3:
                repeatCountOneButton.setTextColor(textColor);
                repeatCountOneButton.setBackgroundResource(R.drawable.shape_page_stting_button_bg);


                repeatCountTwoButton.setTextColor(textColor);
                repeatCountTwoButton.setBackgroundResource(R.drawable.shape_page_stting_button_bg);


                repeatCountThreeButton.setTextColor(Color.WHITE);
                repeatCountThreeButton
                        .setBackgroundResource(R.drawable.yyk_shape_page_stting_selected_button_bg);


                break;


        }
    }

    /**
     * 隐藏听写类型和词语个数的容器
     *
     * @param isFromDesk true 时隐藏
     */
    public void hideContainers(boolean isFromDesk) {
        // show must have bound the containers first. false leaves both containers as they are and
        // never makes them visible.
        if (isFromDesk) {
            typeContainer.setVisibility(android.view.View.GONE);
            expressionCountContainer.setVisibility(android.view.View.GONE);
        }
    }


    /**
     * Called when the dialog closes with the edited config. success is true only when confirm ran
     * after a change and saveDictationConfig returned true.
     */
    public interface DictationSettingCallback {
        void onResult(DictationConfig info, boolean success);
    }


}
