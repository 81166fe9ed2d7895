/*
 * Stand-in for the CyberLink UPnP AV layer (org.cybergarage.upnp.std.av), which no package
 * registry serves; written for this project from its callers and the UPnP AV specs.
 * A DIDL-Lite container; the content nodes among its children are what it holds.
 */
package org.cybergarage.upnp.std.av.server.object.container;

import org.cybergarage.upnp.std.av.server.object.ContentNode;

public class ContainerNode extends ContentNode {

	public ContainerNode() {
		super("container");
	}

	@Override
	public boolean isContainerNode() {
		return true;
	}

	public int getNContentNodes() {
		int count = 0;
		for (int n = 0; n < getNNodes(); n++)
			if (getNode(n) instanceof ContentNode)
				count++;
		return count;
	}

	/** The index-th content node held, or null past the last one. */
	public ContentNode getContentNode(int index) {
		for (int n = 0; n < getNNodes(); n++)
			if (getNode(n) instanceof ContentNode && index-- == 0)
				return (ContentNode) getNode(n);
		return null;
	}

	public int getChildCount() {
		return getNContentNodes();
	}

	public void addContentNode(ContentNode node) {
		addNode(node);
	}

	/** This node or the content node below it (at any depth) with that id, or null. */
	public ContentNode findContentNodeByID(String id) {
		if (id == null)
			return null;
		if (id.equals(getID()))
			return this;
		for (int n = 0; n < getNContentNodes(); n++) {
			ContentNode node = getContentNode(n);
			if (node instanceof ContainerNode)
				node = ((ContainerNode) node).findContentNodeByID(id);
			else if (!id.equals(node.getID()))
				node = null;
			if (node != null)
				return node;
		}
		return null;
	}
}
