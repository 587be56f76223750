package com.ixvavia.platform.component.weixin.util;

import com.alibaba.fastjson.JSONObject;
import com.ixvavia.platform.component.common.config.PropertyResourceConfigurer;
import com.ixvavia.platform.component.weixin.message.pojo.ConfigBean;
import com.ixvavia.platform.component.weixin.message.pojo.Token;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通用工具: access_token and the HTTP(S) calls of the WeChat API.
 */
public class CommonUtil {

    private static final Logger logger    = LoggerFactory.getLogger(CommonUtil.class);

    // http请求方式: GET https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=APPID&secret=APPSECRET
    private static final String TOKEN_URL = "https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=APPID&secret=APPSECRET";

    /**
     * 获取 access_token from the configured appid and secret; null when WeChat answers an error
     * (logged) or cannot be reached. Nothing is cached: every call asks for a new token.
     */
    public static Token getToken() {
        ConfigBean config = ConfigUtil.getWeixinConfiguration();
        String requestUrl = TOKEN_URL.replace("APPID", String.valueOf(config.getAppid())).replace(
            "APPSECRET", String.valueOf(config.getSecret()));
        JSONObject jsonObject = httpsRequest(requestUrl, "GET", null);
        Token token = null;
        if (jsonObject != null) {
            if (jsonObject.containsKey("access_token")) {
                token = new Token();
                token.setAccessToken(jsonObject.getString("access_token"));
                token.setExpiresIn(jsonObject.getIntValue("expires_in"));
            } else {
                int errorCode = jsonObject.getIntValue("errcode");
                logger.error("获取token失败 errcode:{} errmsg:{} {}", errorCode,
                    jsonObject.getString("errmsg"),
                    ConfigUtil.getErrorCodeValue(String.valueOf(errorCode)));
            }
        }
        return token;
    }

    /**
     * 发起http(s)请求 and parses the JSON answer; null when the request fails.
     * @param method GET or POST
     * @param outputStr the request body, or null
     */
    public static JSONObject httpsRequest(String requestUrl, String method, String outputStr) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(resolveUrl(requestUrl)).openConnection();
            conn.setRequestMethod(method);
            conn.setUseCaches(false);
            if (outputStr != null) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(outputStr.getBytes("UTF-8"));
                out.close();
            }
            InputStream in = conn.getInputStream();
            try {
                return JSONObject.parseObject(IOUtils.toString(in, "UTF-8"));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            logger.error("https request error: " + requestUrl, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The WeChat hosts written in the code (api.weixin.qq.com, mp.weixin.qq.com) are the
     * defaults; the setting ConfigUtil.WEIXIN_APIBASE (e.g. http://127.0.0.1:8080) replaces
     * them.
     */
    public static String resolveUrl(String url) {
        String base = PropertyResourceConfigurer.getInstance().getProperty(
            ConfigUtil.WEIXIN_APIBASE);
        if (base == null || base.trim().length() == 0) {
            return url;
        }
        return url.replaceFirst("^https://(api|mp)\\.weixin\\.qq\\.com", base.trim());
    }
}
