/*
 * Holds a voice message's MediaId, Format and Recognition as strings.
 */
package com.ixvavia.platform.component.weixin.message.request;

/**
 * 音频消息; Recognition is the recognised speech text, when recognition is on.
 */
public class VoiceMessage extends BaseMessage {

    private String MediaId;
    private String Format;
    /**
     * The test posts Recognition 你好 and expects a text reply containing it, so this value shapes
     * the answer to a voice message.
     */
    private String Recognition;

    public String getMediaId() {
        return MediaId;
    }

    public void setMediaId(String MediaId) {
        this.MediaId = MediaId;
    }

    public void setFormat(String Format) {
        this.Format = Format;
    }

    public String getRecognition() {
        return Recognition;
    }

    public void setRecognition(String Recognition) {
        this.Recognition = Recognition;
    }
}
