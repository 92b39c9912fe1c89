// Stand-in for the WeChat SDK (com.tencent.mm.sdk: WeChat login and share). No WeChat client
// and no network: the API reports WeChat installed (timeline supported) and accepts every
// request; the requests it was sent are kept for inspection. A login request is answered as
// WeChat does after the user agrees: it starts the app's <package>.wxapi.WXEntryActivity with a
// SendAuth.Resp carrying a new code, which handleIntent hands to the activity.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {
    /** Requests sent through any API object, oldest first. */
    public static final List<BaseReq> SENT = new ArrayList<BaseReq>();
    private static final String ERR_CODE = "_wxapi_baseresp_errcode";
    private static final String AUTH_CODE = "_wxapi_sendauth_resp_token";

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            private boolean registered;

            @Override
            public boolean registerApp(String id) {
                registered = true;
                return true;
            }

            @Override
            public void unregisterApp() {
                registered = false;
            }

            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            @Override
            public int getWXAppSupportAPI() {
                return 0x21020001;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                synchronized (SENT) {
                    SENT.add(req);
                }
                if (registered && req instanceof SendAuth.Req) {
                    Intent answer = new Intent();
                    answer.setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity");
                    answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    answer.putExtra(ERR_CODE, BaseResp.ErrCode.ERR_OK);
                    answer.putExtra(AUTH_CODE, "wx_code_" + Long.toHexString(System.currentTimeMillis()));
                    context.startActivity(answer);
                }
                return registered;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(AUTH_CODE)) {
                    return false;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = intent.getIntExtra(ERR_CODE, BaseResp.ErrCode.ERR_OK);
                resp.code = intent.getStringExtra(AUTH_CODE);
                handler.onResp(resp);
                return true;
            }

            @Override
            public void detach() {
            }
        };
    }
}
