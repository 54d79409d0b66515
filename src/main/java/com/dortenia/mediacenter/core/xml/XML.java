/*
 * Replaces each of the five characters that have predefined XML entities with its entity, so the
 * result can sit in element text or a quoted attribute; null gives an empty string.
 */
package com.dortenia.mediacenter.core.xml;

public class XML {
    public static String escapeXMLChars(String input) {
        if (input == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (char c : input.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                // Every other character, control characters included, is copied unchanged.
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
