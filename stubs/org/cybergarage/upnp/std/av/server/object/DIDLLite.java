/*
 * Stand-in for the CyberLink UPnP AV layer (org.cybergarage.upnp.std.av), which no package
 * registry serves; written for this project from its callers and the UPnP AV specs.
 * A DIDL-Lite document: its content nodes are its children, toString() its XML.
 */
package org.cybergarage.upnp.std.av.server.object;

import org.cybergarage.xml.Node;

public class DIDLLite extends Node {

	public DIDLLite() {
		super("DIDL-Lite");
		setAttribute("xmlns", "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/");
		setAttribute("xmlns:dc", "http://purl.org/dc/elements/1.1/");
		setAttribute("xmlns:upnp", "urn:schemas-upnp-org:metadata-1-0/upnp/");
	}

	public void addContentNode(ContentNode node) {
		addNode(node);
	}

	/** Makes node the only content of the document. */
	public void setContentNode(ContentNode node) {
		removeAllNodes();
		addNode(node);
	}
}
