package com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object;

import com.dortenia.mediacenter.core.xml.Node;

/** One value of a transform: {@code <Value>200</Value>}. */
public class TransformValue extends Node {
    /**
     * The element's text is the value itself, for example "200".
     */
    public TransformValue(String value) {
        super("Value", value);
    }
}
