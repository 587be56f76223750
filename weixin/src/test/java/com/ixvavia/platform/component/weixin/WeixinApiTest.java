/*
 * Runs the component's API clients against a WeixinApiServer started on the port of the configured
 * apibase, so that CommonUtil.resolveUrl sends every request there. One server lives for the whole
 * class with two subscribed openids, and it keeps state across tests: received customer messages,
 * created groups and the current secret. Each test attaches a logback ListAppender to the root
 * logger, and assertLogged searches its events, because the clients report errcode failures only
 * through the log while returning null or false.
 */
package com.ixvavia.platform.component.weixin;

import static org.junit.Assert.*;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.alibaba.fastjson.JSONObject;
import com.ixvavia.platform.component.common.config.PropertyResourceConfigurer;
import com.ixvavia.platform.component.weixin.api.GroupManagerApi;
import com.ixvavia.platform.component.weixin.api.QrCodeManage;
import com.ixvavia.platform.component.weixin.api.SendCustomMessageImpl;
import com.ixvavia.platform.component.weixin.message.passive.Article;
import com.ixvavia.platform.component.weixin.message.passive.Music;
import com.ixvavia.platform.component.weixin.message.pojo.ConfigBean;
import com.ixvavia.platform.component.weixin.message.pojo.Token;
import com.ixvavia.platform.component.weixin.message.pojo.WeixinQRCode;
import com.ixvavia.platform.component.weixin.message.user.WeixinGroup;
import com.ixvavia.platform.component.weixin.util.CommonUtil;
import com.ixvavia.platform.component.weixin.util.ConfigUtil;
import com.ixvavia.platform.stubs.weixin.WeixinApiServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/** Against the WeChat API stand-in, at the apibase of META-INF/conf/weixin-test.properties. */
public class WeixinApiTest {

    /**
     * Read once; its appid and secret start the server and are also what getToken sends, so tokens
     * are granted.
     */
    private static final ConfigBean     CONFIG = ConfigUtil.getWeixinConfiguration();
    private static WeixinApiServer      api;
    /**
     * JUnit builds a new instance for each test, so each test gets an empty ListAppender, while
     * the root logger itself is shared.
     */
    private final ListAppender<ILoggingEvent> log    = new ListAppender<ILoggingEvent>();
    /**
     * The cast requires logback to be the SLF4J binding when the tests run.
     */
    private final Logger                root   = (Logger) LoggerFactory.getLogger("ROOT");

    @BeforeClass
    public static void startApi() throws Exception {
        String base = PropertyResourceConfigurer.getInstance().getProperty(ConfigUtil.WEIXIN_APIBASE);
        // URI.getPort returns -1 when the apibase has no explicit port, so the configured value
        // must carry one.
        api = new WeixinApiServer(CONFIG.getAppid(), CONFIG.getSecret()).start(URI.create(base).getPort());
        // Only these openids are subscribed; oStranger is not, which the tests use to provoke
        // errcode 40003.
        api.subscribe("oCustomer");
        api.subscribe("oMember");
    }

    @AfterClass
    public static void stopApi() {
        api.stop();
    }

    @Before
    public void catchLog() {
        // The appender is started before it is attached, because a logback appender that has not
        // been started drops the events it receives.
        log.start();
        root.addAppender(log);
    }

    @After
    public void releaseLog() {
        // Detached after each test so appenders do not pile up on the shared root logger.
        root.detachAppender(log);
    }

    private void assertLogged(String text) {
        for (ILoggingEvent event : log.list) {
            // The formatted message has the {} placeholders filled in, so the clients' errcode:{}
            // errmsg:{} pattern reads, for example, errcode:40001 errmsg:invalid credential.
            if (event.getFormattedMessage().contains(text)) {
                return;
            }
        }
        fail("not logged: " + text);
    }

    @Test
    public void getsATokenAndNoneWithAWrongSecret() {
        Token token = CommonUtil.getToken();
        assertTrue(token.getAccessToken().length() > 20);
        assertEquals(7200, token.getExpiresIn());
        // Once the server's secret changes, the configured secret no longer matches, so getToken
        // gets errcode 40001 and answers null; the finally restores the secret because later tests
        // share the server.
        api.resetSecret("another-secret");
        try {
            assertNull(CommonUtil.getToken());
            assertLogged("errcode:40001 errmsg:invalid credential");
        } finally {
            api.resetSecret(CONFIG.getSecret());
        }
    }

    @Test
    public void sendsEveryKindOfCustomerMessage() {
        SendCustomMessageImpl sender = new SendCustomMessageImpl();
        Music music = new Music();
        music.setTitle("Song");
        music.setMusicUrl("http://127.0.0.1/m.mp3");
        music.setHQMusicUrl("http://127.0.0.1/hq.mp3");
        music.setThumbMediaId("thumb-1");
        Article article = new Article();
        article.setTitle("News");
        article.setPicUrl("http://127.0.0.1/p.jpg");
        assertTrue(sender.sendTextCustomMessage("oCustomer", "你好"));
        assertTrue(sender.sendImageCustomMessage("oCustomer", "image-1"));
        assertTrue(sender.sendVoiceCustomMessage("oCustomer", "voice-1"));
        assertTrue(sender.sendVideoCustomMessage("oCustomer", "video-1", "thumb-2"));
        assertTrue(sender.sendMusicCustomMessage("oCustomer", music));
        assertTrue(sender.sendNewsCustomMessage("oCustomer", Arrays.asList(article)));
        // oStranger is not subscribed, so the server refuses with 40003 and the sender answers
        // false, adding nothing to oCustomer's messages.
        assertFalse(sender.sendTextCustomMessage("oStranger", "hi"));
        assertLogged("errcode:40003");

        List<JSONObject> got = api.receivedBy("oCustomer");
        // The six successful sends arrive in order, so index 0 is the text message and index 5 the
        // news message.
        assertEquals(6, got.size());
        assertEquals("text", got.get(0).getString("msgtype"));
        assertEquals("你好", got.get(0).getJSONObject("text").getString("content"));
        assertEquals("image-1", got.get(1).getJSONObject("image").getString("media_id"));
        assertEquals("voice-1", got.get(2).getJSONObject("voice").getString("media_id"));
        assertEquals("thumb-2", got.get(3).getJSONObject("video").getString("thumb_media_id"));
        // Music fields go out under lower-case keys such as hqmusicurl and thumb_media_id.
        assertEquals("http://127.0.0.1/hq.mp3", got.get(4).getJSONObject("music").getString("hqmusicurl"));
        assertEquals("thumb-1", got.get(4).getJSONObject("music").getString("thumb_media_id"));
        JSONObject news = got.get(5).getJSONObject("news").getJSONArray("articles").getJSONObject(0);
        assertEquals("News", news.getString("title"));
        assertEquals("http://127.0.0.1/p.jpg", news.getString("picurl"));
    }

    @Test
    public void createsQrCodesAndDownloadsTheImage() throws Exception {
        WeixinQRCode temporary = QrCodeManage.createTemporaryQRCode(1800, 7);
        assertEquals(1800, temporary.getExpireSeconds());
        assertTrue(temporary.getUrl().startsWith("http://weixin.qq.com/q/"));
        String ticket = QrCodeManage.createPermanentQRCode(8);
        assertNotNull(ticket);
        // Scene id 0 is refused with errcode 40053, so null comes back and the failure shows only
        // in the log.
        assertNull(QrCodeManage.createPermanentQRCode(0));
        assertLogged("errcode:40053");

        File dir = new File("target/qrcode");
        // mkdirs does nothing when the directory already exists from an earlier run.
        dir.mkdirs();
        for (String t : new String[] { temporary.getTicket(), ticket }) {
            String path = QrCodeManage.getQRCode(t, dir.getPath());
            // getQRCode names the file after the unencoded ticket, so the expected path is built
            // the same way.
            assertEquals(new File(dir, t + ".jpg").getPath(), path);
            BufferedImage image = ImageIO.read(new File(path));
            // Reading the file as an image with width 430 shows that real image bytes were saved.
            assertEquals(430, image.getWidth());
        }
        // An unknown ticket makes the download fail, and getQRCode turns that failure into null.
        assertNull(QrCodeManage.getQRCode("unknown-ticket", dir.getPath()));
    }

    @Test
    public void managesGroupsAndLogsErrorReplies() {
        List<WeixinGroup> groups = GroupManagerApi.getAllGroups();
        assertEquals("未分组", groups.get(0).getName());
        WeixinGroup created = GroupManagerApi.createGroup("客户");
        assertEquals("客户", created.getName());
        assertTrue(GroupManagerApi.updateGroupName(created.getId(), "大客户"));
        assertTrue(GroupManagerApi.updateMemberGroup("oMember", created.getId()));
        assertEquals(created.getId(), GroupManagerApi.getGroupByOpenId("oMember").getId());
        // The created group is expected at index 3 of the list, now with its new name and the one
        // member moved into it.
        WeixinGroup renamed = GroupManagerApi.getAllGroups().get(3);
        assertEquals(created.getId(), renamed.getId());
        assertEquals("大客户", renamed.getName());
        assertEquals(1, renamed.getCount());

        // Each refusal answers null or false and is seen only in the log: an empty name gives
        // 40051, an unsubscribed openid 40003 and the unknown group id 999 gives 40050.
        assertNull(GroupManagerApi.createGroup(""));
        assertLogged("errcode:40051");
        assertNull(GroupManagerApi.getGroupByOpenId("oStranger"));
        assertLogged("errcode:40003");
        assertFalse(GroupManagerApi.updateGroupName(999, "无"));
        assertFalse(GroupManagerApi.updateMemberGroup("oMember", 999));
        // Checked once for both calls with group 999, so at least one of them must log 40050.
        assertLogged("errcode:40050");
    }
}
