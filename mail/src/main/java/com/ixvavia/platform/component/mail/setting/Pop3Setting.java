package com.ixvavia.platform.component.mail.setting;

/**
 * POP3 邮箱设置: the mailbox is polled every frequency minutes while enabled.
 */
public class Pop3Setting extends MailSetting {

    private boolean enable;

    private int     frequency;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }
}
