/*
 * Holds the current transform values as Transform children. It starts empty, or copies the
 * Transform children of a parsed node, and it replaces an entry of the same name when a transform
 * is updated.
 */
package com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object;

import com.dortenia.mediacenter.core.xml.Node;

/**
 * The current transform values:
 * {@code <TransformSettings><Transform name="Zoom"><Value>200</Value></Transform></TransformSettings>}.
 */
public class TransformSettings extends Node {
    public TransformSettings() {
        super("TransformSettings");
    }

    public TransformSettings(Node node) {
        this();
        // Children with any other element name are skipped, so unknown elements in the parsed
        // settings are dropped.
        for (int i = 0; i < node.getNNodes(); i++) {
            if ("Transform".equals(node.getNode(i).getName())) {
                addNode(new Transform(node.getNode(i)));
            }
        }
    }

    public static boolean isTransformSettingsNode(Node node) {
        return "TransformSettings".equals(node.getName());
    }

    public int getTransformNNodes() {
        return getNNodes();
    }

    public Transform getTransform(int index) {
        return (Transform) getNode(index);
    }

    public void addOrUpdateTransform(Transform transform) {
        // Only the first child with the same name is removed, and the break stops the scan because
        // removal shifts the indexes. The new transform goes at the end, so Zoom=200 updated with
        // Zoom=300 leaves one Zoom child, now in last place.
        for (int i = 0; i < getNNodes(); i++) {
            if (getTransform(i).getTransformName().equals(transform.getTransformName())) {
                removeNode(getNode(i));
                break;
            }
        }
        addNode(transform);
    }
}
