/*
 * Models one DIDL-Lite object as an XML node. Identity and restriction are attributes; title,
 * class and other metadata are ContentProperty children; for a container, the child objects are
 * ContentNode children. Property lookups skip child objects, and findContentNodeByID walks child
 * objects depth-first.
 */
package com.dortenia.mediacenter.core.dlna.service.contentdirectory.object;

import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.container.ContainerNode;
import com.dortenia.mediacenter.core.xml.Attribute;
import com.dortenia.mediacenter.core.xml.Node;

/**
 * A DIDL-Lite object (item or container): id, parentID and restricted as attributes, its
 * properties and, for a container, its child objects as child elements.
 */
public class ContentNode extends Node {
    public ContentNode(String name) {
        super(name);
    }

    public boolean isContainerNode() {
        // Decided by Java type, while isItemNode checks the element name, so a parsed node is
        // judged by whichever class the parser built.
        return this instanceof ContainerNode;
    }

    public boolean isItemNode() {
        return "item".equals(getName());
    }

    public String getID() {
        return getAttributeValue("id");
    }

    public void setID(String id) {
        setAttribute("id", id);
    }

    public void setParentID(String parentID) {
        setAttribute("parentID", parentID);
    }

    /** 1 where restricted is "1" or "true", else 0. */
    public int getRestricted() {
        String restricted = getAttributeValue("restricted");
        // E.g. "1" or "TRUE" gives 1; "0", "false", an absent attribute or any other text gives 0.
        return "1".equals(restricted) || "true".equalsIgnoreCase(restricted) ? 1 : 0;
    }

    public void setRestricted(int restricted) {
        setAttribute("restricted", String.valueOf(restricted));
    }

    public String getTitle() {
        return getPropertyValue("dc:title");
    }

    public void setTitle(String title) {
        setProperty("dc:title", title);
    }

    public String getUPnPClass() {
        return getPropertyValue("upnp:class");
    }

    public void setUPnPClass(String upnpClass) {
        setProperty("upnp:class", upnpClass);
    }

    public int getNProperties() {
        int count = 0;
        // Only ContentProperty children count; child objects of a container do not.
        for (int i = 0; i < getNNodes(); i++) {
            if (getNode(i) instanceof ContentProperty) {
                count++;
            }
        }
        return count;
    }

    public ContentProperty getProperty(int index) {
        for (int i = 0; i < getNNodes(); i++) {
            // index counts down only on property children, e.g. index 1 returns the second
            // property and skips any child objects before it.
            if (getNode(i) instanceof ContentProperty && index-- == 0) {
                return (ContentProperty) getNode(i);
            }
        }
        return null;
    }

    public ContentProperty getProperty(String name) {
        // A child with that name that is not a ContentProperty counts as no property.
        Node node = getNode(name);
        return node instanceof ContentProperty ? (ContentProperty) node : null;
    }

    protected String getPropertyValue(String name) {
        ContentProperty property = getProperty(name);
        return property == null ? null : property.getValue();
    }

    public void setProperty(String name, String value) {
        ContentProperty property = getProperty(name);
        if (property == null) {
            // A new property is appended after existing children; an existing one keeps its place
            // and its attributes.
            addNode(new ContentProperty(name, value));
        } else {
            property.setValue(value);
        }
    }

    public void removeProperty(String name) {
        ContentProperty property = getProperty(name);
        if (property != null) {
            removeNode(property);
        }
    }

    public String getPropertyAttribureValue(String propertyName, String attributeName) {
        ContentProperty property = getProperty(propertyName);
        Attribute attribute = property == null ? null : property.getAttribute(attributeName);
        // Null when either the property or the attribute is missing.
        return attribute == null ? null : attribute.getValue();
    }

    public void setPropertyAttribure(String propertyName, String attributeName, String value) {
        if (getProperty(propertyName) == null) {
            // Creates an empty-valued property first, so the attribute always has an element to
            // sit on.
            setProperty(propertyName, "");
        }
        getProperty(propertyName).setAttribute(attributeName, value);
    }

    public void addContentNode(ContentNode node) {
        addNode(node);
    }

    /** This object or the first of its descendants with the id. */
    public ContentNode findContentNodeByID(String id) {
        // Pre-order depth-first: this node first, then each child object's subtree in order; the
        // first match wins.
        if (getID().equals(id)) {
            return this;
        }
        for (int i = 0; i < getNNodes(); i++) {
            // Property children are skipped, so only objects are searched.
            if (getNode(i) instanceof ContentNode) {
                ContentNode found = ((ContentNode) getNode(i)).findContentNodeByID(id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
