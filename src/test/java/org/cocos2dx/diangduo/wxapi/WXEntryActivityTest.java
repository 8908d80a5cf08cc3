/*
 * Drives WXEntryActivity under Robolectric against the local GameServer. WeChat is replaced by
 * WXAPIStandIn, so the requests sent can be read back, and WeChat's replies are faked by
 * delivering new intents. Each test starts from a fresh activity, with the static instance and
 * tokens cleared. The server's issued refresh tokens live for the whole class, which is what lets
 * a saved token log in again after a relaunch. Results handed to the game's Handler are queued in
 * answers and taken in order by answer(), which idles the main looper while it waits.
 */
package org.cocos2dx.diangduo.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIStandIn;

import example.game.GameServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.cocos2dx.diangduo.Constants;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private final List<Object> answers = new ArrayList<>();
    /**
     * A message with what 1 queues its obj: a JSONObject, or null when the request failed. Any
     * other what is queued as the text "what N", so an unexpected code shows up in the failing
     * assertion.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> answers.add(msg.what == 1 ? msg.obj : "what " + msg.what));
    private ActivityController<WXEntryActivity> controller;
    private WXEntryActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves the whole class, so a test that stops it must start it again.
        GameServer.start();
    }

    @AfterClass
    public static void stopServer() {
        GameServer.stop();
    }

    // a new start of the app: the process's static state is gone, the saved preferences stay
    @Before
    public void launch() throws Exception {
        // The private static instance is reset by reflection, so the previous test's activity does
        // not carry over into this launch.
        Field instance = WXEntryActivity.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The chained assignment empties all three tokens. IDFA is not reset here, because setup
        // refills it from ANDROID_ID.
        Constants.AUTH_CODE = Constants.REFRESH_TOKEN = Constants.ACCESS_TOKEN = "";
        // This must come before setup, because the device id is read while the activity is
        // created.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        controller = Robolectric.buildActivity(WXEntryActivity.class).setup();
        activity = controller.get();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 400 times at 50 ms, about 20 s, idling the main looper each time. The final
        // assert turns a timeout into a test failure.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private Object answer() throws InterruptedException {
        // Results are consumed, so each call returns the next result in arrival order.
        await(() -> !answers.isEmpty());
        return answers.remove(0);
    }

    private static List<BaseReq> sent() {
        // The cast holds because the stub WXAPIFactory only ever returns a WXAPIStandIn.
        return ((WXAPIStandIn) WXEntryActivity.api).sent;
    }

    private BaseReq lastSent() {
        // This throws when nothing was sent, which fails the test.
        return sent().get(sent().size() - 1);
    }

    private void wechatAnswers(int errCode) {
        controller.newIntent(new Intent().putExtra("errCode", errCode).putExtra("code", "wx-code-1"));
    }

    private void installWeChat() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private static void assertAuthRequest(BaseReq req) {
        assertEquals("snsapi_userinfo", ((SendAuth.Req) req).scope);
        assertEquals("none", ((SendAuth.Req) req).state);
    }

    @Test
    public void firstStartActivatesTheDevice() throws Exception {
        assertEquals("device-1", Constants.IDFA);
        await(() -> !ShadowLog.getLogsForTag("init info").isEmpty());
        // getJSONObject fails on the null data of a refused request, so this also proves that the
        // activation sign was accepted.
        JSONObject init = new JSONObject(ShadowLog.getLogsForTag("init info").get(0).msg);
        assertEquals("device-1", init.getJSONObject("data").getString("idfa"));
    }

    @Test
    public void loginThroughWeChatThenWithSavedToken() throws Exception {
        // With no saved refresh token, login first asks WeChat, and the server call follows only
        // after WeChat answers with a code.
        activity.login(handler);
        assertAuthRequest(lastSent());
        wechatAnswers(0);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals("wx-code-1", Constants.AUTH_CODE);
        String openid = ((JSONObject) answer()).getString("openid");
        String token = Constants.REFRESH_TOKEN;
        assertTrue(!token.isEmpty() && !Constants.ACCESS_TOKEN.isEmpty());

        // A relaunch clears the static tokens, yet REFRESH_TOKEN comes back. The second login then
        // uses it alone, so nothing goes to WeChat and the server maps it to the same openid.
        launch();
        assertEquals(token, Constants.REFRESH_TOKEN);
        activity.login(handler);
        assertEquals(openid, ((JSONObject) answer()).getString("openid"));
        assertTrue(sent().isEmpty());

        // The server refuses this token it never issued. No code goes with it either, because
        // launch() emptied AUTH_CODE, so data is null.
        Constants.REFRESH_TOKEN = "never-issued";
        activity.login(handler);
        JSONObject refused = (JSONObject) answer();
        assertTrue(refused.isNull("data") && refused.has("msg"));
    }

    @Test
    public void weChatRefusalsShowToasts() {
        // -2 and -4 have their own texts, and any other nonzero code shows its number in brackets.
        wechatAnswers(-2);
        assertEquals("取消登录", ShadowToast.getTextOfLatestToast());
        wechatAnswers(-4);
        assertEquals("登录失败-已取消认证", ShadowToast.getTextOfLatestToast());
        wechatAnswers(-5);
        assertEquals("登录失败(-5)", ShadowToast.getTextOfLatestToast());
        activity.onResp(new BaseResp() {}); // a share's or a payment's answer, OK
        // Only a successful SendAuth answer sets AUTH_CODE, so it stays empty here.
        assertEquals("", Constants.AUTH_CODE);
    }

    @Test
    public void loginFailsWhenServerUnreachable() throws Exception {
        // With both ports closed the request fails, and the handler must get what 1 with a null
        // obj rather than some other code.
        GameServer.stop();
        try {
            Constants.REFRESH_TOKEN = "saved";
            activity.login(handler);
            assertNull(answer());
        } finally {
            GameServer.start();
        }
    }

    @Test
    public void reloginClearsTokensAndAsksWeChat() {
        Constants.AUTH_CODE = Constants.ACCESS_TOKEN = Constants.REFRESH_TOKEN = "old";
        // The old refresh token must not survive relogin, or the next login would skip WeChat.
        activity.relogin(handler);
        assertEquals("", Constants.AUTH_CODE + Constants.ACCESS_TOKEN + Constants.REFRESH_TOKEN);
        assertAuthRequest(lastSent());
    }

    @Test
    public void shareWithoutWeChatShowsToast() {
        // WeChat is not installed here, since the test never calls installWeChat.
        activity.shareUrl("http://game.example/room/1", "t", "s");
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());
        // The reset makes the second assertion see a new toast instead of the first one.
        ShadowToast.reset();
        activity.shareImg("/nonexistent.png");
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());
        assertTrue(sent().isEmpty());
    }

    @Test
    public void shareUrlSendsWebpage() {
        installWeChat();
        activity.login(handler);
        activity.shareUrl("http://game.example/room/1", "房间 1", "来玩");
        SendMessageToWX.Req req = (SendMessageToWX.Req) lastSent();
        assertEquals("http://game.example/room/1", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("房间 1", req.message.title);
        assertEquals("来玩", req.message.description);
    }

    @Test
    public void shareImgSendsPictureWithThumbnail() throws Exception {
        File picture = File.createTempFile("shot", ".png");
        picture.deleteOnExit();
        // The picture is 480x240, and the expected thumbnail of 120x60 is a quarter of each side,
        // keeping the 2:1 ratio.
        ImageIO.write(new BufferedImage(480, 240, BufferedImage.TYPE_INT_RGB), "png", picture);
        installWeChat();
        activity.login(handler);
        activity.shareImg(picture.getPath());
        SendMessageToWX.Req req = (SendMessageToWX.Req) lastSent();
        assertEquals(picture.getPath(), ((WXImageObject) req.message.mediaObject).imagePath);
        // thumbData must be an encoded image that ImageIO can read, otherwise read gives null and
        // getWidth throws.
        BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(req.message.thumbData));
        assertEquals(120, thumb.getWidth());
        assertEquals(60, thumb.getHeight());
    }

    @Test
    public void gpsGivesLastNetworkLocation() {
        // With no known location the result is zeros. The format is longitude, then latitude,
        // joined by a bar.
        assertEquals("0.0|0.0", activity.GetGPS());
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLongitude(116.5);
        location.setLatitude(39.75);
        // Only the network provider gets a location, and GetGPS must pick it up.
        shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        assertEquals("116.5|39.75", activity.GetGPS());
    }

    @Test
    public void gotoBrowserOpensUrlAndFinishes() {
        activity.GotoBrowser("http://game.example/help");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://game.example/help", intent.getDataString());
        // After starting the browser the activity finishes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void orderSendsPayRequest() throws Exception {
        activity.order("房卡", 6.0, 10, "u1", "r1", "s1", "uuid-1", handler);
        // The server's prepay reply is the answer, and each of its fields must reach the PayReq
        // unchanged.
        JSONObject data = (JSONObject) answer();
        PayReq pay = (PayReq) lastSent();
        assertEquals(data.getString("prepayid"), pay.prepayId);
        // Concatenating both sides checks six fields in one assertion, though a mismatch won't say
        // which field differed.
        assertEquals(data.getString("appid") + data.getString("partnerid") + data.getString("package") + data.getString("noncestr")
                + data.getString("timestamp") + data.getString("sign"), pay.appId + pay.partnerId + pay.packageValue + pay.nonceStr + pay.timeStamp + pay.sign);
    }
}
