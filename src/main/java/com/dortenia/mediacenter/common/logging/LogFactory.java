/*
 * Creates a new Log tagged with the class's simple name, e.g. "DLNAControlpoint".
 */
package com.dortenia.mediacenter.common.logging;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getSimpleName());
    }
}
