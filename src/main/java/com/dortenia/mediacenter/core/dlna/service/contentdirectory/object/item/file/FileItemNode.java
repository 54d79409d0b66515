/*
 * A DIDL-Lite item tied to a local file, with its date, the protocolInfo of its res property, and
 * storage size.
 */
package com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.item.file;

import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.ContentNode;

import java.io.File;

/** An item whose resource is a local file. */
public class FileItemNode extends ContentNode {
    /**
     * file and storageUsed are Java fields, not child nodes, so they are not part of the item's
     * XML.
     */
    private File file;
    private long storageUsed;

    public FileItemNode() {
        super("item");
    }

    public String getDate() {
        return getPropertyValue("dc:date");
    }

    public void setDate(String date) {
        setProperty("dc:date", date);
    }

    public String getProtocolInfo() {
        // Null when the item has no res property or that property has no protocolInfo attribute.
        return getPropertyAttribureValue("res", "protocolInfo");
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public long getStorageUsed() {
        return storageUsed;
    }

    public void setStorageUsed(long storageUsed) {
        this.storageUsed = storageUsed;
    }
}
