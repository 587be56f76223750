/*
 * Holds an access token string and its lifetime, both set and read through plain accessors.
 */
package com.ixvavia.platform.component.weixin.message.pojo;

/**
 * access_token, valid for expiresIn seconds.
 */
public class Token {

    private String accessToken;
    /**
     * An int count of seconds; 0 until set.
     */
    private int expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }
}
