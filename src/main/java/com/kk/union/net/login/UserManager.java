/*
 * Keeps one process-wide LoginUserInfo for the signed-in user. getInstance builds the singleton,
 * which loads the saved record. isLogined then checks that record statically, and saveUserInfo
 * updates and persists it. logout clears the record, signs out of QQ when QQ is the stored login
 * type, and then clears the stored type.
 */
package com.kk.union.net.login;

import android.content.Context;
import android.text.TextUtils;

import com.kk.union.util.AppSettings;

/**
 * 用户管理类,管理用户信息的保存与清理
 */
public class UserManager{

    private final Context mContext;
    private static UserManager instance;
    /**
     * Static and set only by the constructor, so isLogined returns false until getInstance has
     * been called once.
     */
    private static ThirdPartyLoginRet.LoginUserInfo userInfo;
    public static UserManager getInstance(Context context){
        if(instance == null)
            instance = new UserManager(context);
        return instance;
    }

    private UserManager(Context context){
        this.mContext = context.getApplicationContext();
        userInfo = new ThirdPartyLoginRet.LoginUserInfo(mContext);
    }

    /**
     * 判断用户是否已登录
     * @return true:已登录
     *          false:未登录
     */
    public static boolean isLogined(){
        // Both kkssid and token must be non-empty, so the blank record left by clearUserInfo
        // counts as logged out.
        return (userInfo!=null && !TextUtils.isEmpty(userInfo.getKkssid()) && !TextUtils.isEmpty(userInfo.getToken()));
    }

    /**
     * 登出
     */
    public void logout(){
        clearUserInfo();
        // Must be read before clearLoginType below blanks it.
        String loginType = AppSettings.getLoginType(mContext);
        if(loginType.equals(AbstractThirdPartyLogin.LOGIN_TYPE_QQ)){
            QQLogin login = new QQLogin(mContext);
            login.doLogout();
        }else if(loginType.equals(AbstractThirdPartyLogin.LOGIN_TYPE_SINA)){

        }else if(loginType.equals(AbstractThirdPartyLogin.LOGIN_TYPE_WEIXIN)){

        }else if(loginType.equals(AbstractThirdPartyLogin.LOGIN_TYPE_KKDICT)){

        }
        clearLoginType();
    }
    /**
     * 获取用户信息
     */
    public ThirdPartyLoginRet.LoginUserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * 存储用户信息
     */
    public void saveUserInfo(String kkssid, String nickname, String portrait, String token, int type){
        userInfo.setKkssid(kkssid);
        userInfo.setNickname(nickname);
        userInfo.setPortrait(portrait);
        userInfo.setToken(token);
        // The type argument is stored in the gender field.
        userInfo.setGender(type);
        // grade and identity are saved with their previous values.
        userInfo.saveUserInfo();
    }

    /**
     * 清理存储用户信息
     */
    private void clearUserInfo(){
        if(userInfo != null)
            userInfo.clearUserInfo();
    }

    /**
     * 清理存储的登录方式
     */
    private void clearLoginType(){
        AppSettings.setLoginType(mContext,"");
    }
}
