/*
 * Records a resume event and session timing through ErrorReporter, then leaves at once by calling
 * onBackPressed from onResume. It sets no content view and saves no instance state, so it never
 * shows a screen of its own.
 */
package com.kk.union.activity;

import android.app.Activity;
import android.os.Bundle;

import com.kk.union.log.ErrorReporter;

public class SystemSettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 不保存任何状态
    }


    @Override
    protected void onResume() {
        super.onResume();
        ErrorReporter.onEvent(this, "system_setting_resume");
        ErrorReporter.onResume(this);
        // 统计后立即返回
        SystemSettingActivity.this.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ErrorReporter.onPause(this);
    }

}
