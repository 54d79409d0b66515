/*
 * Null-or-empty tests; isEmptyObj measures toString, so whitespace counts as content.
 */
package com.dortenia.mediacenter.common.util;

public class StringUtils {
    public static boolean hasLength(String str) {
        return str != null && str.length() > 0;
    }

    public static boolean isEmptyObj(Object obj) {
        return obj == null || obj.toString().length() == 0;
    }
}
