/*
 * Sends the user's identity to the account server on the IntentService worker thread. Each start
 * intent carries the identity. The work is skipped when the extra is missing, when there is no
 * network, or when no user is logged in. The request URL carries the identity and the login token.
 * Only a response with status 200 copies the identity into the cached login info and saves it;
 * error responses are ignored.
 */
package com.kk.union.user;

import android.app.IntentService;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.union.net.login.ThirdPartyLoginRet;
import com.kk.union.net.login.UserManager;
import com.kk.union.net.netbean.BasicResp;
import com.kk.union.net.request.NoResponseRequest;
import com.kk.union.util.NetworkUtils;
import com.kk.union.util.UrlUtil;

/**
 * 更新用户身份信息的服务
 */
public class UserIdentityUpdater extends IntentService {

    public UserIdentityUpdater() {
        super("UserIdentityUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // -1 is what an intent without the extra yields, and it stops all work below.
        final int identity = intent.getIntExtra("param_user_identity", -1);
        if (identity != -1 && NetworkUtils.isNetworkAvailable(this)) {
            if (!UserManager.isLogined()) {
                return;
            }
            // Both values are set as URL query parameters; the token is read from the current
            // login info after the login check above.
            String url = UrlUtil.setUrlParam("https://account.example/api/oauth/update.do", "identity", String.valueOf(identity));
            url = UrlUtil.setUrlParam(url, "token", UserManager.getInstance(this).getUserInfo().getToken());
            NoResponseRequest request = new NoResponseRequest(url, new Response.Listener<BasicResp>() {
                @Override
                public void onResponse(BasicResp response) {
                    if (response.getStatus() == 200) {
                        // 返回码正常时保存
                        ThirdPartyLoginRet.LoginUserInfo userInfo = UserManager.getInstance(UserIdentityUpdater.this).getUserInfo();
                        userInfo.setIdentity(identity);
                        userInfo.saveUserInfo();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            request.execute();
        }
    }

}
