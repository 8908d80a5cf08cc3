/*
 * Runs the entry activity under Robolectric against the local GameServer, and passes once
 * something is logged under the tag "init info"; otherwise it fails after about ten seconds.
 */
package org.cocos2dx.diangduo;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import example.game.GameServer;

import org.cocos2dx.diangduo.wxapi.WXEntryActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// The start (mvn -q test -Dtest=Start): see README.md.
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Sends Android log output to stdout, so the run can be watched.
        ShadowLog.stream = System.out;
        GameServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // This must be set before the activity is built, because the device id is read while
            // the activity starts.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // setup() carries the activity through create, start and resume, as the launcher
            // intent would.
            Robolectric.buildActivity(WXEntryActivity.class, launch).setup();
            // Waits up to 200 rounds of 50 ms. Each round idles the main looper, so callbacks
            // posted to the main thread actually run.
            for (int i = 0; i < 200 && ShadowLog.getLogsForTag("init info").isEmpty(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertFalse(ShadowLog.getLogsForTag("init info").isEmpty());
        } finally {
            // The server is stopped in finally, so ports 80 and 443 are freed even when the
            // assertion fails.
            GameServer.stop();
        }
    }
}
