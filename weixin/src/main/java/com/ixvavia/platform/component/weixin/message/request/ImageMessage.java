/*
 * Adds the picture URL and media id of an incoming image to the common request fields.
 */
package com.ixvavia.platform.component.weixin.message.request;

/**
 * 图片消息
 */
public class ImageMessage extends BaseMessage {

    private String PicUrl;
    private String MediaId;

    public String getPicUrl() {
        return PicUrl;
    }

    public void setPicUrl(String PicUrl) {
        this.PicUrl = PicUrl;
    }

    public String getMediaId() {
        return MediaId;
    }

    public void setMediaId(String MediaId) {
        this.MediaId = MediaId;
    }
}
