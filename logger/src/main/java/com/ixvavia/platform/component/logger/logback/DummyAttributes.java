/*
 * Holds attributes as two parallel lists kept in step by index, so code can hand name/value pairs
 * to SAX-style consumers without parsing XML. Lookups by name go through getIndex and then by
 * index, and namespace URIs are ignored.
 */
package com.ixvavia.platform.component.logger.logback;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * 代替 XML 解析得到的属性集, 供以代码方式调用 logback 的 joran Action(如 ConversionRuleAction)
 */
public class DummyAttributes implements Attributes {

    private final List<String> names = new ArrayList<String>();

    private final List<String> values = new ArrayList<String>();

    /** 设置属性值, 同名属性被覆盖 */
    public void setValue(String name, String value) {
        // Linear search; an existing name keeps its position and only its value changes, so
        // getLength counts distinct names.
        int index = names.indexOf(name);
        if (index >= 0) {
            values.set(index, value);
        } else {
            names.add(name);
            values.add(value);
        }
    }

    public int getLength() {
        return names.size();
    }

    public String getURI(int index) {
        return "";
    }

    public String getLocalName(int index) {
        // Out-of-range indexes, including the -1 that getIndex returns for an unknown name, yield
        // null here and in getType and getValue.
        return index >= 0 && index < names.size() ? names.get(index) : null;
    }

    public String getQName(int index) {
        return getLocalName(index);
    }

    public String getType(int index) {
        return index >= 0 && index < names.size() ? "CDATA" : null;
    }

    public String getValue(int index) {
        return index >= 0 && index < values.size() ? values.get(index) : null;
    }

    /**
     * The uri argument is ignored; only localName is matched.
     */
    public int getIndex(String uri, String localName) {
        return getIndex(localName);
    }

    public int getIndex(String qName) {
        return names.indexOf(qName);
    }

    public String getType(String uri, String localName) {
        return getType(getIndex(localName));
    }

    public String getType(String qName) {
        return getType(getIndex(qName));
    }

    public String getValue(String uri, String localName) {
        return getValue(getIndex(localName));
    }

    public String getValue(String qName) {
        return getValue(getIndex(qName));
    }
}
