package com.dortenia.mediacenter.core.upnp;

/**
 * Holds only the maximum, as the text it was given.
 */
public class AllowedValueRange {
    private final String maximum;

    public AllowedValueRange(String maximum) {
        this.maximum = maximum;
    }

    public String getMaximum() {
        return maximum;
    }
}
