/*
 * Turns an XML string into a Node tree in one pass over the pull parser's events, keeping a
 * pointer to the innermost open element. A start tag creates a Node with its attributes and hangs
 * it under that element, or makes it the root. Text is gathered until the matching end tag, where
 * a childless node takes it, trimmed, as its value before the pointer moves to the parent.
 * Failures, including input with no element at all, leave as ParserException.
 */
package com.dortenia.mediacenter.core.xml;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Builds a Node tree over Android's XmlPullParser; names keep their prefixes.
 */
public class Parser {
    public Node parse(String xml) throws ParserException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));
            Node root = null;
            Node current = null;
            StringBuilder text = new StringBuilder();
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    Node node = new Node(parser.getName());
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        node.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    if (current == null) {
                        root = node;
                    } else {
                        current.addNode(node);
                    }
                    current = node;
                    // Clearing here keeps text seen before a child out of the child's value.
                    text.setLength(0);
                } else if (type == XmlPullParser.TEXT && current != null) {
                    text.append(parser.getText());
                } else if (type == XmlPullParser.END_TAG && current != null) {
                    // In <a><b>x</b> y</a>, b gets the value "x", while a has a child, so its text
                    // " y" is dropped.
                    if (current.getNNodes() == 0) {
                        current.setValue(text.toString().trim());
                    }
                    text.setLength(0);
                    current = current.getParentNode();
                }
            }
            if (root == null) {
                throw new ParserException(new IllegalArgumentException("no element"));
            }
            return root;
        } catch (ParserException e) {
            // Rethrown unchanged so the no-element error is not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new ParserException(e);
        }
    }
}
