package com.ixvavia.platform.component.mail;

import com.ixvavia.platform.component.mail.internal.MailException;

/**
 * No SMTP server of the requested type is configured.
 */
public class NoSmptExecption extends MailException {

    private static final long serialVersionUID = 1L;

    public NoSmptExecption(String message) {
        super(message);
    }
}
