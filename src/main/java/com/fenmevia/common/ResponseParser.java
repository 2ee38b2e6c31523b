/*
 * Flattens an XML response into a map from tag name to text. parse builds a DOM from the string,
 * and collectLeaves walks it depth-first, recording only elements that have no child elements.
 */
package com.fenmevia.common;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class ResponseParser {

    /**
     * Each leaf element's text under its tag name; a later element of the same name wins.
     */
    public static Map<String, String> parse(String xml) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
        Map<String, String> values = new LinkedHashMap<>();
        collectLeaves(document.getDocumentElement(), values);
        return values;
    }

    private static void collectLeaves(Node element, Map<String, String> values) {
        NodeList children = element.getChildNodes();
        // An element counts as a leaf unless some child node is an element; text and comment
        // children do not count.
        boolean leaf = true;
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                leaf = false;
                collectLeaves(children.item(i), values);
            }
        }
        if (leaf) {
            // For <r><a> x </a><b><a>y</a></b></r> the result is {a=y}. The text is trimmed, and
            // the later a overwrites the earlier one while keeping its first position in the
            // LinkedHashMap.
            values.put(element.getNodeName(), element.getTextContent().trim());
        }
    }
}
