// Stand-in for the WeChat SDK (no registry serves it): only what the game calls.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.ArrayList;
import java.util.List;

public class WXAPIStandIn implements IWXAPI {
    public final List<BaseReq> sent = new ArrayList<>();
    private final Context context;
    private String appId;

    WXAPIStandIn(Context context) {
        this.context = context;
    }

    public boolean registerApp(String appId) {
        this.appId = appId;
        return true;
    }

    public void unregisterApp() {
        appId = null;
    }

    public boolean isWXAppInstalled() {
        try {
            context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Only records requests here, where the SDK sends them to WeChat.
     */
    public boolean sendReq(BaseReq req) {
        if (appId == null) {
            return false;
        }
        sent.add(req);
        return true;
    }

    /**
     * Any intent with an errCode becomes a SendAuth.Resp here, while the SDK picks the response
     * type from the intent.
     */
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (!intent.hasExtra("errCode")) {
            return false;
        }
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = intent.getIntExtra("errCode", 0);
        resp.code = intent.getStringExtra("code");
        handler.onResp(resp);
        return true;
    }
}
