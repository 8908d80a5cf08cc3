// Stand-in for the WeChat SDK (no registry serves it): only what the game calls.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
    public String webpageUrl;
}
