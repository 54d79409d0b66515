/*
 * Holds a list of top-level DIDL-Lite objects, built either by parsing metadata or by
 * setContentNode, and writes them back out as one DIDL-Lite document with fixed namespace
 * declarations.
 */
package com.dortenia.mediacenter.core.dlna.service.contentdirectory.object;

import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.container.ContainerNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.item.file.FileItemNode;
import com.dortenia.mediacenter.core.upnp.UPnP;
import com.dortenia.mediacenter.core.xml.Attribute;
import com.dortenia.mediacenter.core.xml.Node;
import com.dortenia.mediacenter.core.xml.ParserException;

import java.util.ArrayList;
import java.util.List;

/**
 * A DIDL-Lite document; parsed items become FileItemNodes and containers ContainerNodes.
 */
public class DIDLLite {
    /**
     * Only top-level objects; their children live inside each node.
     */
    private final List<ContentNode> contentNodes = new ArrayList<ContentNode>();

    public DIDLLite() {
    }

    /** Metadata that does not parse gives no objects. */
    public DIDLLite(String xml) {
        try {
            // Only direct children of the parsed root are turned into objects.
            Node root = UPnP.getXMLParser().parse(xml);
            for (int i = 0; i < root.getNNodes(); i++) {
                Node node = root.getNode(i);
                // Elements other than item and container, such as desc, are dropped.
                ContentNode contentNode = "item".equals(node.getName()) ? new FileItemNode()
                        : "container".equals(node.getName()) ? new ContainerNode() : null;
                if (contentNode != null) {
                    copy(node, contentNode);
                    for (int j = 0; j < node.getNNodes(); j++) {
                        // One level is copied: each child becomes a property with its name, value
                        // and attributes, and anything nested below a child is lost.
                        ContentProperty property = new ContentProperty(node.getNode(j).getName(), node.getNode(j).getValue());
                        copy(node.getNode(j), property);
                        contentNode.addNode(property);
                    }
                    contentNodes.add(contentNode);
                }
            }
        } catch (ParserException e) {
            // A parse error discards any objects already built, so the result is all or nothing.
            contentNodes.clear();
        }
    }

    private static void copy(Node from, Node to) {
        for (Attribute attribute : from.getAttributeList()) {
            to.setAttribute(attribute.getName(), attribute.getValue());
        }
    }

    public int getNContentNodes() {
        return contentNodes.size();
    }

    public ContentNode getContentNode(int index) {
        return contentNodes.get(index);
    }

    public void setContentNode(ContentNode contentNode) {
        // Replaces the whole list with exactly one object.
        contentNodes.clear();
        contentNodes.add(contentNode);
    }

    @Override
    public String toString() {
        // The namespaces are fixed and written in each document whatever prefixes the objects use.
        StringBuilder xml = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
                + " xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">");
        for (ContentNode contentNode : contentNodes) {
            xml.append(contentNode.toString());
        }
        return xml.append("</DIDL-Lite>").toString();
    }
}
