/*
 * Holds a video message's two media identifiers, the video's MediaId and its ThumbMediaId, as
 * plain strings with getters and setters over BaseMessage.
 */
package com.ixvavia.platform.component.weixin.message.request;

/**
 * 视频消息
 */
public class VideoMessage extends BaseMessage {

    private String MediaId;
    private String ThumbMediaId;

    public String getMediaId() {
        return MediaId;
    }

    public void setMediaId(String MediaId) {
        this.MediaId = MediaId;
    }

    public String getThumbMediaId() {
        return ThumbMediaId;
    }

    public void setThumbMediaId(String ThumbMediaId) {
        this.ThumbMediaId = ThumbMediaId;
    }
}
