package com.ixvavia.platform.component.persistence.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * DOM helpers for the persistence and orm mapping files.
 */
public class XMLUtils {

    /**
     * Parses the document at the URL. DTDs named by the file are not fetched.
     */
    public static Document loadDocument(URL url) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        InputStream in = url.openStream();
        try {
            return builder.parse(in, url.toString());
        } finally {
            in.close();
        }
    }

    /**
     * All descendant elements with the tag name, in document order.
     */
    public static List<Element> getElementsByTagName(Element element, String tagName) {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = element.getElementsByTagName(tagName);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    /**
     * The direct child elements with the tag name, in document order.
     */
    public static List<Element> getChildElementsByTagName(Element element, String tagName) {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && tagName.equals(node.getNodeName())) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /**
     * The attribute's value, or null when the element has no such attribute.
     */
    public static String getAttributeValue(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /**
     * The text of the first child element with the tag name, or null when there is none.
     */
    public static String getChildElementValueByTagName(Element element, String tagName) {
        List<Element> children = getChildElementsByTagName(element, tagName);
        return children.isEmpty() ? null : getNodeValue(children.get(0));
    }

    /**
     * The element's text, trimmed.
     */
    public static String getNodeValue(Element element) {
        String text = element.getTextContent();
        return text == null ? null : text.trim();
    }
}
