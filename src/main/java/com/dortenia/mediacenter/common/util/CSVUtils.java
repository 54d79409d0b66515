/*
 * Appends an int to a separated-value string or removes it from one, treating null and empty input
 * as an empty list.
 */
package com.dortenia.mediacenter.common.util;

public class CSVUtils {
    public static String appendIntCSV(String csv, int value, String separator) {
        if (!StringUtils.hasLength(csv)) {
            return String.valueOf(value);
        }
        return csv + separator + value;
    }

    public static String deleteIntCSV(String csv, int value, String separator) {
        if (!StringUtils.hasLength(csv)) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        // split reads the separator as a regular expression, and every item equal to the value
        // after trimming is dropped while the others are kept as written, so ("1, 2,3", 2, ",")
        // gives "1,3".
        for (String item : csv.split(separator)) {
            if (item.trim().equals(String.valueOf(value))) {
                continue;
            }
            if (result.length() > 0) {
                result.append(separator);
            }
            result.append(item);
        }
        return result.toString();
    }
}
