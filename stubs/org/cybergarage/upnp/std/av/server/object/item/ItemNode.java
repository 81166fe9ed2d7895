/*
 * Stand-in for the CyberLink UPnP AV layer (org.cybergarage.upnp.std.av), which no package
 * registry serves; written for this project from its callers and the UPnP AV specs.
 * A DIDL-Lite item; its res properties give where its content is fetched.
 */
package org.cybergarage.upnp.std.av.server.object.item;

import org.cybergarage.upnp.std.av.server.object.ContentNode;
import org.cybergarage.xml.Node;

public class ItemNode extends ContentNode {

	public ItemNode() {
		super("item");
	}

	@Override
	public boolean isItemNode() {
		return true;
	}

	/** Makes url, with its protocolInfo, the item's only resource. */
	public void setResource(String url, String protocolInfo) {
		while (removeNode("res"))
			;
		ResourceNode res = new ResourceNode();
		res.setValue(url);
		res.setProtocolInfo(protocolInfo);
		addResourceNode(res);
	}

	/** Adds a resource unless it has no URL or the item already has a resource with that URL. */
	public void addResourceNode(ResourceNode res) {
		String url = res.getValue();
		if (url == null || url.length() == 0)
			return;
		for (int n = 0; n < getNNodes(); n++) {
			Node node = getNode(n);
			if (node.isName("res") && url.equals(node.getValue()))
				return;
		}
		addNode(res);
	}
}
