/*
 * Stand-in for the CyberLink UPnP AV layer (org.cybergarage.upnp.std.av), which no package
 * registry serves; written for this project from its callers and the UPnP AV specs.
 * A res property of an item: the URL as value, protocolInfo (and others) as attributes.
 */
package org.cybergarage.upnp.std.av.server.object.item;

import org.cybergarage.upnp.std.av.server.object.ContentNode;
import org.cybergarage.xml.Node;

public class ResourceNode extends Node {

	public ResourceNode() {
		super("res");
	}

	public void setProtocolInfo(String protocolInfo) {
		setAttribute("protocolInfo", protocolInfo);
	}

	/** Takes the URL and attributes of node when it is a res node; other nodes give nothing. */
	public void set(Node node) {
		if (node != null && node.isName("res")) {
			setValue(node.getValue());
			ContentNode.copyAttributes(node, this);
		}
	}
}
