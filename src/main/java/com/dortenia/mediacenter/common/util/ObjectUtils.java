/*
 * Searches an array with equals, matching a null element against null entries; a null array
 * contains nothing.
 */
package com.dortenia.mediacenter.common.util;

public class ObjectUtils {
    public static boolean containsElement(Object[] array, Object element) {
        if (array == null) {
            return false;
        }
        for (Object item : array) {
            if (item == null ? element == null : item.equals(element)) {
                return true;
            }
        }
        return false;
    }
}
