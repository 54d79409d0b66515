/*
 * Checked exception that carries the failure that stopped parsing as its cause.
 */
package com.dortenia.mediacenter.core.xml;

public class ParserException extends Exception {
    public ParserException(Throwable cause) {
        super(cause);
    }
}
