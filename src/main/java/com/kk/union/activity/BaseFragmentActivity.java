/*
 * Hooks analytics and error reporting into the activity lifecycle and sets up the status bar for
 * every screen built on it. onCreate switches the status bar to dark icons. onResume re-applies
 * fitsSystemWindows to the first child of the content root. Both run under the same condition: the
 * immersive setting, the device check, or KitKat or newer. onPause and onResume report page end
 * and page start using the runtime class name, so each subclass is tracked under its own name.
 */
package com.kk.union.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;

import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.DisplayUtils;
import com.kk.union.view.StatusBarHelper;
import com.umeng.analytics.MobclickAgent;

public class BaseFragmentActivity extends BaseVolumnDialogActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because of the last clause, every device on KitKat or newer takes this branch whatever
        // the other two checks return.
        if (AppConfig.immersiveStatusBar || DisplayUtils.isMeizuAboveKitKat()
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StatusBarHelper.setStatusBarDarkIcons(true, this);
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
        ErrorReporter.onPause(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName());
        ErrorReporter.onResume(this);
        ErrorReporter.onEvent(this, "true_activity_resume");

        if (AppConfig.immersiveStatusBar) {
            setPoemFlag(shouldFitSystemWindows());
        } else if (DisplayUtils.isMeizuAboveKitKat()) {
            setPoemFlag(shouldFitSystemWindows());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	setPoemFlag(shouldFitSystemWindows());
		}
    }
    
    /**
     * Subclasses return false to let their layout extend under the status bar; the value is read
     * again on each resume.
     */
    protected boolean shouldFitSystemWindows() {
        return true;
    }
    
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setPoemFlag(boolean param) {
        // Exceptions are swallowed, so a missing content child never breaks resuming.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                ViewGroup localView = (ViewGroup) findViewById(android.R.id.content);
                if (localView.getChildAt(0) != null) {
                    localView.getChildAt(0).setFitsSystemWindows(param);
                }
            }
        } catch (Exception e) {
            StackTraceElement stack = (new Throwable()).getStackTrace()[0];
            String place = stack.getFileName() + ":" + stack.getLineNumber();
            String msg = e.toString();
        }
    }
}
