/*
 * Adds a settable Image element to the shared reply fields.
 */
package com.ixvavia.platform.component.weixin.message.passive;

/**
 * 图片回复
 */
public class ImageMessage extends BaseMessage {

    private Image Image;

    public void setImage(Image Image) {
        this.Image = Image;
    }
}
