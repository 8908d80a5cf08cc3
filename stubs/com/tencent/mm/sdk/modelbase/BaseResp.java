// Stand-in for the WeChat SDK (no registry serves it): only what the game calls.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public int errCode;

    /**
     * The WeChat SDK's ErrCode also defines codes this stub omits, such as ERR_UNSUPPORT (-5).
     */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }
}
