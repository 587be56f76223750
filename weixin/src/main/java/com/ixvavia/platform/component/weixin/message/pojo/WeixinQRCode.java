/*
 * Holds a QR-code ticket string, its lifetime in seconds and a URL.
 */
package com.ixvavia.platform.component.weixin.message.pojo;

/**
 * 二维码 ticket; expireSeconds is 0 for a permanent code.
 */
public class WeixinQRCode {

    private String ticket;
    private int expireSeconds;
    /**
     * Stored as given; no check is made on its form.
     */
    private String url;

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public int getExpireSeconds() {
        return expireSeconds;
    }

    public void setExpireSeconds(int expireSeconds) {
        this.expireSeconds = expireSeconds;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
