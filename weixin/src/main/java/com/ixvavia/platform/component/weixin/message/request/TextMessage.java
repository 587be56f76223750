/*
 * Holds the Content of a text message; the test's keywords and emoticons arrive in it.
 */
package com.ixvavia.platform.component.weixin.message.request;

/**
 * 文本消息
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
