/*
 * Stand-in for the CyberLink UPnP AV layer (org.cybergarage.upnp.std.av), which no package
 * registry serves; written for this project from its callers and the UPnP AV specs.
 * An item whose content is a local file, served by the MediaServer's HTTP server.
 */
package org.cybergarage.upnp.std.av.server.object.item.file;

import java.io.File;

import org.cybergarage.upnp.std.av.server.object.item.ItemNode;

public class FileItemNode extends ItemNode {

	private File file = null;

	public FileItemNode(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}
}
