/*
 * Holds the connection fields common to SMTP and POP3 servers; PropertyMailSettingService.read
 * fills them from properties, and the subclasses add their own fields.
 */
package com.ixvavia.platform.component.mail.setting;

/**
 * 邮件服务器连接设置.
 */
public class MailSetting {

    private String  host;

    /**
     * PropertyMailSettingService defaults it to 25 for SMTP and 110 for POP3 when no port property
     * is set.
     */
    private int     port;

    /**
     * True only when the auth property reads "true", ignoring case; any other value gives false.
     */
    private boolean needAuth;

    private String  username;

    private String  password;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isNeedAuth() {
        return needAuth;
    }

    public void setNeedAuth(boolean needAuth) {
        this.needAuth = needAuth;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
