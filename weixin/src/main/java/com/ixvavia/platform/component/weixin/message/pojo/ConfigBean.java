/*
 * Holds six string settings. Only appid and secret have getters; the other four can be set but not
 * read through this class.
 */
package com.ixvavia.platform.component.weixin.message.pojo;

/**
 * 微信配置信息
 */
public class ConfigBean {

    private String receiver;
    private String sender;
    private String account;
    private String appid;
    private String mtoken;
    private String secret;

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setMtoken(String mtoken) {
        this.mtoken = mtoken;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
