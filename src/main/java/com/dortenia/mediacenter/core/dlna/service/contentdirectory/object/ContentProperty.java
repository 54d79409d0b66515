package com.dortenia.mediacenter.core.dlna.service.contentdirectory.object;

import com.dortenia.mediacenter.core.xml.Node;

/** A property of a content object, such as dc:title or res with its attributes. */
public class ContentProperty extends Node {
    public ContentProperty(String name, String value) {
        super(name, value);
    }
}
