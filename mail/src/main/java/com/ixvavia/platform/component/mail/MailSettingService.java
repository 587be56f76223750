package com.ixvavia.platform.component.mail;

import com.ixvavia.platform.component.common.extension.SPI;
import com.ixvavia.platform.component.mail.setting.Pop3Setting;
import com.ixvavia.platform.component.mail.setting.SmtpSetting;
import com.ixvavia.platform.component.mail.setting.SmtpType;

import java.util.Collection;

/**
 * 邮件服务器设置.
 */
@SPI
public interface MailSettingService {

    /** The SMTP servers of the given type, in the order they are tried; empty, never null. */
    Collection<SmtpSetting> getSmtpSetting(SmtpType smtpType);

    /** The POP3 mailbox to poll, or null when none is configured. */
    Pop3Setting getPop3Setting();
}
