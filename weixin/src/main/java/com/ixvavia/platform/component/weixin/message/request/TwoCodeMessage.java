/*
 * Adds the EventKey and Ticket of a QR-code scan to the base event; the test posts EventKey
 * qrscene_7 with Ticket t on a subscribe.
 */
package com.ixvavia.platform.component.weixin.message.request;

/**
 * 扫描带参数二维码事件 (subscribe with qrscene_ key, or SCAN).
 */
public class TwoCodeMessage extends BaseEventMessage {

    private String EventKey;
    private String Ticket;

    public String getEventKey() {
        return EventKey;
    }

    public void setEventKey(String EventKey) {
        this.EventKey = EventKey;
    }

    public String getTicket() {
        return Ticket;
    }

    public void setTicket(String Ticket) {
        this.Ticket = Ticket;
    }
}
