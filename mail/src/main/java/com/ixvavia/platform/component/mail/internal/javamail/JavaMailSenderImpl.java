/*
 * Turns a SimpleMailMessage into a MIME message on a lazily built JavaMail session, then opens an
 * SMTP transport to the configured host, sends and closes it. The plain-message send prepares the
 * message and hands it to the MIME overload, so connection handling and error wrapping live in one
 * place. Host, port and credentials are plain fields read at send time, while the session is
 * created once and shared by all later sends.
 */
package com.ixvavia.platform.component.mail.internal.javamail;

import com.ixvavia.platform.component.mail.internal.MailException;
import com.ixvavia.platform.component.mail.internal.SimpleMailMessage;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * JavaMail sender for one SMTP server. The session is built on first use from the JavaMail
 * properties, so they must be set before.
 */
public class JavaMailSenderImpl implements JavaMailSender {

    private final Properties javaMailProperties = new Properties();

    /**
     * Created once under the lock in getSession and reused by every later send.
     */
    private Session          session;

    private String           host;

    /** -1: the protocol's default port. */
    private int              port               = -1;

    private String           username;

    private String           password;

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Properties getJavaMailProperties() {
        return javaMailProperties;
    }

    /**
     * Synchronized so that sends racing on first use still end up sharing one session.
     */
    public synchronized Session getSession() {
        if (session == null) {
            session = Session.getInstance(javaMailProperties);
        }
        return session;
    }

    @Override
    public void send(SimpleMailMessage simpleMessage) throws MailException {
        MimeMessage message = new MimeMessage(getSession());
        try {
            if (simpleMessage.getFrom() != null) {
                message.setFrom(new InternetAddress(simpleMessage.getFrom()));
            }
            message.setRecipient(Message.RecipientType.TO,
                new InternetAddress(simpleMessage.getTo()));
            // The UTF-8 charset keeps non-ASCII subjects and bodies, such as Chinese text, intact.
            message.setSubject(simpleMessage.getSubject(), "UTF-8");
            message.setText(simpleMessage.getText(), "UTF-8");
            message.setSentDate(simpleMessage.getSentDate());
        } catch (MessagingException e) {
            // Address and content errors are wrapped like send errors, so callers catch a single
            // exception type.
            throw new MailException("could not prepare mail: " + e.getMessage(), e);
        }
        send(message);
    }

    /**
     * Connects, sends and closes. Every failure is wrapped in a MailException.
     */
    public void send(MimeMessage mimeMessage) throws MailException {
        Transport transport = null;
        try {
            transport = getSession().getTransport("smtp");
            // With a port of -1, the transport uses the protocol's default port; null credentials
            // are passed through unchanged.
            transport.connect(host, port, username, password);
            // Set before saveChanges so the Date header is written into the message that is sent.
            if (mimeMessage.getSentDate() == null) {
                mimeMessage.setSentDate(new Date());
            }
            // Writes the pending header changes into the message before it goes on the wire.
            mimeMessage.saveChanges();
            transport.sendMessage(mimeMessage, mimeMessage.getAllRecipients());
        } catch (MessagingException e) {
            throw new MailException("send mail through " + host + ":" + port + " failed: "
                                    + e.getMessage(), e);
        } finally {
            if (transport != null) {
                try {
                    // Close errors are ignored so they can neither hide a send failure nor turn a
                    // successful send into one.
                    transport.close();
                } catch (MessagingException ignore) {
                }
            }
        }
    }
}
