/*
 * Keeps the Activity from the last BaseSdk constructed, for PlatformUtil.
 */
package com.kuyue.sdklib;

import android.app.Activity;

public class BaseSdk {
    static Activity activity;

    public BaseSdk(Activity activity, int type) {
        BaseSdk.activity = activity;
    }
}
