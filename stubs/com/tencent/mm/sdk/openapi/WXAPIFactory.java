// Stand-in for the WeChat SDK (no registry serves it): only what the game calls.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
    /**
     * appId and checkSignature are ignored here. The WeChat SDK keeps the appId and, with
     * checkSignature set, verifies WeChat's signature.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXAPIStandIn(context);
    }
}
