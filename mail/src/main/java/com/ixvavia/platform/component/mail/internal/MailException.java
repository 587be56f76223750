package com.ixvavia.platform.component.mail.internal;

import javax.mail.MessagingException;

/**
 * A mail could not be sent through one server. Being a MessagingException, it is caught by the
 * fail-over of every send path, the attachment one included.
 */
public class MailException extends MessagingException {

    private static final long serialVersionUID = 1L;

    public MailException(String message) {
        super(message);
    }

    public MailException(String message, Exception cause) {
        super(message, cause);
    }
}
