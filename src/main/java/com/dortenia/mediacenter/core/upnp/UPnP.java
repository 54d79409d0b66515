/*
 * Hands out a new XML parser on every call.
 */
package com.dortenia.mediacenter.core.upnp;

import com.dortenia.mediacenter.core.xml.Parser;

public class UPnP {
    public static Parser getXMLParser() {
        return new Parser();
    }
}
