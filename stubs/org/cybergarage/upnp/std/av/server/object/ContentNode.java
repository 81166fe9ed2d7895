/*
 * Stand-in for the CyberLink UPnP AV layer (org.cybergarage.upnp.std.av), which no package
 * registry serves; written for this project from its callers and the UPnP AV specs.
 * A ContentDirectory object (DIDL-Lite item or container): an XML node whose attributes are
 * id, parentID and restricted, and whose child nodes are its properties (dc:title, upnp:class,
 * res, ...) and, for a container, the content nodes below it.
 */
package org.cybergarage.upnp.std.av.server.object;

import org.cybergarage.xml.Node;

public class ContentNode extends Node {

	public ContentNode(String name) {
		super(name);
	}

	public void setID(String id) {
		setAttribute("id", id);
	}

	public String getID() {
		return getAttributeValue("id");
	}

	public void setParentID(String id) {
		setAttribute("parentID", id);
	}

	public String getParentID() {
		return getAttributeValue("parentID");
	}

	public void setTitle(String title) {
		setProperty("dc:title", title);
	}

	public String getTitle() {
		return getNodeValue("dc:title");
	}

	public void setUPnPClass(String upnpClass) {
		setProperty("upnp:class", upnpClass);
	}

	public void setProperty(String name, String value) {
		setNode(name, value);
	}

	public Node getProperty(String name) {
		return getNode(name);
	}

	public boolean isItemNode() {
		return false;
	}

	public boolean isContainerNode() {
		return false;
	}

	/** Copies the attributes and the properties (not the content nodes) of node into this node. */
	public void set(Node node) {
		copyAttributes(node, this);
		for (int n = 0; n < node.getNNodes(); n++) {
			Node child = node.getNode(n);
			if (child instanceof ContentNode)
				continue;
			Node prop = new Node(child.getName());
			prop.setValue(child.getValue());
			copyAttributes(child, prop);
			addNode(prop);
		}
	}

	public static void copyAttributes(Node from, Node to) {
		for (int n = 0; n < from.getNAttributes(); n++)
			to.setAttribute(from.getAttribute(n).getName(), from.getAttribute(n).getValue());
	}
}
