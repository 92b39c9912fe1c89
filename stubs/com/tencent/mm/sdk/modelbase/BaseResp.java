// Stand-in for the WeChat SDK (com.tencent.mm.sdk): the base of an answer WeChat sends back.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
    }

    public int errCode;
}
