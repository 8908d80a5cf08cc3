/*
 * Links a Cocos2d-x Lua game to the WeChat SDK and a game server: this activity creates the shared
 * IWXAPI, receives WeChat callbacks, and starts login, sharing and payment. Login runs in two
 * stages: login or relogin asks WeChat for an auth code, onResp stores that code, and
 * loginAsyncHttpClientPost trades it (or a saved refresh token) with the server for user info.
 * Order runs the same way: the server returns a prepay object, which is turned into a PayReq for
 * WeChat. Results go back to the caller's Handler as message what=1. Tokens live in static
 * Constants fields and in one SharedPreferences file.
 */
package org.cocos2dx.diangduo.wxapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.kuyue.sdklib.BaseSdk;
import com.kuyue.sdklib.PlatformUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

import org.apache.http.Header;
import org.cocos2dx.diangduo.Constants;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends AppActivity implements IWXAPIEventHandler {
	    
    /**
     * Static, so every instance and callback shares the one API object; it is null until initsdk
     * runs from the first onCreate.
     */
    public static IWXAPI api;
    private static WXEntryActivity instance = null;
    /**
     * Set by login or relogin and read by onResp, so one of those must run before a successful
     * auth response arrives.
     */
    private static Handler mLoginHandler = null;
    private static Handler mShareUrlHandler = null;
    
    /**
     * Returns the instance recorded by onCreate; if no onCreate has run yet, it builds one with
     * new, which has gone through no activity lifecycle.
     */
    public static WXEntryActivity getInstance(){
    	if(instance == null){
    		instance = new WXEntryActivity();
    	}
    	return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Only the first creation builds BaseSdk and the WeChat API; later creations, such as
        // relaunches by WeChat, just take over the instance field.
        if(instance == null){
	        new BaseSdk(this, 0);
			initsdk();
        } 
        instance = this;
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, and handleIntent then passes it to
        // onReq or onResp on this object.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

	@Override
	public void onReq(BaseReq req) {
		// Routes by request type; only type 4 is cast, to ShowMessageFromWX.Req, so the cast is
		// correct only for that type.
		switch (req.getType()) {
		case 3:
			goToGetMsg();		
			break;
		case 4:
			goToShowMsg((ShowMessageFromWX.Req) req);
			break;
		default:
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			// Any successful response that is not a SendAuth.Resp, such as a share result, does
			// nothing here.
			if (!(resp instanceof SendAuth.Resp)) {
				break;
			}
			SendAuth.Resp res = (SendAuth.Resp) resp;
			Constants.AUTH_CODE = res.code;
			// The refresh token is cleared and saved as empty, so the server call below signs and
			// sends the new auth code with an empty refresh token.
			Constants.REFRESH_TOKEN = "";
			SharedPreferences sp = this.getSharedPreferences("YOUR_WX_APP_ID", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("REFRESH_TOKEN", Constants.REFRESH_TOKEN);
			editor.commit();
			PlatformUtil.ShowToast("登录成功", Toast.LENGTH_SHORT);
			loginAsyncHttpClientPost(mLoginHandler);
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			PlatformUtil.ShowToast("取消登录", Toast.LENGTH_SHORT);
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			PlatformUtil.ShowToast("登录失败-已取消认证", Toast.LENGTH_SHORT);
			break;
		default:
			PlatformUtil.ShowToast(String.format("登录失败(%d)", resp.errCode), Toast.LENGTH_LONG);
			break;
		}
	}

	private void goToGetMsg() {
	}

	private void goToShowMsg(ShowMessageFromWX.Req showReq) {
	}
	
	public void initsdk(){
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        // IDFA has to be set before initAsyncHttpClientPost, because that call both signs and
        // sends it.
        Constants.IDFA = PlatformUtil.GetDeviceId();
        SharedPreferences sp = this.getSharedPreferences("YOUR_WX_APP_ID", MODE_PRIVATE);
        // A saved refresh token lets login skip WeChat authorization; when none is saved,
        // Constants.REFRESH_TOKEN keeps whatever value it already has.
        if (sp != null && sp.getString("REFRESH_TOKEN", null) != null) {
			Constants.REFRESH_TOKEN = sp.getString("REFRESH_TOKEN", null);
		}
        initAsyncHttpClientPost("1", "YOUR_APP_KEY");
	}
	
    public void login(Handler handler) {
    	mLoginHandler = handler;
    	api.registerApp("YOUR_WX_APP_ID");
    	
    	// With a non-empty refresh token the server call runs at once; otherwise a SendAuth
    	// request goes to WeChat and the flow continues in onResp.
    	if (Constants.REFRESH_TOKEN != null && !Constants.REFRESH_TOKEN.isEmpty()) {
    		loginAsyncHttpClientPost(handler);
    	}
    	else{
    		SendAuth.Req req = new SendAuth.Req();
        	req.scope = "snsapi_userinfo";
        	req.state = "none";
        	api.sendReq(req);	
    	}
    }
	
	public void shareUrl(String url, String title, String subtitle) {
		if (!api.isWXAppInstalled()) {  
	        Toast.makeText(this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();  
	    } else {  
	    	WXWebpageObject webpage = new WXWebpageObject();
	    	webpage.webpageUrl = url;
	    	WXMediaMessage msg = new WXMediaMessage(webpage);
	    	msg.title = title; 
	    	msg.description = subtitle;
	    	
	    	SendMessageToWX.Req req = new SendMessageToWX.Req();
	    	// The transaction id is the current time in milliseconds, which lets WeChat's response
	    	// be matched to this request.
	    	req.transaction = String.valueOf(System.currentTimeMillis());
	    	req.message = msg;
	    	req.scene = 0; 
	  		api.sendReq(req);
	    }
	}
	
	public void shareImg(String path){
		
		if (!api.isWXAppInstalled()) {  
	        Toast.makeText(this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();  
	    } else {  
	        // 初始化一个WXImageObject对象
	        WXImageObject imgObj = new WXImageObject();  
	        
	        //设置文件路径  
	        imgObj.setImagePath(path);  
	        
	        // 初始化一个WXMediaMessage对象  
	        WXMediaMessage msg = new WXMediaMessage();  
	        msg.mediaObject = imgObj;  
	        
	        // 设置图片的描述  
	        msg.description = "图片描述";  
	        
	        // 设置图片的缩略图  
	        Bitmap bmp = BitmapFactory.decodeFile(path);  
	        // Scales the image to a fixed 120x60 thumbnail whatever its aspect ratio, then
	        // recycles the full bitmap; bmpToByteArray recycles the thumbnail after compressing
	        // it.
	        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 60, true);  
	        bmp.recycle();  
	        msg.thumbData = bmpToByteArray(thumbBmp, true);  
	        msg.title = "abc-title";
	        
	        // 构造Req
	        SendMessageToWX.Req req = new SendMessageToWX.Req(); 
	        req.transaction = "img" + System.currentTimeMillis();
	        req.message = msg;  
	        req.scene = 0;  
	  
	        // 调用api接口发送数据到微信  
	        api.sendReq(req);  
	    }  
	}

	/**
	 * Returns "longitude|latitude" from the network provider's last fix. Any exception, including
	 * a null location when there is no fix, gives "0.0|0.0", because a double 0 turns into "0.0"
	 * when joined with a string.
	 */
	public String GetGPS() {
		double lngLocation = 0;
		double latLocation = 0;
		try {  
            LocationManager  locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            lngLocation = location.getLongitude();
            latLocation = location.getLatitude();  
        } catch (Exception e) {  
            e.printStackTrace();  
            lngLocation = 0;
            latLocation = 0;
        }
		return lngLocation + "|" + latLocation;
	}

	public void GotoBrowser(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        
        startActivity(intent);
        // Finishes this activity right after handing the URL to a viewer app.
        finish();
	}
	
	/**
	 * Compresses to JPEG at quality 80. The bitmap is recycled only after compress has read it, so
	 * the caller must not use it again when needRecycle is true.
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, output);
        if (needRecycle) {
            bmp.recycle();
        }
         
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
         
        return result;
    }

	public void relogin(Handler handler) {
		mLoginHandler = handler;
    	// Clears every stored token before a fresh SendAuth request, so the later server login can
    	// use only the new auth code.
    	api.unregisterApp();
    	api.registerApp("YOUR_WX_APP_ID");
		Constants.AUTH_CODE = "";
		Constants.ACCESS_TOKEN = "";
		Constants.REFRESH_TOKEN = "";
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "none";
		api.sendReq(req);	
	}
	
	public void order(String body, double money, int card_num, String uid, String roleid, String serverid, String uuid, Handler handler) {
        orderAsyncHttpClientPost(body, money, card_num, uid, roleid, serverid, uuid, handler);
	}
	
	/**
	 * Sends a signed device-activation request. The sign input is idfa, gid, time, "1" and the app
	 * key joined with no separators: idfa "abc", gid "1", time 1000 gives "abc110001" followed by
	 * the key.
	 */
	private void initAsyncHttpClientPost(String gid, String appkey){
        AsyncHttpClient client = new AsyncHttpClient();
        
        long time = System.currentTimeMillis();
        // request signature: digest over the concatenated fields followed by the app key
        String signParams = String.format("%s%s%d%s%s", Constants.IDFA, gid, time, "1", appkey);
       
        String sign = PlatformUtil.getMessageDigest(signParams.getBytes());
        
        RequestParams params = new RequestParams();
        params.put("idfa", Constants.IDFA);
        params.put("gid", gid);
        params.put("time", time);
        params.put("os", "1");
        params.put("sign", sign);
        
        client.post("http://game.example/admin.php/Weixin/jihuo.html", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            	// registerApp runs on both success and failure, so WeChat registration happens
            	// once this request finishes, whatever its result.
            	api.registerApp("YOUR_WX_APP_ID");
        		Log.i("init info", new String(responseBody));
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            	api.registerApp("YOUR_WX_APP_ID");
                error.printStackTrace();
            }
        });
	}
	
	private void loginAsyncHttpClientPost(Handler handler){
        AsyncHttpClient client = new AsyncHttpClient();
        long time = System.currentTimeMillis();
        // The fields are joined in this exact order before the digest. The code and refresh_token
        // sent below must equal the values signed here, and either may be empty.
        String signParams = String.format("%s%s%d%s%s%s%s", Constants.IDFA, "1", time, "1", Constants.AUTH_CODE, Constants.REFRESH_TOKEN, "YOUR_APP_KEY");
       
        String sign = PlatformUtil.getMessageDigest(signParams.getBytes());
        
        RequestParams params = new RequestParams();
        params.put("idfa", Constants.IDFA);
        params.put("gid", "1");
        params.put("time", time);
        params.put("os", "1");
        params.put("code", Constants.AUTH_CODE);
        params.put("refresh_token", Constants.REFRESH_TOKEN);
        params.put("sign", sign);
        
        client.post("https://game.example/admin.php/Weixin/login.html", params,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
    			Log.i("login info", "status " + statusCode);
    			try {
        			JSONObject jsonResp = new JSONObject(new String(responseBody));
        			// The Handler's obj is one of four things: the whole response when "data" is
        			// null; null when "data" is not an object, on a parse error or on HTTP
        			// failure; or otherwise the "userinfo" object, which may be null.
        			if(jsonResp.isNull("data")){
        				handler.obtainMessage(1, -1, -1, jsonResp).sendToTarget();
        			}
        			else{
    	    			JSONObject jsonRespData = jsonResp.optJSONObject("data");
        				if(jsonRespData == null){
        					handler.obtainMessage(1, -1, -1, null).sendToTarget();
        				}
        				else{
        					JSONObject userInfo = jsonRespData.optJSONObject("userinfo");
        					// optString gives "" when a key is missing, and the refresh token is
        					// then saved as empty, so the next login goes back through WeChat
        					// authorization.
        					Constants.REFRESH_TOKEN = jsonRespData.optString("refresh_token");
        					Constants.ACCESS_TOKEN = jsonRespData.optString("access_token");
        					SharedPreferences sp = WXEntryActivity.this.getSharedPreferences("YOUR_WX_APP_ID", MODE_PRIVATE);
        					SharedPreferences.Editor editor = sp.edit();
        					editor.putString("REFRESH_TOKEN", Constants.REFRESH_TOKEN);
        					editor.commit();
        					handler.obtainMessage(1, -1, -1, userInfo).sendToTarget();
        				}
        			}
    			} catch (JSONException e) {
    				handler.obtainMessage(1, -1, -1, null).sendToTarget();
    				e.printStackTrace();
    			}
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            	handler.obtainMessage(1, -1, -1, null).sendToTarget();
                error.printStackTrace();
            }
        });
	}	
	
	private void orderAsyncHttpClientPost(String body, double money, int card_num, String uid, String roleid, String serverid, String uuid, Handler handler){
        AsyncHttpClient client = new AsyncHttpClient();
        
        String moneystr = String.valueOf(money);
        String cardnumstr = String.valueOf(card_num);
        long time = System.currentTimeMillis();
        // Only uid, idfa, time, body, money and card_num are signed, with the key at the end;
        // roleid, serverid and uuid are sent without being signed. Money is formatted with
        // String.valueOf, so 6 becomes "6.0" both in the signature and in the request.
        String signParams = String.format("%s%s%s%d%s%s%s%s%s", uid, Constants.IDFA, "1", time, "1", body, moneystr, cardnumstr, "YOUR_APP_KEY");
       
        String sign = PlatformUtil.getMessageDigest(signParams.getBytes());
        
        RequestParams params = new RequestParams();
        params.put("user_id", uid);
        params.put("idfa", Constants.IDFA);
        params.put("gid", "1");
        params.put("time", time);
        params.put("os", "1");
        params.put("body", body);
        params.put("money", moneystr);
        params.put("card_num", cardnumstr);
        params.put("sign", sign);
        params.put("roleid", roleid);
        params.put("serverid", serverid);
        params.put("uuid", uuid);
        
      	api.registerApp("YOUR_WX_APP_ID");
      	                
        client.post("http://game.example/admin.php/Weixin/get_prepay_id.html", params,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
    			Log.i("order info", new String(responseBody));
               try {
        			JSONObject jsonResp = new JSONObject(new String(responseBody));
        			if(jsonResp.isNull("data")){
        				handler.obtainMessage(1, -1, -1, jsonResp).sendToTarget();
        			}
        			else{
        				// getJSONObject throws JSONException when "data" is not an object; the
        				// catch below then sends a null message.
        				JSONObject jsonRespData = jsonResp.getJSONObject("data");
	        			if(jsonRespData == null){
	        				handler.obtainMessage(1, -1, -1, null).sendToTarget();
	        			}
	        			else{
	        				// The caller gets the prepay data before the pay request goes to
	        				// WeChat; missing fields become empty strings in the PayReq.
	        				handler.obtainMessage(1, -1, -1, jsonRespData).sendToTarget();
	    
	    					PayReq request = new PayReq();
	    					request.appId = jsonRespData.optString("appid");
	    					request.partnerId = jsonRespData.optString("partnerid");
	    					request.prepayId= jsonRespData.optString("prepayid");
	    					request.packageValue = jsonRespData.optString("package");
	    					request.nonceStr= jsonRespData.optString("noncestr");
	    					request.timeStamp= jsonRespData.optString("timestamp");
	    					request.sign= jsonRespData.optString("sign");
	    					api.sendReq(request);       				
	        			}
        			}
    			} catch (JSONException e) {
    				handler.obtainMessage(1, -1, -1, null).sendToTarget();
    				e.printStackTrace();
    			}
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            	handler.obtainMessage(1, -1, -1, null).sendToTarget();
                error.printStackTrace();
            }
        });
	}
}
