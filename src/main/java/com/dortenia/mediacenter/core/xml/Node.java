/*
 * Represents one element of an XML tree: its name, a text value that is never null, an ordered
 * attribute list, and ordered children, each with a back-link to its parent. Lookups by name
 * return the first match, and the value getters return "" rather than null for anything absent.
 * toString writes the element and its whole subtree back out as XML.
 */
package com.dortenia.mediacenter.core.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * An XML element: name, text value, attributes and child elements.
 */
public class Node {
    private String name;
    /**
     * Starts as "", and setValue maps null to "", so toString can call value.length() without a
     * null check.
     */
    private String value = "";
    private AttributeList attributes = new AttributeList();
    private List<Node> nodes = new ArrayList<Node>();
    private Node parentNode;
    private Object userData;

    public Node() {
    }

    public Node(String name) {
        this.name = name;
    }

    public Node(String name, String value) {
        this.name = name;
        setValue(value);
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value == null ? "" : value;
    }

    public AttributeList getAttributeList() {
        return attributes;
    }

    public Attribute getAttribute(String name) {
        for (Attribute attribute : attributes) {
            if (attribute.getName().equals(name)) {
                return attribute;
            }
        }
        return null;
    }

    public String getAttributeValue(String name) {
        Attribute attribute = getAttribute(name);
        // A missing attribute reads as "", the same as one that is present with an empty value.
        return attribute == null ? "" : attribute.getValue();
    }

    /**
     * Replaces the value of the first attribute with this name, or appends a new attribute when
     * none matches.
     */
    public void setAttribute(String name, String value) {
        Attribute attribute = getAttribute(name);
        if (attribute != null) {
            attribute.setValue(value);
        } else {
            attributes.add(new Attribute(name, value));
        }
    }

    public void addNode(Node node) {
        node.setParentNode(this);
        nodes.add(node);
    }

    public boolean removeNode(Node node) {
        node.setParentNode(null);
        return nodes.remove(node);
    }

    public int getNNodes() {
        return nodes.size();
    }

    public Node getNode(int index) {
        return nodes.get(index);
    }

    /**
     * Returns the first child with this name, or null.
     */
    public Node getNode(String name) {
        for (Node node : nodes) {
            if (name.equals(node.getName())) {
                return node;
            }
        }
        return null;
    }

    /**
     * A missing child reads as "", the same as one that is present with an empty value.
     */
    public String getNodeValue(String name) {
        Node node = getNode(name);
        return node == null ? "" : node.getValue();
    }

    /** The first descendant whose name ends with the suffix, depth first. */
    public Node getNodeEndsWith(String suffix) {
        // Each child is tested, then searched in its own subtree, before moving on to the next
        // sibling; the node itself is never tested. For children A (holding X:foo) and B:foo, the
        // suffix "foo" returns X:foo.
        for (Node node : nodes) {
            if (node.getName() != null && node.getName().endsWith(suffix)) {
                return node;
            }
            Node found = node.getNodeEndsWith(suffix);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public Node getParentNode() {
        return parentNode;
    }

    public void setParentNode(Node parentNode) {
        this.parentNode = parentNode;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    /**
     * An element with no children and an empty value is written as "<name/>". Otherwise the
     * escaped text comes first, then each child in order, then the closing tag. Attribute values
     * and text are escaped, but names are written as they are.
     */
    @Override
    public String toString() {
        StringBuilder xml = new StringBuilder();
        xml.append('<').append(name);
        for (Attribute attribute : attributes) {
            xml.append(' ').append(attribute.getName()).append("=\"")
                    .append(XML.escapeXMLChars(attribute.getValue())).append('"');
        }
        if (nodes.isEmpty() && value.length() == 0) {
            return xml.append("/>").toString();
        }
        xml.append('>').append(XML.escapeXMLChars(value));
        for (Node node : nodes) {
            xml.append(node.toString());
        }
        return xml.append("</").append(name).append('>').toString();
    }
}
