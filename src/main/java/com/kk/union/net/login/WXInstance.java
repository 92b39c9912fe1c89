/*
 * Drives WeChat login in two steps. doLogin registers with the WeChat client and sends an
 * authorization request. getAccessToken then exchanges the authorization code that comes back for
 * an access token at the WeChat OAuth endpoint. It reports loginSuccess with the openid and token,
 * or loginError, to the inherited listener. The object is a lazily created singleton, and quit
 * releases the SDK handle, the listener and the singleton so the next getInstance starts fresh.
 */
package com.kk.union.net.login;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.kk.union.R;
import com.kk.union.util.ToastFacade;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.ValueHolder;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WXInstance extends AbstractThirdPartyLogin {
    private static final String GRANT_TYPE = "grant_type";
    private static final String CODE = "code";
    private static final String SECRET = "secret";
    private static final String APPID = "appid";
    private static final String ACCESS_TOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/access_token?";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String OPENID = "openid";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String REFRESH_TOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/refresh_token?";
    private static final String GET_USER_INFO_URL = " https://api.weixin.qq.com/sns/userinfo?";
    private static WXInstance instance;

    private WXInstance(){};

    public static WXInstance getInstance(){
        if(instance == null)
            instance = new WXInstance();
        return instance;
    }

    public void doLogin(Context context){
        SendAuth.Req req = new SendAuth.Req();
        // IWXAPI 是第三方app和微信通信的openapi接口
        api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", false);

        // Without the WeChat app installed nothing is sent: the user sees a toast and the listener
        // gets no callback.
        if(!api.isWXAppInstalled()){
            //提醒用户没有安装微信
            ToastFacade.makeToastFromRes(context, R.string.pls_install_wx, Toast.LENGTH_SHORT).show();
        } else {
            api.registerApp("YOUR_WX_APP_ID");
            // snsapi_userinfo asks for the user-info permission, and WeChat sends the state value
            // back with its response.
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_login_info";
            api.sendReq(req);
        }

    }

    /**
     * Set only by doLogin; it stays null if doLogin was never called, which quit checks for.
     */
    private IWXAPI api;
    public void getAccessToken(String code){
        Log.v("log", "num:"+new Throwable().getStackTrace()[0].getLineNumber()+" code:" + code);
        ValueHolder<String> result = new ValueHolder<String>(null);
        // The body is written into result and the HTTP status is returned. The code is appended to
        // the URL as it was received.
        int statusCode = DisplayUtils.fetchUrlInto(ACCESS_TOKEN_URL
                + "appid=YOUR_WX_APP_ID"
                + "&secret=YOUR_WX_APP_SECRET"
                + "&code="
                + code
                + "&grant_type=authorization_code", result);
        // A status other than 200, or an empty body, is reported as a WeChat login error.
        if(statusCode == 200 && !TextUtils.isEmpty(result.value)){
            Log.v("log", "num:"+new Throwable().getStackTrace()[0].getLineNumber()+" result.value length:" + result.value.length());
            getAccessTokenFromJson(result.value);
        }else if(onLoginStateListener != null)
            onLoginStateListener.loginError(LOGIN_TYPE_WEIXIN);
    }

    private void getAccessTokenFromJson(String result){
        try {
            JSONObject object = new JSONObject(result);
            // A body without access_token or openid, such as an error reply, throws JSONException
            // and becomes loginError.
            String accessToken = object.getString(ACCESS_TOKEN);
            String openid = object.getString(OPENID);

            if(onLoginStateListener != null)
                onLoginStateListener.loginSuccess(LOGIN_TYPE_WEIXIN, openid, accessToken);

        } catch (JSONException e) {
            e.printStackTrace();
            if(onLoginStateListener != null)
                onLoginStateListener.loginError(LOGIN_TYPE_WEIXIN);
        }

    }

    public void quit(){
        if(api != null){
            api.unregisterApp();
            api.detach();
            api = null;
        }
        // Because the listener and singleton are dropped, callers must call getInstance and set a
        // listener again before the next login.
        onLoginStateListener = null;
        instance = null;
    }
}
