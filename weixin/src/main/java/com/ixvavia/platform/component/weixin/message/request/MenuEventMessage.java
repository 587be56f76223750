/*
 * Adds the menu event's EventKey to the base event; the test varies it to get different replies.
 */
package com.ixvavia.platform.component.weixin.message.request;

/**
 * 自定义菜单事件 (CLICK, VIEW).
 */
public class MenuEventMessage extends BaseEventMessage {

    private String EventKey;

    public String getEventKey() {
        return EventKey;
    }

    public void setEventKey(String EventKey) {
        this.EventKey = EventKey;
    }
}
