/*
 * Base for most screens in this package: it adds toast shortcuts and re-applies the window-fitting
 * flag on resume. On resume it sets fitsSystemWindows on the first child of the content root,
 * using shouldFitSystemWindows as the value. This happens whenever the immersive setting is on,
 * the device check passes or the SDK is KitKat or newer.
 */
package com.kk.union.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;

import com.kk.union.util.AppConfig;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.UiUtil;

public class BaseActivity extends BaseFragmentActivity {
    
    /**
     * Activity lifecycle
     */ 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    protected void onPause() {
        super.onPause();
    }
    
    protected void onResume() {
        super.onResume();
        if(AppConfig.immersiveStatusBar) {
            // super.onResume has already applied the same flag under the same conditions, and a
            // subclass overriding shouldFitSystemWindows changes the value used by both calls.
            setPoemFlag(shouldFitSystemWindows());
        } else if (DisplayUtils.isMeizuAboveKitKat()) {
            setPoemFlag(shouldFitSystemWindows());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	setPoemFlag(shouldFitSystemWindows());
		}
    }
    
    @Override
    protected boolean shouldFitSystemWindows() {
        return true;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setPoemFlag(boolean param) {
        // Only the first child of the content root is touched, and any exception here is swallowed
        // so resuming never fails on it.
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

    /**
     * Both helpers show a centered message through UiUtil; this one takes a string resource id,
     * the next one plain text.
     */
    protected void showToastRes(int resId) {
        UiUtil.showCenteredToast(this, resId);
    }

    protected void showToast(String message) {
        UiUtil.showCenteredText(this, message);
    }
}
