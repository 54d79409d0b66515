/*
 * Builds an allowedValueRange element by adding one named child per setter call, and tests a value
 * against its minimum and maximum children as numbers.
 */
package com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object;

import com.dortenia.mediacenter.core.xml.Node;

public class TransformAllowedValueRange extends Node {
    public TransformAllowedValueRange() {
        super("allowedValueRange");
    }

    public void setInactiveValue(String value) {
        addNode(new Node("inactiveValue", value));
    }

    public void setUnit(String value) {
        addNode(new Node("unit", value));
    }

    public void setMinimum(String value) {
        addNode(new Node("minimum", value));
    }

    public void setMaximum(String value) {
        addNode(new Node("maximum", value));
    }

    public void setStep(String value) {
        addNode(new Node("step", value));
    }

    /** A number from the minimum to the maximum. */
    public boolean contains(String value) {
        // Both bounds are inclusive and compared as doubles: value 5 with minimum 0 and maximum 10
        // gives true, and 10.5 gives false. A RuntimeException while parsing the value or either
        // bound gives false rather than being thrown.
        try {
            double number = Double.parseDouble(value);
            return number >= Double.parseDouble(getNodeValue("minimum"))
                    && number <= Double.parseDouble(getNodeValue("maximum"));
        } catch (RuntimeException e) {
            return false;
        }
    }
}
