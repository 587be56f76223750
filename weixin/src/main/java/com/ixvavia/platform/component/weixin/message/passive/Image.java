/*
 * Holds the media id of the image an image reply carries.
 */
package com.ixvavia.platform.component.weixin.message.passive;

/**
 * 图片
 */
public class Image {

    private String MediaId;

    public String getMediaId() {
        return MediaId;
    }

    public void setMediaId(String MediaId) {
        this.MediaId = MediaId;
    }
}
