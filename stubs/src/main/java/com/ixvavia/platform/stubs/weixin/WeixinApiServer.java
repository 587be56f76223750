/*
 * STAND-IN, not the real service: a small working stand-in for the WeChat public-account API
 * (api.weixin.qq.com and mp.weixin.qq.com), which cannot be reached from this machine. A JDK
 * HttpServer on 127.0.0.1 answering only the endpoints weixin calls, in WeChat's JSON and
 * with WeChat's error codes:
 *   GET  /cgi-bin/token?grant_type=client_credential&appid=&secret=
 *   GET  /cgi-bin/groups/get, POST /cgi-bin/groups/getid, groups/create, groups/update,
 *        groups/members/update
 *   POST /cgi-bin/message/custom/send
 *   POST /cgi-bin/qrcode/create, GET /cgi-bin/showqrcode?ticket= (a JPEG QR code of the url)
 * It keeps its own state (issued access tokens, groups, followers and their groups, the
 * customer-service messages each follower received, QR tickets), checks the access token, the
 * method and the JSON of every call. Start it with start(port) and point the setting
 * com.ixvavia.platform.component.weixin.apibase at http://127.0.0.1:port.
 */
package com.ixvavia.platform.stubs.weixin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Serves each /cgi-bin/ call on the HttpServer's threads. handle reads the path, query and body,
 * then runs answer under the instance lock. answer checks the method, the access token and the
 * body before passing the call to the token, group, message or QR code code. showqrcode skips
 * these checks, and any exception becomes errcode -1.
 */
public class WeixinApiServer implements HttpHandler {

    private static final long         TOKEN_SECONDS = 7200;

    private static final List<String> POST_APIS     = Arrays.asList("groups/getid",
                                                        "groups/create", "groups/update",
                                                        "groups/members/update",
                                                        "message/custom/send", "qrcode/create");

    private final String              appid;
    private String                    secret;
    private final SecureRandom        random        = new SecureRandom();
    private HttpServer                server;

    /** access_token -> expiry (ms). */
    private final Map<String, Long>        tokens    = new HashMap<String, Long>();
    /** group id -> name, in creation order; 0, 1 and 2 are WeChat's own. */
    private final Map<Integer, String>     groups    = new LinkedHashMap<Integer, String>();
    private int                            nextGroupId = 100;
    /** follower openid -> group id. */
    private final Map<String, Integer>     followers = new LinkedHashMap<String, Integer>();
    private final Map<String, List<JSONObject>> received = new HashMap<String, List<JSONObject>>();
    /** ticket -> {url, expire (ms, 0 = permanent)}. */
    private final Map<String, Object[]>    tickets   = new HashMap<String, Object[]>();

    public WeixinApiServer(String appid, String secret) {
        this.appid = appid;
        this.secret = secret;
        groups.put(0, "未分组");
        groups.put(1, "黑名单");
        groups.put(2, "星标组");
    }

    public WeixinApiServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/cgi-bin/", this);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** A user follows the account: he lands in group 0. */
    public synchronized void subscribe(String openid) {
        followers.put(openid, 0);
    }

    /** The account's AppSecret is reset in the console: the old one no longer gets tokens. */
    public synchronized void resetSecret(String newSecret) {
        this.secret = newSecret;
    }

    /** The customer-service messages the follower received, as sent. */
    public synchronized List<JSONObject> receivedBy(String openid) {
        List<JSONObject> list = received.get(openid);
        return list == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(list);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String api = exchange.getRequestURI().getPath().substring("/cgi-bin/".length());
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String body = read(exchange.getRequestBody());
            if (api.equals("showqrcode") && exchange.getRequestMethod().equals("GET")) {
                showQrcode(exchange, query.get("ticket"));
                return;
            }
            JSONObject answer;
            synchronized (this) {
                answer = answer(exchange.getRequestMethod(), api, query, body);
            }
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            send(exchange, "application/json; charset=utf-8",
                answer.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, "application/json; charset=utf-8",
                error(-1, "system error").toJSONString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private JSONObject answer(String method, String api, Map<String, String> query, String body) {
        boolean get = api.equals("token") || api.equals("groups/get");
        if (!get && !POST_APIS.contains(api)) {
            return null;
        }
        if (get != method.equals("GET")) {
            return get ? error(43001, "require GET method") : error(43002, "require POST method");
        }
        if (api.equals("token")) {
            return token(query);
        }
        String token = query.get("access_token");
        if (token == null || token.isEmpty()) {
            return error(41001, "access_token missing");
        }
        Long expiry = tokens.get(token);
        if (expiry == null) {
            return error(40001, "invalid credential, access_token is invalid or not latest");
        }
        if (expiry < System.currentTimeMillis()) {
            return error(42001, "access_token expired");
        }
        if (get) {
            return groupsGet();
        }
        if (body.trim().isEmpty()) {
            return error(44002, "empty post data");
        }
        try {
            JSONObject json = JSON.parseObject(body);
            if (api.startsWith("groups/")) {
                return groups(api, json);
            }
            return api.equals("qrcode/create") ? qrcodeCreate(json) : customSend(json);
        } catch (RuntimeException e) { // not JSON, or a field of the wrong type
            return error(47001, "data format error");
        }
    }

    private JSONObject token(Map<String, String> query) {
        if (!"client_credential".equals(query.get("grant_type"))) {
            return error(40002, "invalid grant_type");
        }
        if (!appid.equals(query.get("appid"))) {
            return error(40013, "invalid appid");
        }
        if (!secret.equals(query.get("secret"))) {
            return error(40001, "invalid credential, access_token is invalid or not latest");
        }
        String token = randomString(48);
        // Each call issues a new token, and earlier tokens here stay valid until their own expiry.
        // This differs from WeChat, where fetching a new access token soon invalidates the
        // previous one.
        tokens.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        JSONObject answer = new JSONObject();
        answer.put("access_token", token);
        answer.put("expires_in", TOKEN_SECONDS);
        return answer;
    }

    private JSONObject groupsGet() {
        JSONArray list = new JSONArray();
        for (Map.Entry<Integer, String> group : groups.entrySet()) {
            int count = 0;
            for (Integer groupId : followers.values()) {
                count += groupId.equals(group.getKey()) ? 1 : 0;
            }
            list.add(group(group.getKey(), group.getValue()).fluentPut("count", count));
        }
        return new JSONObject().fluentPut("groups", list);
    }

    private JSONObject groups(String api, JSONObject json) {
        if (api.equals("groups/getid")) {
            Integer groupId = followers.get(json.getString("openid"));
            return groupId == null ? error(40003, "invalid openid") : new JSONObject().fluentPut(
                "groupid", groupId);
        }
        if (api.equals("groups/members/update")) {
            String openid = json.getString("openid");
            Integer groupId = json.getInteger("to_groupid");
            if (!followers.containsKey(openid)) {
                return error(40003, "invalid openid");
            }
            if (groupId == null || !groups.containsKey(groupId)) {
                return error(40050, "invalid group id");
            }
            followers.put(openid, groupId);
            return error(0, "ok");
        }
        JSONObject group = json.getJSONObject("group");
        String name = group == null ? null : group.getString("name");
        if (name == null || name.trim().isEmpty() || name.length() > 30) {
            return error(40051, "invalid group name");
        }
        if (api.equals("groups/create")) {
            groups.put(nextGroupId, name);
            return new JSONObject().fluentPut("group", group(nextGroupId++, name));
        }
        Integer groupId = group.getInteger("id");
        if (groupId == null || groupId <= 2 || !groups.containsKey(groupId)) {
            return error(40050, "invalid group id");
        }
        groups.put(groupId, name);
        return error(0, "ok");
    }

    private JSONObject customSend(JSONObject json) {
        String openid = json.getString("touser");
        String type = json.getString("msgtype");
        if (!followers.containsKey(openid)) {
            return error(40003, "invalid openid");
        }
        JSONObject content = type == null ? null : json.getJSONObject(type);
        if (!Arrays.asList("text", "image", "voice", "video", "music", "news").contains(type)) {
            return error(40008, "invalid message type");
        }
        if (content == null) {
            return error(47001, "data format error");
        }
        if (type.equals("text") && isEmpty(content, "content")) {
            return error(44004, "empty content");
        }
        if ((type.equals("image") || type.equals("voice") || type.equals("video"))
            && isEmpty(content, "media_id")) {
            return error(40007, "invalid media_id");
        }
        if ((type.equals("video") || type.equals("music")) && isEmpty(content, "thumb_media_id")) {
            return error(40007, "invalid media_id");
        }
        if (type.equals("music") && (isEmpty(content, "musicurl") || isEmpty(content, "hqmusicurl"))) {
            return error(47001, "data format error");
        }
        if (type.equals("news")) {
            JSONArray articles = content.getJSONArray("articles");
            if (articles == null || articles.isEmpty()) {
                return error(44003, "empty news data");
            }
            if (articles.size() > 10) {
                return error(45008, "article size out of limit");
            }
        }
        if (!received.containsKey(openid)) {
            received.put(openid, new ArrayList<JSONObject>());
        }
        received.get(openid).add(json);
        return error(0, "ok");
    }

    private JSONObject qrcodeCreate(JSONObject json) {
        String action = json.getString("action_name");
        boolean temporary = "QR_SCENE".equals(action);
        if (!temporary && !"QR_LIMIT_SCENE".equals(action)) {
            return error(40052, "invalid action name");
        }
        JSONObject info = json.getJSONObject("action_info");
        JSONObject scene = info == null ? null : info.getJSONObject("scene");
        Integer sceneId = scene == null ? null : scene.getInteger("scene_id");
        if (sceneId == null || (temporary ? sceneId == 0 : sceneId < 1 || sceneId > 100000)) {
            return error(40053, "invalid action info");
        }
        Integer expireSeconds = temporary ? json.getInteger("expire_seconds") : null;
        if (temporary && expireSeconds == null) {
            expireSeconds = 60;
        }
        if (temporary && (expireSeconds < 1 || expireSeconds > 2592000)) {
            return error(47001, "data format error");
        }
        String ticket = randomString(48);
        String url = "http://weixin.qq.com/q/" + randomString(24);
        long expire = temporary ? System.currentTimeMillis() + expireSeconds * 1000L : 0;
        tickets.put(ticket, new Object[] { url, expire });
        JSONObject answer = new JSONObject().fluentPut("ticket", ticket);
        if (temporary) {
            answer.put("expire_seconds", expireSeconds);
        }
        return answer.fluentPut("url", url);
    }

    /** The QR code of the ticket's url as a JPEG; 404 for an unknown or expired ticket. */
    private void showQrcode(HttpExchange exchange, String ticket) throws Exception {
        Object[] code;
        synchronized (this) {
            code = ticket == null ? null : tickets.get(ticket);
        }
        long expire = code == null ? 0 : (Long) code[1];
        if (code == null || (expire != 0 && expire < System.currentTimeMillis())) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        BitMatrix matrix = new QRCodeWriter().encode((String) code[0], BarcodeFormat.QR_CODE,
            430, 430);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(),
            BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        send(exchange, "image/jpg", jpeg.toByteArray());
    }

    private static JSONObject group(int id, String name) {
        return new JSONObject(true).fluentPut("id", id).fluentPut("name", name);
    }

    private static boolean isEmpty(JSONObject json, String key) {
        String value = json.getString(key);
        return value == null || value.isEmpty();
    }

    private static JSONObject error(int errcode, String errmsg) {
        return new JSONObject(true).fluentPut("errcode", errcode).fluentPut("errmsg", errmsg);
    }

    private String randomString(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return Base64.getUrlEncoder().encodeToString(data);
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body)
                                                                                  throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
