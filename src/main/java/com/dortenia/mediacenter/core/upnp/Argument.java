package com.dortenia.mediacenter.core.upnp;

/**
 * An argument of an action; its value stays null until it is set.
 */
public class Argument {
    private final String name;
    /**
     * True for an in argument, false for an out argument.
     */
    private final boolean in;
    private final String relatedStateVariable;
    private String value;

    public Argument(String name, boolean in, String relatedStateVariable) {
        this.name = name;
        this.in = in;
        this.relatedStateVariable = relatedStateVariable;
    }

    public String getName() {
        return name;
    }

    public boolean isInDirection() {
        return in;
    }

    public String getRelatedStateVariableName() {
        return relatedStateVariable;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
