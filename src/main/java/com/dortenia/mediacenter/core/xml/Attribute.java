/*
 * Holds one XML attribute as a name fixed at construction and a value that setValue can replace.
 */
package com.dortenia.mediacenter.core.xml;

public class Attribute {
    private String name;
    private String value;

    public Attribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
