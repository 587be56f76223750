package com.ixvavia.platform.component.mail;

import com.ixvavia.platform.component.common.extension.SPI;
import com.ixvavia.platform.component.mail.internal.MailException;
import com.ixvavia.platform.component.mail.internal.SimpleMailMessage;
import com.ixvavia.platform.component.mail.setting.SmtpSetting;
import com.ixvavia.platform.component.mail.setting.SmtpType;

import java.io.File;

import javax.mail.MessagingException;

/**
 * 邮件发送. Without a type the PRIMARY servers are tried first, then the SECONDARY ones.
 */
@SPI
public interface MailSender {

    void sendMail(String to, String subject, String content) throws MailException;

    void sendMail(String to, String subject, String content, SmtpType smtpType) throws MailException;

    /** The content is sent as HTML, one attachment part per file. */
    void sendMail(String to, String subject, String content, File[] file) throws MessagingException;

    void sendMail(String to, String subject, String content, File[] file, SmtpType smtpType)
                                                                                         throws MessagingException;

    void sendMail(SimpleMailMessage simpleMailMessage) throws MailException;

    void sendMail(SimpleMailMessage mail, SmtpType smtpType) throws MailException;

    /** Sends through the one given server. */
    void sendMail(SimpleMailMessage mail, SmtpSetting smtpSetting) throws MailException;
}
