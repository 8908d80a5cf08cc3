// Stand-in for the WeChat SDK (no registry serves it): only what the game calls.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();
}
