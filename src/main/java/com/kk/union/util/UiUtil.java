/*
 * Stateless static helpers that read from the given Context or Activity's resources and window.
 * The toast methods create and show at once with LENGTH_SHORT. showShortToast, showToast(int) and
 * showToastRes do exactly the same.
 */
package com.kk.union.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.kk.union.view.CommonAlertDialog;

/**
 * Small screen helpers: dp conversion, colours and strings from resources, toasts and the yes/no
 * dialog.
 */
public class UiUtil {

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to nearest for non-negative results. For example,
        // 10dp at density 1.5 is 15.0, giving 15, and 3dp at 1.5 is 4.5, giving 5.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }

    public static int getColor(Context context, int colorRes) {
        return context.getResources().getColor(colorRes);
    }

    /**
     * The default colour of a colour or of a colour selector (which may stand in drawable/).
     */
    public static int getColor2(Context context, int res) {
        // getColorStateList also accepts a plain colour, so one call serves both cases.
        // getDefaultColor is the colour of the default state.
        return context.getResources().getColorStateList(res).getDefaultColor();
    }

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Fills metrics from the activity's default display. The height is read the same way
        // below.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static String getStringRes(Context context, int resId) {
        return context.getResources().getString(resId);
    }

    public static void showCenteredToast(Context context, int resId) {
        // Resolves the string first, so both centred variants share showCenteredText.
        showCenteredText(context, context.getString(resId));
    }

    public static void showCenteredText(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        // Zero offsets place the toast at the exact centre.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showShortToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToastRes(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * A yes/no dialog with the text messageRes; the ok button reads okTextRes and runs okListener.
     */
    public static void showConfirmDialog(Context context, int messageRes, int okTextRes,
            View.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        CommonAlertDialog dialog = new CommonAlertDialog(context);
        // messageRes is shown through the dialog's title setter.
        dialog.setTitleRes(messageRes);
        dialog.setOkTextRes(okTextRes);
        dialog.setOkClickListener(okListener);
        dialog.setCancelListener(cancelListener);
        dialog.show();
    }
}
