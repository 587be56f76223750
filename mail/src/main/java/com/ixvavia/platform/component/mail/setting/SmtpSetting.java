package com.ixvavia.platform.component.mail.setting;

/**
 * SMTP 服务器设置; from is the sender address of every mail sent through it.
 */
public class SmtpSetting extends MailSetting {

    private String from;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    @Override
    public String toString() {
        return "SmtpSetting: host=" + getHost() + "; port=" + getPort() + "; needAuth="
               + isNeedAuth() + "; username=" + getUsername() + "; from=" + from;
    }
}
