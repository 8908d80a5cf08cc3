// Stand-in for the WeChat SDK (no registry serves it): only what the game calls.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class ShowMessageFromWX {
    public static class Req extends BaseReq {
        public WXMediaMessage message;

        public int getType() {
            return 4;
        }
    }
}
