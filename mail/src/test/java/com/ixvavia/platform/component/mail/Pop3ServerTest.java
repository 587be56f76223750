/*
 * Checks that Pop3Server polls a local GreenMail POP3 mailbox on the schedule from the test
 * properties, hands each mail to the registered receiver and then deletes it from the mailbox. The
 * receiver records subjects in a static queue, which the test drains with timeouts. A second
 * server, given a settings service that returns a disabled mailbox, must refuse to start.
 */
package com.ixvavia.platform.component.mail;

import static org.junit.Assert.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ixvavia.platform.component.common.extension.Activate;
import com.ixvavia.platform.component.mail.setting.Pop3Setting;
import com.ixvavia.platform.component.mail.setting.SmtpSetting;
import com.ixvavia.platform.component.mail.setting.SmtpType;
import com.ixvavia.platform.component.mail.support.Pop3Server;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

/** The mailbox as in META-INF/conf/mail-test.properties: 127.0.0.1:39110, every minute. */
public class Pop3ServerTest {

    /**
     * Static because the receiver instance is created by the extension mechanism, not by the test.
     */
    static final BlockingQueue<String> SUBJECTS = new LinkedBlockingQueue<String>();

    /** The application's receiver, registered in META-INF/extensions. */
    @Activate
    public static class Inbox implements MailReceiver {
        public void receive(Message message) throws Exception {
            SUBJECTS.add(message.getSubject());
        }
    }

    @Test
    public void pollsTheMailboxEveryFrequencyMinutes() throws Exception {
        ServerSetup pop3 = new ServerSetup(39110, "127.0.0.1", "pop3");
        GreenMail greenMail = new GreenMail(pop3);
        greenMail.start();
        try {
            // A null session is enough to build the message, which GreenMail then delivers itself.
            MimeMessage mail = new MimeMessage((Session) null);
            mail.setSubject("Polled");
            mail.setText("body");
            greenMail.setUser("pop@localhost", "pop", "pop").deliver(mail);
            Pop3Server server = new Pop3Server();
            server.start();
            assertTrue(server.isRunning());
            // With a frequency of one minute, nothing may arrive within 50 seconds, but the mail
            // must arrive within the next 20, so the first fetch comes about a minute after start.
            assertNull(SUBJECTS.poll(50, TimeUnit.SECONDS));
            assertEquals("Polled", SUBJECTS.poll(20, TimeUnit.SECONDS));
            // Waits up to 50 × 100 ms, about 5 seconds, for the inbox close that removes the mail
            // from the mailbox.
            for (int i = 0; i < 50 && greenMail.getReceivedMessages().length > 0; i++) {
                Thread.sleep(100); // handed over, then deleted from the mailbox
            }
            assertEquals(0, greenMail.getReceivedMessages().length);
            server.stop();
            assertFalse(server.isRunning());

            Pop3Server disabled = new Pop3Server();
            disabled.setMailSettingService(new MailSettingService() {
                public Collection<SmtpSetting> getSmtpSetting(SmtpType smtpType) {
                    return Collections.emptyList();
                }

                public Pop3Setting getPop3Setting() {
                    // The enable flag stays false, so start must leave this server stopped even
                    // though the frequency is 1.
                    Pop3Setting setting = new Pop3Setting();
                    setting.setFrequency(1);
                    return setting;
                }
            });
            disabled.start();
            assertFalse(disabled.isRunning());
        } finally {
            greenMail.stop();
        }
    }
}
