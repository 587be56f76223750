/*
 * Runs the default MailSender extension against local GreenMail SMTP servers on the ports fixed in
 * the test properties. Each test starts one server through start, checks the single mail it caught
 * through received, and stops it in stop. Starting only the secondary port makes the primary
 * connection fail, which exercises fail-over, and a hand-built MailSenderService with an empty
 * settings service covers the case where no server is configured.
 */
package com.ixvavia.platform.component.mail;

import static org.junit.Assert.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ixvavia.platform.component.common.extension.ExtensionLoader;
import com.ixvavia.platform.component.mail.internal.MailException;
import com.ixvavia.platform.component.mail.internal.SimpleMailMessage;
import com.ixvavia.platform.component.mail.setting.Pop3Setting;
import com.ixvavia.platform.component.mail.setting.SmtpSetting;
import com.ixvavia.platform.component.mail.setting.SmtpType;
import com.ixvavia.platform.component.mail.support.MailSenderService;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;

/** Servers as in META-INF/conf/mail-test.properties: PRIMARY on 39025, SECONDARY on 39026. */
public class MailSenderServiceTest {

    private final MailSender sender = ExtensionLoader.getExtensionLoader(MailSender.class)
                                        .getDefaultExtension();
    /**
     * Set by start in every test; stop relies on it after each one.
     */
    private GreenMail        greenMail;

    private GreenMail start(ServerSetup setup) {
        greenMail = new GreenMail(setup);
        greenMail.start();
        return greenMail;
    }

    /**
     * Exactly one mail must have arrived; more would mean a duplicate delivery.
     */
    private MimeMessage received() {
        assertEquals(1, greenMail.getReceivedMessages().length);
        return greenMail.getReceivedMessages()[0];
    }

    @After
    public void stop() {
        greenMail.stop();
    }

    @Test
    public void plainTextMailArrives() throws Exception {
        start(new ServerSetup(39025, "127.0.0.1", "smtp"));
        sender.sendMail("to@localhost", "Hello", "plain text 中文");
        MimeMessage m = received();
        assertEquals("Hello", m.getSubject());
        assertEquals("plain text 中文", ((String) m.getContent()).trim());
        // The From address comes from the primary server's from property, not from the caller.
        assertEquals("primary@localhost", m.getFrom()[0].toString());
        assertEquals("to@localhost", m.getRecipients(Message.RecipientType.TO)[0].toString());
    }

    @Test
    public void failsOverToSecondaryAndNeedsASetting() throws Exception {
        // Only the secondary port listens, so every connection to the primary server is refused.
        start(new ServerSetup(39026, "127.0.0.1", "smtp")); // PRIMARY is down
        sender.sendMail("to@localhost", "Failover", "via secondary");
        assertEquals("secondary@localhost", received().getFrom()[0].toString());
        try { // an attachment send without files keeps its type
            // Typed PRIMARY with the primary server down, this must fail instead of falling back
            // to SECONDARY.
            sender.sendMail("to@localhost", "Typed", "no files", new File[0], SmtpType.PRIMARY);
            fail();
        } catch (MailException expected) {
        }
        // Its settings service returns no server for either type, so sending must end in
        // NoSmptExecption.
        MailSenderService none = new MailSenderService();
        none.setMailSettingService(new MailSettingService() {
            public Collection<SmtpSetting> getSmtpSetting(SmtpType smtpType) {
                return Collections.emptyList();
            }

            public Pop3Setting getPop3Setting() {
                return null;
            }
        });
        try {
            none.sendMail("to@localhost", "None", "no server");
            fail();
        } catch (NoSmptExecption expected) {
        }
        // Still exactly one mail: neither failed send delivered anything.
        received();
    }

    @Test
    public void htmlMailWithTwoAttachmentsArrivesAfterFailOver() throws Exception {
        start(new ServerSetup(39026, "127.0.0.1", "smtp")); // PRIMARY is down
        File dir = new File("target/mail-attachments");
        dir.mkdirs();
        // The CRLF line ending checks that the text attachment arrives byte for byte.
        byte[] text = "first file\r\n".getBytes("UTF-8");
        // All 256 byte values, 0 to 255, check that the binary attachment survives encoding.
        byte[] binary = new byte[256];
        for (int i = 0; i < binary.length; i++) {
            binary[i] = (byte) i;
        }
        File a = Files.write(new File(dir, "a.txt").toPath(), text).toFile();
        File b = Files.write(new File(dir, "b.bin").toPath(), binary).toFile();
        sender.sendMail("to@localhost", "Files", "<b>html</b>", new File[] { a, b });
        MimeMultipart parts = (MimeMultipart) received().getContent();
        // Three parts are expected: the HTML body first, then one part per file in array order.
        assertEquals(3, parts.getCount());
        assertTrue(parts.getBodyPart(0).isMimeType("text/html"));
        assertEquals("<b>html</b>", parts.getBodyPart(0).getContent());
        assertEquals("a.txt", parts.getBodyPart(1).getFileName());
        assertArrayEquals(text, IOUtils.toByteArray(parts.getBodyPart(1).getInputStream()));
        assertEquals("b.bin", parts.getBodyPart(2).getFileName());
        assertArrayEquals(binary, IOUtils.toByteArray(parts.getBodyPart(2).getInputStream()));
    }

    @Test
    public void sendsThroughOneServerWithLogin() throws Exception {
        // A dynamic port avoids clashing with the fixed primary and secondary ports.
        start(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
        greenMail.setUser("login@localhost", "login", "secret");
        SmtpSetting setting = new SmtpSetting();
        setting.setHost("127.0.0.1");
        setting.setPort(greenMail.getSmtp().getPort());
        setting.setFrom("login@localhost");
        setting.setUsername("login");
        setting.setNeedAuth(true);
        // The wrong password is tried first; the refused login must surface as MailException.
        setting.setPassword("wrong");
        SimpleMailMessage mail = new SimpleMailMessage();
        mail.setTo("to@localhost");
        mail.setSubject("Login");
        mail.setText("one server");
        try {
            sender.sendMail(mail, setting);
            fail();
        } catch (MailException expected) { // the login was refused
        }
        // The same message object is reused; only the password changes between the two attempts.
        setting.setPassword("secret");
        sender.sendMail(mail, setting);
        assertEquals("Login", received().getSubject());
    }
}
