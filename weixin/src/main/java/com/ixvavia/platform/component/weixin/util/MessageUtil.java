/*
 * Turns the XML that WeChat posts into a map from element name to text, and turns the passive
 * reply objects back into XML. Parsing uses the JDK DOM parser. Replies go through one shared
 * XStream whose writer wraps String fields in CDATA, and whose aliases name every reply's root xml
 * and every article item. isQqFace tells whether a text consists only of emoticon codes, using a
 * pattern compiled once from QQ_FACES.
 */
package com.ixvavia.platform.component.weixin.util;

import com.ixvavia.platform.component.weixin.message.passive.Article;
import com.ixvavia.platform.component.weixin.message.passive.ImageMessage;
import com.ixvavia.platform.component.weixin.message.passive.NewsMessage;
import com.ixvavia.platform.component.weixin.message.passive.TextMessage;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.QuickWriter;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;
import com.thoughtworks.xstream.io.xml.XppDriver;

import java.io.InputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 消息工具: reads the posted XML and writes the passive replies, {@code <xml>} with the strings
 * in CDATA.
 */
public class MessageUtil {

    /** The codes the WeChat client sends for its QQ emoticons. */
    private static final String  QQ_FACES = "/::) /::~ /::B /::| /:8-) /::< /::$ /::X /::Z /::'( /::-| /::@ /::P /::D /::O /::( /::+ /:--b /::Q /::T /:,@P /:,@-D /::d /:,@o /::g /:|-) /::! /::L /::> /::,@ /:,@f /::-S /:? /:,@x /:,@@ /::8 /:,@! /:!!! /:xx /:bye /:wipe /:dig /:handclap /:&-( /:B-) /:<@ /:@> /::-O /:>-| /:P-( /::'| /:X-) /::* /:@x /:8* /:pd /:<W> /:beer /:basketb /:oo /:coffee /:eat /:pig /:rose /:fade /:showlove /:heart /:break /:cake /:li /:bome /:kn /:footb /:ladybug /:shit /:moon /:sun /:gift /:hug /:strong /:weak /:share /:v /:@) /:jj /:@@ /:bad /:lvu /:no /:ok /:love /:<L> /:jump /:shake /:<O> /:circle /:kotow /:turn /:skip /:oY /:#-0 /:hiphop /:kiss /:<& /:&>";

    /**
     * Matches one or more codes from QQ_FACES back to back with nothing between them; matches()
     * must cover the whole content, so /::)/:rose passes while /::) /:rose (with a space) or
     * hello/::) fail.
     */
    private static final Pattern QQ_FACE;

    static {
        StringBuilder regex = new StringBuilder();
        for (String face : QQ_FACES.split(" ")) {
            // Pattern.quote keeps metacharacters in the codes, such as ), |, (, * and ?, literal;
            // the first code opens the non-capturing group and each later one adds an alternative.
            regex.append(regex.length() == 0 ? "(?:" : "|").append(Pattern.quote(face));
        }
        // The closing )+ allows repetition, and an empty string has no code to match, so it never
        // counts as an emoticon text.
        QQ_FACE = Pattern.compile(regex.append(")+").toString());
    }

    /** Strings are written in CDATA, numbers as they are. */
    private static final XStream xstream  = new XStream(new XppDriver() {
        @Override
        public HierarchicalStreamWriter createWriter(Writer out) {
            // XStream asks the driver for a new writer on each toXML call, so the cdata flag below
            // belongs to one serialisation only.
            return new PrettyPrintWriter(out) {
                private boolean cdata;

                @Override
                @SuppressWarnings("rawtypes")
                public void startNode(String name, Class clazz) {
                    super.startNode(name, clazz);
                    // The flag is reset on every node start, so a numeric field written after a
                    // String field is escaped normally instead of being wrapped.
                    cdata = clazz == String.class;
                }

                @Override
                protected void writeText(QuickWriter writer, String text) {
                    if (cdata) {
                        // Inside CDATA the text goes out unescaped, so characters like < and & in
                        // a String field reach the client as typed.
                        writer.write("<![CDATA[" + text + "]]>");
                    } else {
                        super.writeText(writer, text);
                    }
                }
            };
        }
    });

    static {
        // toXML looks the alias up by the object's class, so all three reply classes can share xml
        // as their root element name.
        xstream.alias("xml", TextMessage.class);
        xstream.alias("xml", ImageMessage.class);
        xstream.alias("xml", NewsMessage.class);
        // Article entries inside a news reply's list are written as item elements instead of under
        // their class name.
        xstream.alias("item", Article.class);
    }

    /**
     * 解析微信发来的请求（XML）: the text of each element under {@code <xml>}, by element name.
     */
    public static Map<String, String> parseXml(HttpServletRequest request) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        InputStream in = request.getInputStream();
        try {
            // Malformed XML propagates as an exception to the caller; the finally block still
            // closes the request stream.
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                .getDocumentElement();
            NodeList nodes = root.getChildNodes();
            // Only direct children of the root are visited; whitespace text nodes between them are
            // skipped by the type check.
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    // getTextContent drops CDATA markers and joins the text of any nested
                    // elements; when an element name repeats, only its last value is kept.
                    map.put(node.getNodeName(), node.getTextContent());
                }
            }
        } finally {
            in.close();
        }
        return map;
    }

    public static String textMessageToXml(TextMessage textMessage) {
        return xstream.toXML(textMessage);
    }

    public static String imageMessageToXml(ImageMessage imageMessage) {
        return xstream.toXML(imageMessage);
    }

    public static String newsMessageToXml(NewsMessage newsMessage) {
        return xstream.toXML(newsMessage);
    }

    /** Whether the content is QQ emoticons only. */
    public static boolean isQqFace(String content) {
        // Null answers false instead of throwing.
        return content != null && QQ_FACE.matcher(content).matches();
    }
}
