/*
 * Models a Transform element named by its name attribute. Built by name, it takes friendlyName,
 * shared and an allowed range as children; built from parsed settings, it keeps only Value
 * children. isValidValue checks a value against the allowed range child.
 */
package com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object;

import com.dortenia.mediacenter.core.xml.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * A transform: {@code <Transform name="Zoom">} with its description and allowed range, or with
 * the values that a control point sets.
 */
public class Transform extends Node {
    public Transform(String name) {
        // The element is always Transform; the given name goes into the name attribute.
        super("Transform");
        setAttribute("name", name);
    }

    /** A transform of parsed settings: its name and its values. */
    public Transform(Node node) {
        this(node.getAttributeValue("name"));
        for (int i = 0; i < node.getNNodes(); i++) {
            // Only Value children are kept; every other child of the parsed node is dropped.
            if ("Value".equals(node.getNode(i).getName())) {
                addNode(new TransformValue(node.getNode(i).getValue()));
            }
        }
    }

    public String getTransformName() {
        return getAttributeValue("name");
    }

    public void setFriendlyName(String friendlyName) {
        addNode(new Node("friendlyName", friendlyName));
    }

    public void setShared(boolean shared) {
        // Written as "1" or "0".
        addNode(new Node("shared", shared ? "1" : "0"));
    }

    public void setAllowedValueRange(TransformAllowedValueRange valueRange) {
        addNode(valueRange);
    }

    public List<TransformValue> getTransformValueList() {
        // A new list on each call; changing it does not change the node.
        List<TransformValue> values = new ArrayList<TransformValue>();
        for (int i = 0; i < getNNodes(); i++) {
            if (getNode(i) instanceof TransformValue) {
                values.add((TransformValue) getNode(i));
            }
        }
        return values;
    }

    public boolean isValidValue(String value) {
        Node range = getNode("allowedValueRange");
        // False when no allowedValueRange child is present or the child is a plain Node, so a
        // transform without a range accepts no value.
        return range instanceof TransformAllowedValueRange && ((TransformAllowedValueRange) range).contains(value);
    }
}
