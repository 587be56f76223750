package com.ixvavia.platform.component.mail;

import com.ixvavia.platform.component.common.extension.SPI;

import javax.mail.Message;

/**
 * What the application does with a mail fetched from the POP3 mailbox. The message is readable
 * only during the call: the mailbox is closed, and the message deleted from it, afterwards.
 */
@SPI
public interface MailReceiver {

    void receive(Message message) throws Exception;
}
