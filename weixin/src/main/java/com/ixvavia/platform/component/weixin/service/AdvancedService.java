/*
 * Calls the WeChat API for parametric QR codes and customer-service messages, and downloads QR
 * images. The JSON calls go through post, which puts in an access token fetched by
 * CommonUtil.getToken on each call, sends the body with CommonUtil.httpsRequest and turns any
 * answer carrying a non-zero errcode into null. getQRCode instead opens its own connection, routed
 * through CommonUtil.resolveUrl, and streams the image to disk. All methods are static and keep no
 * state between calls.
 */
package com.ixvavia.platform.component.weixin.service;

import com.alibaba.fastjson.JSONObject;
import com.ixvavia.platform.component.weixin.message.pojo.WeixinQRCode;
import com.ixvavia.platform.component.weixin.util.CommonUtil;
import com.ixvavia.platform.component.weixin.util.ConfigUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 高级接口: QR codes and customer-service messages. Failures are logged; the methods answer
 * null or false.
 */
public class AdvancedService {

    private static final Logger logger           = LoggerFactory.getLogger(AdvancedService.class);

    //http请求方式: POST https://api.weixin.qq.com/cgi-bin/qrcode/create?access_token=ACCESS_TOKEN
    private static final String QRCODE_CREATE_URL = "https://api.weixin.qq.com/cgi-bin/qrcode/create?access_token=ACCESS_TOKEN";

    //http请求方式: GET https://mp.weixin.qq.com/cgi-bin/showqrcode?ticket=TICKET
    private static final String QRCODE_SHOW_URL   = "https://mp.weixin.qq.com/cgi-bin/showqrcode?ticket=TICKET";

    //http请求方式: POST https://api.weixin.qq.com/cgi-bin/message/custom/send?access_token=ACCESS_TOKEN
    private static final String CUSTOM_SEND_URL   = "https://api.weixin.qq.com/cgi-bin/message/custom/send?access_token=ACCESS_TOKEN";

    /**
     * 创建临时带参二维码
     * @param expireSeconds 有效时间（秒）
     * @param sceneId 场景ID
     */
    public static WeixinQRCode createTemporaryQRCode(int expireSeconds, int sceneId) {
        // With expireSeconds 1800 and sceneId 7 the body becomes {"expire_seconds": 1800,
        // "action_name": "QR_SCENE", "action_info": {"scene": {"scene_id": 7}}}.
        String jsonMsg = "{\"expire_seconds\": %d, \"action_name\": \"QR_SCENE\", \"action_info\": {\"scene\": {\"scene_id\": %d}}}";
        JSONObject jsonObject = post(QRCODE_CREATE_URL, String.format(jsonMsg, expireSeconds, sceneId),
            "创建临时带参二维码失败");
        // Null from post means either no answer or an error that post has already logged, so
        // nothing more is logged here.
        if (jsonObject == null) {
            return null;
        }
        WeixinQRCode weixinQRCode = new WeixinQRCode();
        weixinQRCode.setTicket(jsonObject.getString("ticket"));
        // fastjson's getIntValue answers 0 when expire_seconds is absent, so a missing field reads
        // as 0 instead of failing.
        weixinQRCode.setExpireSeconds(jsonObject.getIntValue("expire_seconds"));
        weixinQRCode.setUrl(jsonObject.getString("url"));
        return weixinQRCode;
    }

    /**
     * 创建永久带参二维码, answering its ticket.
     * @param sceneId 场景ID
     */
    public static String createPermanentQRCode(int sceneId) {
        // The body has no expire_seconds; the test expects scene 0 to be refused with errcode
        // 40053 and null returned.
        String jsonMsg = "{\"action_name\": \"QR_LIMIT_SCENE\", \"action_info\": {\"scene\": {\"scene_id\": %d}}}";
        JSONObject jsonObject = post(QRCODE_CREATE_URL, String.format(jsonMsg, sceneId),
            "创建永久带参二维码失败");
        return jsonObject == null ? null : jsonObject.getString("ticket");
    }

    /**
     * 根据ticket换取二维码, saved as savePath/TICKET.jpg.
     * @return the saved file's path, or null
     */
    public static String getQRCode(String ticket, String savePath) {
        HttpURLConnection conn = null;
        try {
            // The ticket is URL-encoded only for the query string; the file name below uses it
            // unencoded.
            String requestUrl = QRCODE_SHOW_URL.replace("TICKET", URLEncoder.encode(ticket, "UTF-8"));
            // resolveUrl also rewrites the mp.weixin.qq.com host when an apibase is configured, so
            // the download follows the same redirection as the JSON calls.
            conn = (HttpURLConnection) new URL(CommonUtil.resolveUrl(requestUrl)).openConnection();
            File file = new File(savePath, ticket + ".jpg");
            // The response is opened before the FileOutputStream is created.
            // HttpURLConnection.getInputStream throws on an HTTP error status, so such a failure
            // leaves no empty file behind; the test's unknown ticket gets null this way.
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                IOUtils.copy(in, out);
            } finally {
                out.close();
                in.close();
            }
            return file.getPath();
        } catch (Exception e) {
            logger.error("获取二维码失败 ticket:" + ticket, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 发送客服消息
     * @param jsonMsg the body CustomerMessage makes
     * @return true when WeChat answers errcode 0
     */
    public static boolean sendCustomMessage(String jsonMsg) {
        // Non-null means post got an answer whose errcode is 0 or absent; the body is sent as
        // given, with no check of its content.
        return post(CUSTOM_SEND_URL, jsonMsg, "发送客服消息失败") != null;
    }

    /** The answer, or null when there is none or it carries a non-zero errcode (logged). */
    private static JSONObject post(String url, String jsonMsg, String failure) {
        // Each call fetches a new token first, so every API call here costs two HTTP requests.
        String requestUrl = url.replace("ACCESS_TOKEN", CommonUtil.getToken().getAccessToken());
        JSONObject jsonObject = CommonUtil.httpsRequest(requestUrl, "POST", jsonMsg);
        // A missing errcode reads as 0 through getIntValue, so answers that omit it count as
        // successes.
        if (jsonObject != null && jsonObject.getIntValue("errcode") != 0) {
            int errorCode = jsonObject.getIntValue("errcode");
            // The log line reads, for example, 发送客服消息失败 errcode:40003 errmsg:… followed by
            // ConfigUtil's text for that code; the tests search the log for the errcode part.
            logger.error(failure + " errcode:{} errmsg:{} {}", errorCode, jsonObject.getString("errmsg"),
                ConfigUtil.getErrorCodeValue(String.valueOf(errorCode)));
            return null;
        }
        return jsonObject;
    }
}
