package com.ixvavia.platform.component.weixin.message.request;

/**
 * 事件: subscribe, unsubscribe, SCAN, LOCATION, CLICK, VIEW.
 */
public class BaseEventMessage extends BaseMessage {

    private String Event;

    public void setEvent(String Event) {
        this.Event = Event;
    }
}
