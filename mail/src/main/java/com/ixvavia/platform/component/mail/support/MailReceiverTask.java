package com.ixvavia.platform.component.mail.support;

import com.ixvavia.platform.component.mail.MailReceiver;
import com.ixvavia.platform.component.mail.setting.Pop3Setting;

import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One fetch of the POP3 INBOX: hands each mail to the receiver and deletes it from the mailbox,
 * so the next fetch sees only new mail. A mail the receiver fails on stays for the next fetch.
 * Nothing is thrown: an exception would cancel the scheduled task.
 */
public class MailReceiverTask implements Runnable {

    private static Logger      logger = LoggerFactory.getLogger(MailReceiverTask.class);

    private final Pop3Setting  setting;

    private final MailReceiver receiver;

    public MailReceiverTask(Pop3Setting setting, MailReceiver receiver) {
        this.setting = setting;
        this.receiver = receiver;
    }

    @Override
    public void run() {
        Store store = null;
        Folder inbox = null;
        try {
            store = Session.getInstance(new Properties()).getStore("pop3");
            store.connect(setting.getHost(), setting.getPort(), setting.getUsername(),
                setting.getPassword());
            inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_WRITE);
            for (Message message : inbox.getMessages()) {
                try {
                    receiver.receive(message);
                    message.setFlag(Flags.Flag.DELETED, true);
                } catch (Exception e) {
                    logger.error("receive mail fail!", e);
                }
            }
        } catch (Throwable t) {
            logger.error("fetch mail from " + setting.getHost() + " fail!", t);
        } finally {
            try {
                if (inbox != null && inbox.isOpen()) {
                    inbox.close(true);
                }
                if (store != null) {
                    store.close();
                }
            } catch (Throwable t) {
                logger.warn("close pop3 store fail!", t);
            }
        }
    }
}
