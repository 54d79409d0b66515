/*
 * Captures a transform's name and the value of its first value entry, or null when it has none, as
 * a fixed, serializable pair.
 */
package com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object;

import java.io.Serializable;

/** A transform and its first value, as the player receives it. */
public class TransformItem implements Serializable {
    private final String name;
    private final String value;

    public TransformItem(Transform transform) {
        this.name = transform.getTransformName();
        // Only the first entry is kept, and any later values of the transform are dropped.
        this.value = transform.getTransformValueList().isEmpty() ? null
                : transform.getTransformValueList().get(0).getValue();
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
