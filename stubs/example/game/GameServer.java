// Stand-in for the game's server (game.example, which stubs/hosts points at 127.0.0.1):
// it checks each request's sign and answers JSON made from the request.
package example.game;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class GameServer {
    private static final String APP_KEY = "YOUR_APP_KEY";
    // the signed fields of each page, in the client's order
    private static final Map<String, String> SIGNED = Map.of("jihuo.html", "idfa gid time os",
            "login.html", "idfa gid time os code refresh_token", "get_prepay_id.html", "user_id idfa gid time os body money card_num");
    // refresh tokens issued, each with its user's openid
    private static final Map<String, String> issued = new ConcurrentHashMap<>();
    private static HttpServer[] servers;

    // HTTP on port 80, and HTTPS on 443 with the key in stubs/game.p12 (javax.net.ssl.keyStore)
    public static void start() throws IOException, GeneralSecurityException {
        HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        servers = new HttpServer[] {HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), secure};
        for (HttpServer server : servers) {
            server.createContext("/admin.php/Weixin/", GameServer::answer);
            server.start();
        }
    }

    public static void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        String page = exchange.getRequestURI().getPath().replace("/admin.php/Weixin/", "");
        byte[] reply;
        try {
            boolean plain = page.equals("login.html") && !(exchange instanceof HttpsExchange);
            reply = (plain ? refusal("login over HTTPS only") : reply(page, form)).toString().getBytes(UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static JSONObject reply(String page, Map<String, String> form) throws JSONException {
        String signed = SIGNED.get(page);
        StringBuilder fields = new StringBuilder();
        for (String name : signed.split(" ")) {
            fields.append(form.getOrDefault(name, ""));
        }
        if (!md5(fields + APP_KEY).equals(form.get("sign"))) {
            return refusal("bad sign");
        }
        JSONObject data = new JSONObject();
        if (page.equals("jihuo.html")) {
            data.put("idfa", form.get("idfa")).put("activated", true);
        } else if (page.equals("login.html")) {
            String code = form.getOrDefault("code", "");
            String openid = issued.get(form.getOrDefault("refresh_token", ""));
            if (openid == null && code.isEmpty()) {
                return refusal("no code and no valid refresh_token");
            }
            if (openid == null) {
                openid = "o" + md5("openid" + code);
            }
            String refreshToken = md5("refresh" + openid + form.get("time") + issued.size());
            issued.put(refreshToken, openid);
            data.put("userinfo", new JSONObject().put("openid", openid));
            data.put("refresh_token", refreshToken);
            data.put("access_token", md5("access" + refreshToken));
        } else {
            String prepayId = "wx" + md5(fields.toString()).substring(0, 24);
            String nonce = md5(form.get("sign"));
            String stamp = String.valueOf(Long.parseLong(form.get("time")) / 1000);
            data.put("appid", "YOUR_WX_APP_ID").put("partnerid", "YOUR_PARTNER_ID").put("prepayid", prepayId);
            data.put("package", "Sign=WXPay").put("noncestr", nonce).put("timestamp", stamp);
            data.put("sign", md5(prepayId + nonce + stamp + APP_KEY));
        }
        return new JSONObject().put("data", data).put("msg", "ok");
    }

    private static JSONObject refusal(String msg) throws JSONException {
        return new JSONObject().put("data", JSONObject.NULL).put("msg", msg);
    }

    private static String md5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
