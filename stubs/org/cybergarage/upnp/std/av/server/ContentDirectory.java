/*
 * Stand-in for the CyberLink UPnP AV layer (org.cybergarage.upnp.std.av), which no package
 * registry serves; written for this project from its callers and the UPnP AV specs.
 * The MediaServer's content and its ContentDirectory:1 service: the root container "0" holds
 * the objects created here and lists the shared directories after them; Browse
 * (BrowseMetadata, BrowseDirectChildren) answers from it in DIDL-Lite.
 */
package org.cybergarage.upnp.std.av.server;

import java.io.File;
import java.util.ArrayList;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.StateVariable;
import org.cybergarage.upnp.control.ActionListener;
import org.cybergarage.upnp.std.av.server.object.ContentNode;
import org.cybergarage.upnp.std.av.server.object.DIDLLite;
import org.cybergarage.upnp.std.av.server.object.container.ContainerNode;
import org.cybergarage.upnp.std.av.server.object.format.DefaultFormat;
import org.cybergarage.upnp.std.av.server.object.item.ItemNode;
import org.cybergarage.upnp.std.av.server.object.item.file.FileItemNode;

public class ContentDirectory implements ActionListener {

	public static final String SERVICE_TYPE = "urn:schemas-upnp-org:service:ContentDirectory:1";

	private MediaServer mediaServer = null;
	private ContainerNode rootNode = new ContainerNode();
	private int lastID = 0;
	private int systemUpdateID = 0;

	ContentDirectory(MediaServer mediaServer) {
		this.mediaServer = mediaServer;
		init(rootNode, "0", "-1", "root", "object.container");
	}

	synchronized String nextID() {
		return Integer.toString(++lastID);
	}

	private void init(ContentNode node, String id, String parentID, String title, String upnpClass) {
		node.setID(id);
		node.setParentID(parentID);
		node.setAttribute("restricted", "1");
		node.setTitle(title);
		node.setUPnPClass(upnpClass);
	}

	/** Tells that the content changed: SystemUpdateID goes up (and is evented). */
	void contentUpdated() {
		StateVariable var = mediaServer.getStateVariable(SERVICE_TYPE, "SystemUpdateID");
		synchronized (this) {
			systemUpdateID++;
		}
		if (var != null)
			var.setValue(systemUpdateID);
	}

	ContainerNode getRootNode() {
		return rootNode;
	}

	/** The object with that id: the root, an object below it or in a shared directory, or null. */
	public ContentNode findContentNodeByID(String id) {
		ContentNode node = rootNode.findContentNodeByID(id);
		for (int n = 0; node == null && n < mediaServer.getNContentDirectories(); n++)
			node = mediaServer.getContentDirectory(n).findContentNodeByID(id);
		return node;
	}

	private ContainerNode findContainer(String id) {
		ContentNode node = findContentNodeByID(id);
		return node instanceof ContainerNode ? (ContainerNode) node : null;
	}

	private String add(String parentObjectID, ContentNode node) {
		ContainerNode parent = findContainer(parentObjectID);
		if (parent == null)
			return null;
		parent.addContentNode(node);
		contentUpdated();
		return node.getID();
	}

	public String createContainer(String parentObjectID, String name) {
		ContainerNode node = new ContainerNode();
		init(node, nextID(), parentObjectID, name, "object.container");
		return add(parentObjectID, node);
	}

	public String createItem(String parentObjectID, String name) {
		ItemNode node = new ItemNode();
		init(node, nextID(), parentObjectID, name, "object.item");
		return add(parentObjectID, node);
	}

	/** A file item for the file at path in that container; null when it is no file or untyped. */
	public FileItemNode createFileItem(String parentObjectID, String path) {
		File file = new File(path);
		FileItemNode node = file.isFile() ? newFileItemNode(parentObjectID, file) : null;
		if (node == null || add(parentObjectID, node) == null)
			return null;
		return node;
	}

	/** A new file item (not yet placed), typed by the server's format plug-ins, or null. */
	public FileItemNode newFileItemNode(String parentObjectID, File file) {
		DefaultFormat format = mediaServer.getFormat(file);
		if (format == null)
			return null;
		FileItemNode node = new FileItemNode(file);
		init(node, nextID(), parentObjectID, file.getName(), format.getMediaClass(file));
		setResource(node);
		return node;
	}

	/** Points the item's res at the server's HTTP URL for it. */
	public void setResource(FileItemNode node) {
		DefaultFormat format = mediaServer.getFormat(node.getFile());
		if (format != null)
			node.setResource(mediaServer.getContentURL(node.getID()), "http-get:*:" + format.getMimeType(node.getFile()) + ":*");
	}

	/** Refreshes the res of every file item below container. */
	void updateResources(ContainerNode container) {
		for (int n = 0; n < container.getNContentNodes(); n++) {
			ContentNode node = container.getContentNode(n);
			if (node instanceof FileItemNode)
				setResource((FileItemNode) node);
			else if (node instanceof ContainerNode)
				updateResources((ContainerNode) node);
		}
	}

	/** Deletes an object created here (with what it holds); the root and unknown ids are kept. */
	public void deleteObject(String objectID) {
		ContentNode node = rootNode.findContentNodeByID(objectID);
		ContainerNode parent = node == null ? null : (ContainerNode) rootNode.findContentNodeByID(node.getParentID());
		if (parent != null && parent.removeNode(node))
			contentUpdated();
	}

	/** Deletes every object created here; the shared directories stay. */
	public void deleteAllObject() {
		for (int n = rootNode.getNContentNodes() - 1; n >= 0; n--)
			rootNode.removeNode(rootNode.getContentNode(n));
		contentUpdated();
	}

	private ArrayList<ContentNode> getChildren(ContainerNode container) {
		ArrayList<ContentNode> list = new ArrayList<ContentNode>();
		for (int n = 0; n < container.getNContentNodes(); n++)
			list.add(container.getContentNode(n));
		for (int n = 0; container == rootNode && n < mediaServer.getNContentDirectories(); n++)
			list.add(mediaServer.getContentDirectory(n));
		return list;
	}

	/** node as it is told in a Browse result: its attributes and properties, no content nodes. */
	private ContentNode describe(ContentNode node) {
		if (!(node instanceof ContainerNode)) {
			ContentNode item = new ItemNode();
			item.set(node);
			return item;
		}
		ContentNode container = new ContainerNode();
		container.set(node);
		container.setAttribute("childCount", getChildren((ContainerNode) node).size());
		return container;
	}

	@Override
	public boolean actionControlReceived(Action action) {
		String name = action.getName();
		if (name.equals("Browse"))
			return browse(action);
		if (name.equals("GetSystemUpdateID"))
			action.setArgumentValue("Id", systemUpdateID);
		else if (name.equals("GetSearchCapabilities"))
			action.setArgumentValue("SearchCaps", "");
		else if (name.equals("GetSortCapabilities"))
			action.setArgumentValue("SortCaps", "");
		else
			return false;
		return true;
	}

	private boolean browse(Action action) {
		ContentNode node = findContentNodeByID(action.getArgumentValue("ObjectID"));
		String flag = action.getArgumentValue("BrowseFlag");
		if (node == null) {
			action.setStatus(701, "No such object");
			return false;
		}
		DIDLLite didl = new DIDLLite();
		int total = 1;
		if ("BrowseMetadata".equals(flag)) {
			didl.addContentNode(describe(node));
		} else if ("BrowseDirectChildren".equals(flag)) {
			ArrayList<ContentNode> children = node instanceof ContainerNode ? getChildren((ContainerNode) node) : new ArrayList<ContentNode>();
			int start = Math.max(0, action.getArgumentIntegerValue("StartingIndex"));
			int count = action.getArgumentIntegerValue("RequestedCount");
			total = children.size();
			for (int n = start; n < total && (count <= 0 || n < start + count); n++)
				didl.addContentNode(describe(children.get(n)));
		} else {
			action.setStatus(402, "Invalid Args");
			return false;
		}
		action.setArgumentValue("Result", didl.toString());
		action.setArgumentValue("NumberReturned", didl.getNNodes());
		action.setArgumentValue("TotalMatches", total);
		action.setArgumentValue("UpdateID", systemUpdateID);
		return true;
	}
}
