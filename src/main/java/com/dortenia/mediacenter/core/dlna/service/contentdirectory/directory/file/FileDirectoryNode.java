package com.dortenia.mediacenter.core.dlna.service.contentdirectory.directory.file;

import com.dortenia.mediacenter.core.dlna.service.contentdirectory.ContentDirectory;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.Directory;

/** A folder of the file system as a storage folder container. */
public class FileDirectoryNode extends Directory {
    /**
     * Sets only title and class; id, parent and path are left to the caller.
     */
    public FileDirectoryNode(ContentDirectory contentDirectory, String title) {
        setTitle(title);
        setUPnPClass("object.container.storageFolder");
    }
}
