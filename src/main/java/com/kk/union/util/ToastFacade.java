/*
 * Thin wrappers over Toast.makeText, one for text and one for a string resource.
 */
package com.kk.union.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Makes the app's toasts; the caller shows them.
 */
public class ToastFacade {

    public static Toast makeToast(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    /**
     * resId must name a string resource; Toast.makeText throws Resources.NotFoundException
     * otherwise.
     */
    public static Toast makeToastFromRes(Context context, int resId, int duration) {
        return Toast.makeText(context, resId, duration);
    }
}
