/*
 * Sends mail through configured SMTP settings, with failover between servers. The public sendMail
 * overloads check the text arguments. They then build either a SimpleMailMessage or, when files
 * are given, MIME attachments, and look up the SMTP settings for a SmtpType through
 * mailSettingService. The settings of one type are tried in turn until one succeeds. Overloads
 * without a type try PRIMARY first and fall back to SECONDARY, rethrowing the primary failure when
 * SECONDARY has no settings. Every attempt builds a fresh JavaMailSenderImpl from its setting via
 * prepareMailSender.
 */
package com.ixvavia.platform.component.mail.support;

import com.ixvavia.platform.component.common.extension.Activate;
import com.ixvavia.platform.component.common.extension.ExtensionLoader;
import com.ixvavia.platform.component.common.utils.Assert;
import com.ixvavia.platform.component.mail.MailSender;
import com.ixvavia.platform.component.mail.MailSettingService;
import com.ixvavia.platform.component.mail.NoSmptExecption;
import com.ixvavia.platform.component.mail.internal.MailException;
import com.ixvavia.platform.component.mail.internal.SimpleMailMessage;
import com.ixvavia.platform.component.mail.internal.javamail.JavaMailSender;
import com.ixvavia.platform.component.mail.internal.javamail.JavaMailSenderImpl;
import com.ixvavia.platform.component.mail.setting.MailSetting;
import com.ixvavia.platform.component.mail.setting.SmtpSetting;
import com.ixvavia.platform.component.mail.setting.SmtpType;

import java.io.File;
import java.util.Collection;
import java.util.Date;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * smtp 默认实现.
 * <p/>
 * 
 */

@Activate
public class MailSenderService implements MailSender {
    protected final static Logger logger = LoggerFactory.getLogger(MailSenderService.class);

    /**
     * Resolved once at construction from the default extension; setMailSettingService can replace
     * it, and every send reads the field's current value.
     */
    private MailSettingService    mailSettingService = ExtensionLoader
                                                         .getExtensionLoader(
                                                             MailSettingService.class)
                                                         .getDefaultExtension();

    @Override
    public void sendMail(String to, String subject, String content) throws MailException {
        Assert.hasText(to);
        Assert.hasText(subject);
        Assert.hasText(content);
        // PRIMARY is tried first, and a MailException from it leads to exactly one attempt with
        // SECONDARY.
        try {
            sendMail(to, subject, content, SmtpType.PRIMARY);
        } catch (MailException e) {
            try {

                sendMail(to, subject, content, SmtpType.SECONDARY);
            } catch (NoSmptExecption ex) {
                // When SECONDARY has no settings, the original primary error is rethrown so the
                // caller sees why the real send failed; other secondary failures propagate
                // unchanged.
                throw e;
            }
        }
    }

    @Override
    public void sendMail(String to, String subject, String content, SmtpType smtpType)
                                                                                      throws MailException {
        Assert.hasText(to);
        Assert.hasText(subject);
        Assert.hasText(content);
        SimpleMailMessage mail = new SimpleMailMessage();
        mail.setSubject(subject);
        mail.setText(content);
        mail.setSentDate(new Date());
        mail.setTo(to);
        sendMail(mail, smtpType);
    }

    @Override
    public void sendMail(String to, String subject, String content, File[] file)
                                                                                throws MessagingException {
        Assert.hasText(to);
        Assert.hasText(subject);
        Assert.hasText(content);
        // A null or empty array goes through the SimpleMailMessage path, so the content is sent as
        // the message text rather than as an HTML body part.
        if (file == null || file.length == 0) {
            sendMail(to, subject, content);
            return;
        }

        // Attachments are built once before any send, so the same parts are reused if the PRIMARY
        // attempt fails and SECONDARY is tried.
        MimeBodyPart[] attachments = new MimeBodyPart[file.length];
        for (int i = 0; i < file.length; i++) {
            attachments[i] = createAttachment(file[i]);
        }
        try {

            // Same PRIMARY-then-SECONDARY fallback as the text-only overload, but any
            // MessagingException triggers the retry.
            sendMail(to, subject, content, attachments, SmtpType.PRIMARY);
        } catch (MessagingException e) {
            try {

                sendMail(to, subject, content, attachments, SmtpType.SECONDARY);
            } catch (NoSmptExecption ex) {
                throw e;
            }
        }

    }

    @Override
    public void sendMail(String to, String subject, String content, File[] file, SmtpType smtpType)
                                                                                                    throws MessagingException {
        Assert.hasText(to);
        Assert.hasText(subject);
        Assert.hasText(content);
        if (file == null || file.length == 0) {
            sendMail(to, subject, content, smtpType);
            return;
        }

        MimeBodyPart[] attachments = new MimeBodyPart[file.length];
        for (int i = 0; i < file.length; i++) {
            attachments[i] = createAttachment(file[i]);
        }

        sendMail(to, subject, content, attachments, smtpType);

    }

    @Override
    public void sendMail(SimpleMailMessage simpleMailMessage) throws MailException {

        try {

            sendMail(simpleMailMessage, SmtpType.PRIMARY);
        } catch (MailException e) {
            try {

                sendMail(simpleMailMessage, SmtpType.SECONDARY);
            } catch (NoSmptExecption ex) {
                throw e;
            }
        }
    }

    @Override
    public void sendMail(SimpleMailMessage mail, SmtpType smtpType) throws MailException {

        // A null message or type is rejected before the settings lookup, and an empty settings
        // collection fails with NoSmptExecption before any send is attempted.
        Assert.notNull(mail);
        Assert.notNull(smtpType);

        Collection<SmtpSetting> smtpSettings = mailSettingService.getSmtpSetting(smtpType);
        if (smtpSettings.isEmpty()) {
            throw new NoSmptExecption("not smpt setting found!");
        }

        // Holds the most recent failure; after the loop it is non-null only if every setting
        // failed.
        MailException ex = null;
        for (SmtpSetting smtpSetting : smtpSettings) {
            try {
                sendMail(mail, smtpSetting);
            } catch (MailException e) {
                logger.warn("send mail fail!", e);
                ex = e;
                continue;
            }
            // Reached only after a successful send: clearing ex discards errors from earlier
            // settings, and break skips the rest. For settings A, B and C where A fails and B
            // succeeds, C is never tried and nothing is thrown; if all three fail, C's exception
            // is thrown.
            ex = null;
            break;
        }
        if (ex != null) { //所有尝试都失败了
            throw ex;
        }
    }

    @Override
    public void sendMail(SimpleMailMessage mail, SmtpSetting smtpSetting) throws MailException {
        if (logger.isDebugEnabled()) {
            logger.info("send mail from :" + smtpSetting);
            logger.info("send mail message:" + mail);
        }
        // Overwrites the sender on the caller's message with this setting's address, so each retry
        // in the loop sends under the setting it is going through.
        mail.setFrom(smtpSetting.getFrom());
        JavaMailSender mailSender = prepareMailSender(smtpSetting);

        mailSender.send(mail);
    }

    public void setMailSettingService(MailSettingService mailSettingService) {
        this.mailSettingService = mailSettingService;
    }

    /**
     * Builds a new sender on each call. Credentials and the mail.smtp.auth property are set only
     * when the setting requires authentication; otherwise the server is contacted without login.
     */
    protected JavaMailSender prepareMailSender(final MailSetting setting) {
        JavaMailSenderImpl mailSender = new JavaMailSenderImpl();
        mailSender.setHost(setting.getHost());
        mailSender.setPort(setting.getPort());
        if (setting.isNeedAuth()) {
            mailSender.getJavaMailProperties().put("mail.smtp.auth", "true");
            mailSender.setUsername(setting.getUsername());
            mailSender.setPassword(setting.getPassword());
        }
        return mailSender;
    }

    private MimeBodyPart createAttachment(File file) throws MessagingException {
        MimeBodyPart attachmentPart = new MimeBodyPart();

        FileDataSource fds = new FileDataSource(file);

        attachmentPart.setDataHandler(new DataHandler(fds));

        attachmentPart.setFileName(fds.getName());
        return attachmentPart;
    }

    /**
     * Same per-setting loop as the SimpleMailMessage variant, but it sends a MIME message carrying
     * the attachments.
     */
    private void sendMail(String to, String subject, String content, MimeBodyPart[] attachments,
                          SmtpType smtpType) throws MessagingException {

        Assert.notNull(smtpType);
        Collection<SmtpSetting> smtpSettings = mailSettingService.getSmtpSetting(smtpType);
        if (smtpSettings.isEmpty()) {
            throw new NoSmptExecption("not smpt setting found!");
        }

        MailException ex = null;
        for (SmtpSetting smtpSetting : smtpSettings) {
            try {
                sendMail(to, subject, content, attachments, smtpSetting);
            } catch (MailException e) {
                logger.warn("send mail fail!", e);
                ex = e;
                continue;
            }
            ex = null;
            break;
        }
        if (ex != null) { //所有尝试都失败了
            throw ex;
        }

    }

    private void sendMail(String to, String subject, String content, MimeBodyPart[] attachments,
                          SmtpSetting smtpSetting) throws MessagingException {
        // The cast gives access to getSession, so the message is created with this sender's
        // session properties.
        JavaMailSenderImpl sender = (JavaMailSenderImpl) prepareMailSender(smtpSetting);

        MimeMessage mailMessage = new MimeMessage(sender.getSession());

        // The HTML body comes first, followed by the attachments in array order.
        Multipart mainPart = new MimeMultipart("mixed");
        BodyPart html = new MimeBodyPart();
        mailMessage.setFrom(new InternetAddress(smtpSetting.getFrom()));
        mailMessage.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
        mailMessage.setSubject(subject);
        mailMessage.setSentDate(new Date());

        html.setContent(content, "text/html; charset=utf-8");
        mainPart.addBodyPart(html);
        for (MimeBodyPart part : attachments) {
            mainPart.addBodyPart(part);
        }

        mailMessage.setContent(mainPart);

        sender.send(mailMessage);
    }

}
