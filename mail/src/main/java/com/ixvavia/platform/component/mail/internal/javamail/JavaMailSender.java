/*
 * Declares the single-server send contract that JavaMailSenderImpl fulfils by connecting, sending
 * and closing on each call.
 */
package com.ixvavia.platform.component.mail.internal.javamail;

import com.ixvavia.platform.component.mail.internal.MailException;
import com.ixvavia.platform.component.mail.internal.SimpleMailMessage;

/**
 * Sends through one SMTP server.
 */
public interface JavaMailSender {

    void send(SimpleMailMessage simpleMessage) throws MailException;
}
