/*
 * Maps twelve integer grade ids, 1 to 12, to string resources: a display name, and a server name
 * used in both directions. getServerGradeName and getGradeIdFromServer invert each other for ids 1
 * to 12 as long as the twelve server strings differ. Unknown values fall through with a
 * Logger2.trace() call rather than an exception from this class. The stage, switch and key
 * constants are defined here but not read by these methods.
 */
package com.kk.union.util;

import android.content.Context;

import com.kk.union.R;

public class GradeUtils {
    /**
     * String keys for press, stage, grade, subject, source and switch values; nothing in this
     * class reads them.
     */
    public static final String PRESS_ID = "press_id";
    public static final String PRESS_NAME = "press_name";
    public static final String STAGE_ID = "stage_id";
    public static final String GRADE_ID = "grade_id";
    public static final String SUBJECT_ID = "subject_id";
    public static final String FROM_ID = "from_id";
    public static final String IS_SWITCH = "is_switch";

    /**
     * Stage and switch codes; this class only defines them.
     */
    public static final int STAGE_NONE = 0;
    public static final int STAGE_PRIMARY = 1;
    public static final int STAGE_SECONDARY = 2;
    public static final int SWITCH_ON = 1;
    public static final int SWITCH_OFF = 2;
    /**
     * E1-E6 are 1-6, M1-M3 are 7-9 and H1-H3 are 10-12. Each switch and if-chain below covers
     * exactly these twelve values, so adding a grade means adding a case to all three methods.
     */
    public static final int GRADE_E1 = 1;
    public static final int GRADE_E2 = 2;
    public static final int GRADE_E3 = 3;
    public static final int GRADE_E4 = 4;
    public static final int GRADE_E5 = 5;
    public static final int GRADE_E6 = 6;
    public static final int GRADE_M1 = 7;
    public static final int GRADE_M2 = 8;
    public static final int GRADE_M3 = 9;
    public static final int GRADE_H1 = 10;
    public static final int GRADE_H2 = 11;
    public static final int GRADE_H3 = 12;

    public static String getGradeName(Context context, int gradeId) {
        // resId stays 0 when gradeId matches no case, since this switch has no default; that 0 is
        // the signal for the trace below.
        int resId = 0;
        switch (gradeId) {
            case GRADE_E1:
                resId = R.string.grade_1;
                break;
            case GRADE_E2:
                resId = R.string.grade_2;
                break;
            case GRADE_E3:
                resId = R.string.grade_3;
                break;
            case GRADE_E4:
                resId = R.string.grade_4;
                break;
            case GRADE_E5:
                resId = R.string.grade_5;
                break;
            case GRADE_E6:
                resId = R.string.grade_6;
                break;
            case GRADE_M1:
                resId = R.string.grade_7_name;
                break;
            case GRADE_M2:
                resId = R.string.grade_8_name;
                break;
            case GRADE_M3:
                resId = R.string.grade_9_name;
                break;
            case GRADE_H1:
                resId = R.string.grade_10_name;
                break;
            case GRADE_H2:
                resId = R.string.grade_11_name;
                break;
            case GRADE_H3:
                resId = R.string.grade_12_name;
                break;
        }
        if (resId == 0) {
            Logger2.trace();
        }
        // For an unknown id the 0 resId is still handed to UiUtil.getStringRes after the trace.
        return UiUtil.getStringRes(context, resId);
    }

    public static int getGradeIdFromServer(Context context, String serverName) {
        // 0 is the result for no match and is not one of the grade ids.
        int ret = 0;
        // Each branch loads one resource and compares it, so a name equal to server_grade_m2 costs
        // eight lookups and returns 8. The first equal string wins if two resources share a value.
        // equals is called on the resource string, so a null serverName never throws and gives 0.
        if (UiUtil.getStringRes(context, R.string.server_grade_e1).equals(serverName)) {
            ret = GRADE_E1;
        } else if (UiUtil.getStringRes(context, R.string.server_grade_e2).equals(serverName)) {
            ret = GRADE_E2;
        } else if (UiUtil.getStringRes(context, R.string.server_grade_e3).equals(serverName)) {
            ret = GRADE_E3;
        } else if (UiUtil.getStringRes(context, R.string.server_grade_e4).equals(serverName)) {
            ret = GRADE_E4;
        } else if (UiUtil.getStringRes(context, R.string.server_grade_e5).equals(serverName)) {
            ret = GRADE_E5;
        } else if (UiUtil.getStringRes(context, R.string.server_grade_e6).equals(serverName)) {
            ret = GRADE_E6;
        } else if (UiUtil.getStringRes(context, R.string.server_grade_m1).equals(serverName)) {
            ret = GRADE_M1;
        } else if (UiUtil.getStringRes(context, R.string.server_grade_m2).equals(serverName)) {
            ret = GRADE_M2;
        } else if (UiUtil.getStringRes(context, R.string.server_grade_m3).equals(serverName)) {
            ret = GRADE_M3;
        } else if (UiUtil.getStringRes(context, R.string.server_grade_h1).equals(serverName)) {
            ret = GRADE_H1;
        } else if (UiUtil.getStringRes(context, R.string.server_grade_h2).equals(serverName)) {
            ret = GRADE_H2;
        } else if (UiUtil.getStringRes(context, R.string.server_grade_h3).equals(serverName)) {
            ret = GRADE_H3;
        } else {
            Logger2.trace();
        }
        return ret;
    }

    /**
     * Unlike the other two methods, this one reads resources through AppConfig.appContext, so that
     * field must be set before the call.
     */
    public static String getServerGradeName(int gradeId) {
        int resId = 0;
        switch (gradeId) {
            case GRADE_E1:
                resId = R.string.server_grade_e1;
                break;
            case GRADE_E2:
                resId = R.string.server_grade_e2;
                break;
            case GRADE_E3:
                resId = R.string.server_grade_e3;
                break;
            case GRADE_E4:
                resId = R.string.server_grade_e4;
                break;
            case GRADE_E5:
                resId = R.string.server_grade_e5;
                break;
            case GRADE_E6:
                resId = R.string.server_grade_e6;
                break;
            case GRADE_M1:
                resId = R.string.server_grade_m1;
                break;
            case GRADE_M2:
                resId = R.string.server_grade_m2;
                break;
            case GRADE_M3:
                resId = R.string.server_grade_m3;
                break;
            case GRADE_H1:
                resId = R.string.server_grade_h1;
                break;
            case GRADE_H2:
                resId = R.string.server_grade_h2;
                break;
            case GRADE_H3:
                resId = R.string.server_grade_h3;
                break;
            default:
                // Unknown ids only log here; resId stays 0 and is still passed to getString below,
                // so callers should pass one of the twelve GRADE_ ids.
                Logger2.trace();
        }
        return AppConfig.appContext.getResources().getString(resId);
    }

}
