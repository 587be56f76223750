/*
 * Holds a location report event's latitude, longitude and precision, kept as strings with no
 * numeric parsing and written through setters.
 */
package com.ixvavia.platform.component.weixin.message.request;

/**
 * 上报地理位置事件
 */
public class LocationEventMessage extends BaseEventMessage {

    private String Latitude;
    private String Longitude;
    private String Precision;

    public void setLatitude(String Latitude) {
        this.Latitude = Latitude;
    }

    public void setLongitude(String Longitude) {
        this.Longitude = Longitude;
    }

    public void setPrecision(String Precision) {
        this.Precision = Precision;
    }
}
