/*
 * A checked exception carrying a message and its cause, such as a parse failure.
 */
package com.dortenia.mediacenter.core.upnp.device;

public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
