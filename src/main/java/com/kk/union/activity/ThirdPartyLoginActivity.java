/*
 * Lets the user sign in with QQ, Weixin or Weibo, then trades the provider's openId and token for
 * an app account session. Each button click checks the network and starts that provider's login
 * with one shared listener. A success with a non-empty openId and token goes to loginAppServer,
 * which sends a tagged request. Every outcome becomes a message code that LoginMessageHandler
 * turns into a progress change or a centered toast. onActivityResult passes results to the Weibo
 * SSO handler, and onDestroy clears it, logs out of QQ and Weixin and cancels pending requests by
 * tag.
 */
package com.kk.union.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.union.R;
import com.kk.union.log.ErrorReporter;
import com.kk.union.net.login.AbstractThirdPartyLogin;
import com.kk.union.net.login.LoginThirdPartyRequest;
import com.kk.union.net.login.QQLogin;
import com.kk.union.net.login.ThirdPartyLoginRet;
import com.kk.union.net.login.UserManager;
import com.kk.union.net.login.WXInstance;
import com.kk.union.net.login.WeiboLogin;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.user.IdentityPrefs;
import com.kk.union.user.UserIdentityUpdater;
import com.kk.union.util.AppSettings;
import com.kk.union.util.Logger2;
import com.kk.union.util.NetworkUtils;
import com.kk.union.util.ToastFacade;
import com.kk.union.util.UiUtil;
import com.kk.union.util.UrlUtil;

import java.lang.ref.WeakReference;

/**
 * 第三方登陆
 */
public class ThirdPartyLoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Message codes posted to messageHandler; each one maps to exactly one toast in handleMessage.
     */
    private static final int MSG_LOGIN_SUCCESS = 100;
    private static final int MSG_LOGIN_FAIL = 101;
    private static final int MSG_QQ_FAIL = 102;
    private static final int MSG_WEIBO_FAIL = 103;
    private static final int MSG_WEIXIN_FAIL = 104;
    private static final int MSG_QQ_CANCEL = 105;
    private static final int MSG_WEIBO_CANCEL = 106;
    private static final int MSG_WEIXIN_CANCEL = 107;
    /**
     * Generic server-login failure, used for a null response, a 200 with no data or an empty
     * token, and a non-200 status without a message.
     */
    private static final int MSG_BBS_FAIL = 108;

    /**
     * Progress codes only toggle loadingProgress visibility and show no toast.
     */
    private static final int MSG_SHOW_PROGRESS = 109;
    private static final int MSG_HIDE_PROGRESS = 110;

    private TextView qqLoginButton;
    private TextView wxLoginButton;
    private TextView weiboLoginButton;
    private ProgressBar loadingProgress;
    private UserManager userManager;
    private LoginMessageHandler messageHandler;
    /**
     * Path joined to the account host when loginAppServer builds the request URL.
     */
    private final String loginApiUrlPath = "/api/oauth/login.do";
    /**
     * Tag set on each server-login request so onDestroy can cancel every pending one with a single
     * cancelAll call.
     */
    private final Object requestTag = new Object();

    /**
     * Cleared by the listener callbacks once a provider login has ended.
     */
    private boolean loginInProgress;
    // 登陆回调
    private AbstractThirdPartyLogin.onThirdPartyLoginStateListener loginStateListener =
            new AbstractThirdPartyLogin.onThirdPartyLoginStateListener() {

                // An empty openId or token is handled as a cancellation, so the user sees that
                // provider's cancel toast and no server request is made.
                @Override
                public void loginSuccess(String thirdType, String openID, String token) {
                    if (TextUtils.isEmpty(openID) || TextUtils.isEmpty(token)) {
                        sendLoginCancelMessage(thirdType);
                    } else {
                        loginAppServer(thirdType, token, openID);
                        loginInProgress = false;
                    }
                }

                @Override
                public void loginError(String thirdType) {
                    // Provider types are the strings "qq", "sina" (Weibo) and "weixin"; any other
                    // type posts no message.
                    if ("qq".equals(thirdType)) {
                        messageHandler.sendEmptyMessage(MSG_QQ_FAIL);
                    } else if ("sina".equals(thirdType)) {
                        messageHandler.sendEmptyMessage(MSG_WEIBO_FAIL);
                    } else if ("weixin".equals(thirdType)) {
                        messageHandler.sendEmptyMessage(MSG_WEIXIN_FAIL);
                    }
                    loginInProgress = false;
                }

                @Override
                public void loginCancel(String thirdType) {
                    sendLoginCancelMessage(thirdType);
                    loginInProgress = false;
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_third_party);
        // UserManager is fetched with the application context, not with this activity.
        userManager = UserManager.getInstance(getApplicationContext());
        // Handler is built in onCreate on the main thread, so toasts and progress changes run on
        // that thread's looper whichever thread posts them.
        messageHandler = new LoginMessageHandler(this);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.image_back).setOnClickListener(this);
        qqLoginButton = (TextView) findViewById(R.id.qq_login_btn);
        wxLoginButton = (TextView) findViewById(R.id.wx_login_btn);
        weiboLoginButton = (TextView) findViewById(R.id.weibo_login_btn);
        qqLoginButton.setOnClickListener(this);
        wxLoginButton.setOnClickListener(this);
        weiboLoginButton.setOnClickListener(this);
        loadingProgress = (ProgressBar) findViewById(R.id.login_loading_progress);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ErrorReporter.onEvent(this, "third_party_login_resume");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The back image is matched by id, while the provider buttons are matched by view
        // instance.
        if (id == R.id.image_back) {
            finish();
        } else if (v.equals(qqLoginButton)) {
            loginWithQQ();
        } else if (v.equals(wxLoginButton)) {
            loginWithWeixin();
        } else if (v.equals(weiboLoginButton)) {
            loginWithWeibo();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Weibo SSO returns its result to this activity; it is forwarded only while the static
        // handler is set, and onDestroy sets it to null.
        if (WeiboLogin.mSsoHandler != null) {
            WeiboLogin.mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    private void loginWithWeibo() {
        // With no network a toast is shown and no provider login starts; the other two providers
        // do the same check.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastFacade.makeToastFromRes(this, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
        } else {
            // A new WeiboLogin is made per click, while Weixin reuses a singleton whose listener
            // is replaced on each attempt.
            WeiboLogin mWeiboLogin = new WeiboLogin();
            mWeiboLogin.setOnLoginStateListener(loginStateListener);
            mWeiboLogin.doLogin(this);
        }
    }

    private void loginWithWeixin() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastFacade.makeToastFromRes(this, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
        } else {
            WXInstance.getInstance().setOnLoginStateListener(loginStateListener);
            WXInstance.getInstance().doLogin(getApplicationContext());
        }
    }

    private void loginWithQQ() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastFacade.makeToastFromRes(this, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
        } else {
            QQLogin qqlogin = new QQLogin(getApplicationContext());
            qqlogin.setOnLoginStateListener(loginStateListener);
            qqlogin.doLogin(this);
        }
    }

    /**
     * Maps a provider type to its cancel message; an unknown type posts nothing.
     */
    private void sendLoginCancelMessage(String thirdType) {
        if ("qq".equals(thirdType)) {
            messageHandler.sendEmptyMessage(MSG_QQ_CANCEL);
        } else if ("sina".equals(thirdType)) {
            messageHandler.sendEmptyMessage(MSG_WEIBO_CANCEL);
        } else if ("weixin".equals(thirdType)) {
            messageHandler.sendEmptyMessage(MSG_WEIXIN_CANCEL);
        }
    }

    private void loginAppServer(final String type, String token, String openId) {
        // The current app user is logged out before the request is sent, whatever its outcome.
        userManager.logout();

        messageHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);

        // Query parameters are added one at a time: appCode=union, then thirdType, openId and
        // token, and finally a random parameter.
        String apiUrl = UrlUtil.setUrlParam("https://account.example" + loginApiUrlPath, "appCode", "union");
        apiUrl = UrlUtil.setUrlParam(apiUrl, "thirdType", type);
        apiUrl = UrlUtil.setUrlParam(apiUrl, "openId", openId);
        apiUrl = UrlUtil.setUrlParam(apiUrl, "token", token);

        apiUrl = UrlUtil.appendRandomParam(apiUrl);

        // Only the type and openId are logged, not the token.
        Log.e("kkunion", "loginAppServer: type:" + type + " openId:" + openId);
        LoginThirdPartyRequest req = new LoginThirdPartyRequest(apiUrl,

                new Response.Listener<ThirdPartyLoginRet>() {
                    @Override
                    public void onResponse(ThirdPartyLoginRet response) {
                        // Progress is hidden before any branch, so every response path ends with
                        // the spinner gone.
                        messageHandler.sendEmptyMessage(MSG_HIDE_PROGRESS);
                        if (response == null) {
                            messageHandler.sendEmptyMessage(MSG_BBS_FAIL);
                        } else {
                            // The only success path needs status 200, non-null data and a
                            // non-empty token; saveUserInfo runs before updateUserIdentity because
                            // that method reads the saved user info.
                            if (response.getStatus() == 200) {
                                ThirdPartyLoginRet.LoginUserInfo info = response.getData();
                                if (info != null) {
                                    if (TextUtils.isEmpty(info.getToken())) {
                                        messageHandler.sendEmptyMessage(MSG_BBS_FAIL);
                                    } else {
                                        userManager.saveUserInfo(info.getKkssid(), info.getNickname(),
                                                info.getPortrait(), info.getToken(), info.getGender());

                                        AppSettings.setLoginType(ThirdPartyLoginActivity.this, type);

                                        updateUserIdentity();
                                        messageHandler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
                                        // The local broadcast is sent after the user info is
                                        // saved, so receivers that read the user find the new
                                        // session.
                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.kk.union.action.broadcast_param_login_success_getuserinfo"));

                                        // The screen closes only on success; every failure keeps
                                        // it open for another try.
                                        finish();
                                    }
                                } else {
                                    // A 200 status with no data writes a trace and shows the
                                    // generic failure toast. The screen stays open.
                                    Logger2.trace();
                                    messageHandler.sendEmptyMessage(MSG_BBS_FAIL);
                                }
                            } else {//其他错误码,显示错误信息
                                // For any non-200 status the server's own message is shown as is;
                                // only an empty message falls back to the generic toast.
                                if (!TextUtils.isEmpty(response.getMessage())) {
                                    UiUtil.showCenteredText(ThirdPartyLoginActivity.this,
                                            response.getMessage());
                                } else {
                                    messageHandler.sendEmptyMessage(MSG_BBS_FAIL);
                                }
                            }
                        }
                    }
                }

                ,

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or parse errors hide progress and show login_fail, which is a
                        // different toast from the server-side failure.
                        messageHandler.sendEmptyMessage(MSG_HIDE_PROGRESS);
                        messageHandler.sendEmptyMessage(MSG_LOGIN_FAIL);
                    }
                }

        );

        // The tag is set before execute so onDestroy can cancel the request while it is still
        // queued.
        req.setTag(requestTag);
        req.execute();
    }


    /**
     * Starts UserIdentityUpdater only when the server identity is -1 and a stored identity exists;
     * for example server -1 and stored 2 sends param_user_identity=2, while server 3 starts
     * nothing.
     */
    private void updateUserIdentity() {
        int uid = userManager.getUserInfo().getIdentity();
        if (uid == -1) {
            int id = IdentityPrefs.getIdentity(this);
            if (id != -1) {
                Intent intent = new Intent(this, UserIdentityUpdater.class);
                intent.putExtra("param_user_identity", id);
                startService(intent);
            }
        }
    }

    /**
     * Ends the QQ session through a fresh QQLogin and quits the Weixin singleton; Weibo is handled
     * only by clearing its static handler.
     */
    private void logoutThirdParty() {
        // qq logout
        QQLogin qqlogin = new QQLogin(getApplicationContext());
        qqlogin.doLogout();

        // weixin logout
        WXInstance.getInstance().quit();
    }

    @Override
    protected void onDestroy() {
        // The static SSO handler is set to null so that no later activity result reaches it once
        // this screen is gone.
        WeiboLogin.mSsoHandler = null;
        logoutThirdParty();
        // Pending requests on the disk queue are cancelled by tag; a null queue is skipped.
        RequestQueue requeue = VolleyQueues.getDiskQueue(this);
        if (requeue != null) {
            requeue.cancelAll(requestTag);
        }
        super.onDestroy();
    }

    /**
     * Holds the activity through a weak reference, so queued messages do not keep a destroyed
     * activity alive; a message that arrives after collection is dropped.
     */
    private static class LoginMessageHandler extends Handler {
        private final WeakReference<ThirdPartyLoginActivity> activityRef;

        public LoginMessageHandler(ThirdPartyLoginActivity thirdPartyLoginActivity) {
            super();
            this.activityRef = new WeakReference<ThirdPartyLoginActivity>(thirdPartyLoginActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            ThirdPartyLoginActivity loginActivity = activityRef.get();
            if (loginActivity != null) {
                switch (msg.what) {
                    case MSG_SHOW_PROGRESS:
                        // The null check covers messages handled before initViews has found the
                        // progress bar.
                        if (loginActivity.loadingProgress != null) {
                            loginActivity.loadingProgress.setVisibility(View.VISIBLE);
                        }
                        break;
                    case MSG_HIDE_PROGRESS:
                        if (loginActivity.loadingProgress != null) {
                            loginActivity.loadingProgress.setVisibility(View.GONE);
                        }
                        break;
                    case MSG_LOGIN_SUCCESS:
                        UiUtil.showCenteredToast(loginActivity, R.string.login_success);
                        break;
                    case MSG_LOGIN_FAIL:
                        UiUtil.showCenteredToast(loginActivity, R.string.login_fail);
                        break;
                    case MSG_QQ_FAIL:
                        UiUtil.showCenteredToast(loginActivity, R.string.login_qq_fail);
                        break;
                    case MSG_WEIBO_FAIL:
                        UiUtil.showCenteredToast(loginActivity, R.string.login_weibo_fail);
                        break;
                    case MSG_WEIXIN_FAIL:
                        UiUtil.showCenteredToast(loginActivity, R.string.login_weixin_fail);
                        break;
                    case MSG_QQ_CANCEL:
                        UiUtil.showCenteredToast(loginActivity, R.string.login_qq_cancle);
                        break;
                    case MSG_WEIBO_CANCEL:
                        UiUtil.showCenteredToast(loginActivity, R.string.login_weibo_cancle);
                        break;
                    case MSG_WEIXIN_CANCEL:
                        UiUtil.showCenteredToast(loginActivity, R.string.login_weixin_cancle);
                        break;
                    case MSG_BBS_FAIL:
                        UiUtil.showCenteredToast(loginActivity, R.string.login_bbs_fail);
                        break;
                }
                // Runs after every handled message, including the show and hide progress codes, so
                // QQ and Weixin are logged out each time.
                loginActivity.logoutThirdParty();
            }
        }
    }
}
