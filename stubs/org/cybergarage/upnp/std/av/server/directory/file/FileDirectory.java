/*
 * Stand-in for the CyberLink UPnP AV layer (org.cybergarage.upnp.std.av), which no package
 * registry serves; written for this project from its callers and the UPnP AV specs.
 * A directory holding the files of one local folder (not its sub-folders) as file items.
 */
package org.cybergarage.upnp.std.av.server.directory.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cybergarage.upnp.std.av.server.Directory;
import org.cybergarage.upnp.std.av.server.object.ContentNode;
import org.cybergarage.upnp.std.av.server.object.item.file.FileItemNode;

public class FileDirectory extends Directory {

	private String path = null;

	public FileDirectory(String name, String path) {
		super(name);
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	/** Drops the items of files that went, adds the new files; kept items keep their ids. */
	@Override
	public void update() {
		if (contentDirectory == null)
			return;
		File[] listed = new File(path).listFiles();
		List<File> files = new ArrayList<File>();
		if (listed != null) {
			Arrays.sort(listed);
			for (File file : listed)
				if (file.isFile())
					files.add(file);
		}
		for (int n = getNContentNodes() - 1; n >= 0; n--) {
			ContentNode node = getContentNode(n);
			if (node instanceof FileItemNode && files.remove(((FileItemNode) node).getFile()))
				contentDirectory.setResource((FileItemNode) node);
			else if (node instanceof FileItemNode)
				removeNode(node);
		}
		for (File file : files) {
			FileItemNode item = contentDirectory.newFileItemNode(getID(), file);
			if (item != null)
				addContentNode(item);
		}
	}
}
