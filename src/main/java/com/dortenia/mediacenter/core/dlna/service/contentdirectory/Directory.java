/*
 * A container node that also holds a file system path, set and read as a plain field.
 */
package com.dortenia.mediacenter.core.dlna.service.contentdirectory;

import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.container.ContainerNode;

/** A container that stands for a folder. */
public abstract class Directory extends ContainerNode {
    /**
     * Kept as a Java field, not as a DIDL-Lite attribute or property.
     */
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
