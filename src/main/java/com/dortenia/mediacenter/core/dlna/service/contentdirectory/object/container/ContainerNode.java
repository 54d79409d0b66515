/*
 * A DIDL-Lite container element that can hold and remove child objects.
 */
package com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.container;

import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.ContentNode;
import com.dortenia.mediacenter.core.xml.Node;

public class ContainerNode extends ContentNode {
    public ContainerNode() {
        super("container");
    }

    public static boolean isContainerNode(Node node) {
        // Checks the Java type, so any Node that is not a ContainerNode gives false.
        return node instanceof ContainerNode;
    }

    public void removeContentNode(ContentNode node) {
        removeNode(node);
    }
}
