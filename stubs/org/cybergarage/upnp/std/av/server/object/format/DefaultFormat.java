/*
 * Stand-in for the CyberLink UPnP AV layer (org.cybergarage.upnp.std.av), which no package
 * registry serves; written for this project from its callers and the UPnP AV specs.
 * The format plug-in that types any file: its MIME type from its name (octet-stream when
 * unknown) and the UPnP class that goes with that type.
 */
package org.cybergarage.upnp.std.av.server.object.format;

import java.io.File;
import java.net.URLConnection;

public class DefaultFormat {

	public String getMimeType(File file) {
		String mime = URLConnection.guessContentTypeFromName(file.getName());
		return mime == null ? "application/octet-stream" : mime;
	}

	public String getMediaClass(File file) {
		String mime = getMimeType(file);
		if (mime.startsWith("video/"))
			return "object.item.videoItem";
		if (mime.startsWith("audio/"))
			return "object.item.audioItem";
		if (mime.startsWith("image/"))
			return "object.item.imageItem";
		return "object.item";
	}
}
