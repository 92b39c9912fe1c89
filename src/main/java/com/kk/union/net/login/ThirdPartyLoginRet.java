/*
 * Models the server's login reply (status, message and a LoginUserInfo payload) and also serves as
 * local storage for the signed-in user. LoginUserInfo turns its fields into a "key=value;" string
 * with toString, and saveUserInfo writes that string through AppSettings. getUserInfo parses the
 * string back in a fixed key order. The Context constructor loads the stored record at once, and
 * clearUserInfo resets every field to its default before writing the blank record back.
 */
package com.kk.union.net.login;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppSettings;
import com.kk.union.util.Logger2;

public class ThirdPartyLoginRet {
    private int status;
    private String message;
    /**
     * Gson fills this from the reply's data object, and it stays null when the reply has none.
     */
    private LoginUserInfo data;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public LoginUserInfo getData() {
        return data;
    }

    public void setData(LoginUserInfo data) {
        this.data = data;
    }

    public static class LoginUserInfo {
        private String kkssid;
        private String nickname;
        private String portrait;//" 头像
        private String token;
        private int gender;//用户性别,默认0
        /**
         * -1 marks an unset identity; reset and failed parses restore it.
         */
        private int identity = -1;//用户身份, 默认-1
        private String grade;

        /**
         * Holds only the application context, so this object does not keep an Activity alive.
         */
        private Context mContext;

        /**
         * Gson builds payload objects through this constructor, which leaves mContext unset. Only
         * objects made with the Context constructor can save or reload.
         */
        private LoginUserInfo() {
        }

        public LoginUserInfo(Context context) {
            this.mContext = context.getApplicationContext();
            // Loading here means a new object already holds the last saved login.
            getUserInfo();
        }

        public String getKkssid() {
            return kkssid;
        }

        public void setKkssid(String kkssid) {
            this.kkssid = kkssid;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getPortrait() {
            return portrait;
        }

        public void setPortrait(String portrait) {
            this.portrait = portrait;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public int getGender() {
            return gender;
        }

        public void setGender(int gender) {
            this.gender = gender;
        }

        public int getIdentity() {
            return identity;
        }

        public void setIdentity(int identity) {
            this.identity = identity;
        }

        public String getGrade() {
            return grade;
        }

        public void setGrade(String grade) {
            this.grade = grade;
        }

        private void reset() {
            kkssid = "";
            nickname = "";
            portrait = "";
            token = "";
            gender = 0;
            identity = -1;
            grade = "";
        }

        //以 key=value; 的形式保存
        public void saveUserInfo() {
            // The whole serialized record is stored under the nickname setting, not just the
            // nickname.
            AppSettings.setNickname(mContext, toString());
        }

        /**
         * Each value is the text between the first '=' and the first ';' after the first match of
         * its key name following the previous value. Values are stored unescaped, so a value containing ';' is cut there on
         * reload.
         */
        public void getUserInfo() {
            String result = AppSettings.getNickname(mContext);
            // When nothing has been saved, the fields fall back to empty strings, gender 0 and
            // identity -1.
            if (TextUtils.isEmpty(result))
                reset();
            else {
                try {
                    int start = result.indexOf("kkssid");
                    int mid = result.indexOf("=", start);
                    // If no ';' follows, end is -1 and substring throws. The outer catch then
                    // keeps the fields parsed so far and leaves the rest as they were.
                    int end = result.indexOf(";", start);
                    // For "kkssid=ab;nickname=Li;..." start is 0, mid is 6 and end is 9, so kkssid
                    // becomes "ab".
                    kkssid = result.substring(mid + 1, end);

                    // Searching from the previous ';' skips earlier values, so a key name that
                    // appears inside an earlier value is not matched.
                    start = result.indexOf("nickname", end);
                    mid = result.indexOf("=", start);
                    end = result.indexOf(";", start);
                    nickname = result.substring(mid + 1, end);

                    start = result.indexOf("portrait", end);
                    mid = result.indexOf("=", start);
                    end = result.indexOf(";", start);
                    portrait = result.substring(mid + 1, end);

                    start = result.indexOf("token", end);
                    mid = result.indexOf("=", start);
                    end = result.indexOf(";", start);
                    token = result.substring(mid + 1, end);

                    start = result.indexOf("gender", end);
                    mid = result.indexOf("=", start);
                    end = result.indexOf(";", start);
                    try {
                        // Empty or non-numeric gender text falls back to 0 without stopping the
                        // rest of the parse.
                        String str = result.substring(mid + 1, end);
                        if (!TextUtils.isEmpty(str))
                            gender = Integer.parseInt(str);
                        else
                            gender = 0;
                    } catch (NumberFormatException e) {
                        gender = 0;
                    }

                    start = result.indexOf("identity", end);
                    mid = result.indexOf("=", start);
                    end = result.indexOf(";", start);
                    try {
                        // Empty or non-numeric identity text falls back to -1 in the same way.
                        String str = result.substring(mid + 1, end);
                        if (!TextUtils.isEmpty(str))
                            identity = Integer.parseInt(str);
                        else
                            identity = -1;
                    } catch (NumberFormatException e) {
                        identity = -1;
                    }

                    start = result.indexOf("grade", end);
                    mid = result.indexOf("=", start);
                    end = result.indexOf(";", start);
                    grade = result.substring(mid + 1, end);
                } catch (Exception e) {
                    // The failure is logged and reported under the settings-provider tags, and the
                    // object keeps whatever was parsed before it.
                    Logger2.log(e.toString());
                    StackTraceElement ste = new Throwable().getStackTrace()[0];
                    ErrorReporter.report(ste.getFileName()+":"+ste.getLineNumber(), e.toString(), "error_report_provider", "error_report_provider_key_setting");
                }
            }
        }

        public void clearUserInfo() {
            reset();
            // Writes the blank record, so a later getUserInfo reads empty strings instead of the
            // previous user.
            AppSettings.setNickname(mContext, toString());
        }

        @Override
        public String toString() {
            String pid = "";

            // Empty values and the literal text "null" are both written as empty. For example,
            // kkssid "ab" and token "t" with the rest at defaults give
            // "kkssid=ab;nickname=;portrait=;token=t;gender=0;identity=-1;grade=;".
            if (TextUtils.isEmpty(kkssid) || kkssid.equals("null"))
                pid += "kkssid=;";
            else
                pid += "kkssid=" + kkssid + ";";

            if (TextUtils.isEmpty(nickname) || nickname.equals("null"))
                pid += "nickname=;";
            else
                pid += "nickname=" + nickname + ";";

            if (TextUtils.isEmpty(portrait) || portrait.equals("null"))
                pid += "portrait=;";
            else
                pid += "portrait=" + portrait + ";";

            if (TextUtils.isEmpty(token) || token.equals("null"))
                pid += "token=;";
            else
                pid += "token=" + token + ";";

            pid += "gender=" + gender + ";";

            pid += "identity=" + identity + ";";

            if (TextUtils.isEmpty(grade) || grade.equals("null"))
                pid += "grade=;";
            else
                pid += "grade=" + grade + ";";

            // Only the length is logged, which keeps the token out of the log.
            Log.v("login", "num:" + new Throwable().getStackTrace()[0].getLineNumber() + " pid length:" + pid.length());
            return pid;
        }
    }
}
