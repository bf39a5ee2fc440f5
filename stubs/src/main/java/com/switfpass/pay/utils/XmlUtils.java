// Stand-in for the SwiftPass payment SDK (billing, not served by any registry): the gateway's flat XML,
// <xml><key>value</key>...</xml>, written and read for real.
package com.switfpass.pay.utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

public class XmlUtils {

    public static Map<String, String> parse(String xml) throws Exception {
        Node root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                map.put(n.getNodeName(), n.getTextContent());
            }
        }
        return map;
    }

    /** Writes each entry that has a value as an element of its own. */
    public static String toXml(Map<String, String> params) {
        StringBuilder sb = new StringBuilder("<xml>");
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getValue() != null) {
                sb.append('<').append(e.getKey()).append('>')
                        .append(e.getValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                        .append("</").append(e.getKey()).append('>');
            }
        }
        return sb.append("</xml>").toString();
    }
}
