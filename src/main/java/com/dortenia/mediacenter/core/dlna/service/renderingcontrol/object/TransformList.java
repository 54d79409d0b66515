/*
 * Holds transforms as child nodes and finds one by name with a linear scan.
 */
package com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object;

import com.dortenia.mediacenter.core.xml.Node;

/** The transforms a renderer offers. */
public class TransformList extends Node {
    public TransformList() {
        super("TransformList");
    }

    public void addTransform(Transform transform) {
        addNode(transform);
    }

    public Transform getTransform(String name) {
        // Returns the first child whose name matches exactly, or null when none does. Each child
        // is cast to Transform, so a child of another type makes this throw.
        for (int i = 0; i < getNNodes(); i++) {
            Transform transform = (Transform) getNode(i);
            if (transform.getTransformName().equals(name)) {
                return transform;
            }
        }
        return null;
    }
}
