/*
 * Feeds hand-written WeChat request XML through ReciveDispatcher with the default ReceiveService
 * extension and checks the passive replies. reply builds each request and wraps it in a proxy
 * HttpServletRequest whose only working method is getInputStream. It runs dispatch, then parses
 * the answer, checks that sender and recipient are swapped and that CreateTime is current, and
 * returns the reply's elements by name. assertReply then looks for one expected fragment in the
 * element that carries the body for the reply type.
 */
package com.ixvavia.platform.component.weixin;

import static org.junit.Assert.*;

import com.ixvavia.platform.component.common.extension.ExtensionLoader;
import com.ixvavia.platform.component.weixin.message.request.MenuEventMessage;
import com.ixvavia.platform.component.weixin.service.ReceiveService;
import com.ixvavia.platform.component.weixin.service.ReciveDispatcher;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ReciveDispatcherTest {

    /**
     * This service is loaded through ExtensionLoader; it both feeds dispatch and is called
     * directly for the menu event that has no key.
     */
    private final ReceiveService service = ExtensionLoader.getExtensionLoader(ReceiveService.class)
                                             .getDefaultExtension();

    /** Posts the message to the dispatcher; the reply's elements, after checking its header. */
    private Map<String, String> reply(String type, String fields) throws Exception {
        // Events carry no MsgId, so one is added only for other types; fields is spliced in as is
        // and must already be valid XML.
        String xml = "<xml><ToUserName><![CDATA[gh_account]]></ToUserName><FromUserName><![CDATA[oUser]]></FromUserName>"
                     + "<CreateTime>1400000000</CreateTime><MsgType><![CDATA[" + type + "]]></MsgType>"
                     + (type.equals("event") ? "" : "<MsgId>6012345678901234567</MsgId>") + fields + "</xml>";
        final ByteArrayInputStream in = new ByteArrayInputStream(xml.getBytes("UTF-8"));
        // The JDK dynamic proxy answers null to every method except getInputStream, so a
        // dispatcher call to any method with a primitive result would throw NullPointerException
        // when that null is unboxed.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass()
            .getClassLoader(), new Class<?>[] { HttpServletRequest.class }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                // Each call returns a new ServletInputStream wrapper, but all of them read the
                // same byte-array stream, so the bytes can be consumed only once.
                return !method.getName().equals("getInputStream") ? null : new ServletInputStream() {
                    public int read() {
                        return in.read();
                    }

                    public boolean isFinished() {
                        // The stream is finished once no bytes remain; isReady is always true
                        // because the bytes are already in memory.
                        return in.available() == 0;
                    }

                    public boolean isReady() {
                        return true;
                    }

                    public void setReadListener(ReadListener listener) {
                    }
                };
            }
        });
        String answer = new ReciveDispatcher().dispatch(request, service);
        // A null answer means no passive reply; the location and link cases rely on this early
        // return.
        if (answer == null) {
            return null;
        }
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(answer))).getDocumentElement();
        assertEquals("xml", root.getNodeName());
        Map<String, String> elements = new HashMap<String, String>();
        // All children are read here, including the whitespace text nodes the pretty printer puts
        // between elements; those land under #text and are never looked at.
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            elements.put(n.getNodeName(), n.getTextContent());
        }
        // Sender and recipient must come back swapped, so the reply goes from gh_account to oUser.
        assertEquals("oUser", elements.get("ToUserName"));
        assertEquals("gh_account", elements.get("FromUserName"));
        long seconds = Long.parseLong(elements.get("CreateTime"));
        // CreateTime must be within 60 seconds of the current time. The request's own 1400000000
        // would fail this check, so the reply must carry a fresh timestamp; on failure the answer
        // text becomes the assertion message.
        assertTrue(answer, Math.abs(System.currentTimeMillis() / 1000 - seconds) < 60);
        return elements;
    }

    private static void assertReply(Map<String, String> reply, String msgType, String text) {
        assertEquals(msgType, reply.get("MsgType"));
        // Any type other than text or image reads Articles, whose text content joins the fields of
        // every item. The trim and contains therefore find a title among them, or the MediaId
        // nested in Image.
        String body = msgType.equals("text") ? reply.get("Content") : msgType.equals("image")
            ? reply.get("Image") : reply.get("Articles");
        assertTrue(body, body.trim().contains(text));
    }

    @Test
    public void answersMessagesAndEventsWithPassiveXml() throws Exception {
        // ? returns the text menu, whose listing carries 1 followed by two spaces; 1 and 2 return
        // news replies, and 1 has a single article.
        assertReply(reply("text", "<Content>?</Content>"), "text", "1  星河简介");
        Map<String, String> news = reply("text", "<Content>1</Content>");
        assertReply(news, "news", "星河中国领先的基础软件提供商");
        assertEquals("1", news.get("ArticleCount"));
        assertReply(reply("text", "<Content>2</Content>"), "news", "星河软件产品家族");
        // Content made only of emoticon codes is echoed back as text.
        assertReply(reply("text", "<Content>/::)/:rose</Content>"), "text", "/::)/:rose");
        assertReply(reply("text", "<Content>hello</Content>"), "text", "您发送的是文本消息");
        assertReply(reply("image", "<PicUrl>http://127.0.0.1/p.jpg</PicUrl><MediaId>media-1</MediaId>"),
            "image", "media-1");
        // The voice reply is a text that contains the Recognition value.
        assertReply(reply("voice", "<MediaId>v</MediaId><Format>amr</Format><Recognition>你好</Recognition>"),
            "text", "你好");
        assertReply(reply("event", "<Event>subscribe</Event><EventKey></EventKey>"), "text", "谢谢你的关注");
        assertReply(reply("event", "<Event>subscribe</Event><EventKey>qrscene_7</EventKey><Ticket>t</Ticket>"),
            "text", "谢谢你的关注");
        assertReply(reply("event", "<Event>CLICK</Event><EventKey>oschina</EventKey>"), "news", "开源中国");
        assertReply(reply("event", "<Event>CLICK</Event><EventKey>iteye</EventKey>"), "text", "ITeye");
        // The service is called directly here because a CLICK without EventKey must give null.
        assertNull(service.menuEventProcess(new MenuEventMessage())); // no EventKey: no reply
        // ReceiveServiceImpl answers location and link messages with no reply
        assertNull(reply("location", "<Location_X>23.13</Location_X><Location_Y>113.26</Location_Y><Scale>20</Scale><Label>L</Label>"));
        assertNull(reply("link", "<Title>T</Title><Description>D</Description><Url>http://127.0.0.1/</Url>"));
    }
}
