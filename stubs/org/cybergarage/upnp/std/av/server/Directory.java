/*
 * Stand-in for the CyberLink UPnP AV layer (org.cybergarage.upnp.std.av), which no package
 * registry serves; written for this project from its callers and the UPnP AV specs.
 * A content directory shared by the MediaServer: a container listed in the root ("0"), named by
 * its title, that fills itself from some source.
 */
package org.cybergarage.upnp.std.av.server;

import org.cybergarage.upnp.std.av.server.object.container.ContainerNode;

public abstract class Directory extends ContainerNode {

	protected ContentDirectory contentDirectory = null;

	public Directory(String name) {
		setTitle(name);
		setUPnPClass("object.container.storageFolder");
		setAttribute("restricted", "1");
	}

	public String getFriendlyName() {
		return getTitle();
	}

	void setContentDirectory(ContentDirectory contentDirectory) {
		this.contentDirectory = contentDirectory;
	}

	/** Brings the content up to date with its source. */
	public abstract void update();
}
