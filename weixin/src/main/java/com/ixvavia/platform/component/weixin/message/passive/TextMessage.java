/*
 * Adds a single Content text element to the shared reply fields.
 */
package com.ixvavia.platform.component.weixin.message.passive;

/**
 * 文本回复
 */
public class TextMessage extends BaseMessage {

    private String Content;

    public String getContent() {
        return Content;
    }

    public void setContent(String Content) {
        this.Content = Content;
    }
}
