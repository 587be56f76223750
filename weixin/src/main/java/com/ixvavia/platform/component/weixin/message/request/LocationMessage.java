/*
 * Holds a location message: the Location_X and Location_Y coordinates, map scale and label, each
 * stored as a string through setters with no parsing or range check.
 */
package com.ixvavia.platform.component.weixin.message.request;

/**
 * 地理位置消息
 */
public class LocationMessage extends BaseMessage {

    private String Location_X;
    private String Location_Y;
    private String Scale;
    private String Label;

    public void setLocation_X(String Location_X) {
        this.Location_X = Location_X;
    }

    public void setLocation_Y(String Location_Y) {
        this.Location_Y = Location_Y;
    }

    public void setScale(String Scale) {
        this.Scale = Scale;
    }

    public void setLabel(String Label) {
        this.Label = Label;
    }
}
