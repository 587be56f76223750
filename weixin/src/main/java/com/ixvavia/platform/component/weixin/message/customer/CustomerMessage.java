/*
 * Builds the JSON strings for customer-service messages of six types as fastjson objects. Each
 * public method fills a content object for its type, and make wraps it under a key equal to the
 * msgtype value beside touser. Image, voice and video share the media helper, which holds one
 * media_id. Music and news copy fields from the passive reply beans into lower-case keys.
 */
package com.ixvavia.platform.component.weixin.message.customer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixvavia.platform.component.weixin.message.passive.Article;
import com.ixvavia.platform.component.weixin.message.passive.Music;

import java.util.List;

/**
 * 客服消息: the JSON bodies of message/custom/send,
 * {"touser":OPENID,"msgtype":TYPE,TYPE:{...}}.
 */
public class CustomerMessage {

    /**
     * For example ("o1","hi") gives touser "o1", msgtype "text" and text {"content":"hi"}.
     */
    public static String makeTextCustomMessage(String openId, String content) {
        JSONObject text = new JSONObject();
        text.put("content", content);
        return make(openId, "text", text);
    }

    public static String makeImageCustomMessage(String openId, String mediaId) {
        return make(openId, "image", media(mediaId));
    }

    public static String makeVoiceCustomMessage(String openId, String mediaId) {
        return make(openId, "voice", media(mediaId));
    }

    public static String makeVideoCustomMessage(String openId, String mediaId, String thumbMediaId) {
        JSONObject video = media(mediaId);
        video.put("thumb_media_id", thumbMediaId);
        return make(openId, "video", video);
    }

    /**
     * A null music throws NullPointerException; its null fields are left out, since fastjson skips
     * null values by default.
     */
    public static String makeMusicCustomMessage(String openId, Music music) {
        JSONObject json = new JSONObject();
        json.put("title", music.getTitle());
        json.put("description", music.getDescription());
        json.put("musicurl", music.getMusicUrl());
        json.put("hqmusicurl", music.getHQMusicUrl());
        json.put("thumb_media_id", music.getThumbMediaId());
        return make(openId, "music", json);
    }

    /**
     * An empty list gives "articles":[]; a null list throws NullPointerException in the loop.
     */
    public static String makeNewsCustomMessage(String openId, List<Article> articleList) {
        JSONArray articles = new JSONArray();
        for (Article article : articleList) {
            JSONObject json = new JSONObject();
            json.put("title", article.getTitle());
            json.put("description", article.getDescription());
            json.put("url", article.getUrl());
            json.put("picurl", article.getPicUrl());
            articles.add(json);
        }
        JSONObject news = new JSONObject();
        news.put("articles", articles);
        return make(openId, "news", news);
    }

    private static JSONObject media(String mediaId) {
        JSONObject json = new JSONObject();
        json.put("media_id", mediaId);
        return json;
    }

    /**
     * The msgType string is used twice, as a value and as the key of the content, so the two
     * always agree.
     */
    private static String make(String openId, String msgType, JSONObject content) {
        JSONObject json = new JSONObject();
        json.put("touser", openId);
        json.put("msgtype", msgType);
        json.put(msgType, content);
        return json.toJSONString();
    }
}
