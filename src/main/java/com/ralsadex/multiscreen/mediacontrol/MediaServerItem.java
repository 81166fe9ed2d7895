/*
 * Describes one content entry of a media server by the server's UDN, an object id, a display name
 * and whether it is a file or a directory. The optional ItemNode keeps the library's node for the
 * entry. toString prints every field except that node.
 */
package com.ralsadex.multiscreen.mediacontrol;

import org.cybergarage.upnp.std.av.server.object.item.ItemNode;

/**
 * An entry of a media server's content: a file or a directory.
 */
public class MediaServerItem {

	public enum FILE_TYPE {
		FILE, DIRECTORY, UNKNOWN
	};

	private String id = null;
	private String name = null;
	private String serverUDN = null;
	/**
	 * Stays UNKNOWN until it is set, including after the no-argument constructor.
	 */
	private FILE_TYPE type = FILE_TYPE.UNKNOWN;
	private ItemNode itemNode = null;

	public MediaServerItem() {
	}

	/**
	 * The server UDN comes first, then id, name and type; itemNode stays null.
	 */
	public MediaServerItem(String serverUdn, String id, String name, FILE_TYPE type) {
		this.serverUDN = serverUdn;
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getServerUDN() {
		return serverUDN;
	}

	public void setServerUDN(String serverUDN) {
		this.serverUDN = serverUDN;
	}

	public FILE_TYPE getType() {
		return type;
	}

	public void setType(FILE_TYPE type) {
		this.type = type;
	}

	public ItemNode getItemNode() {
		return itemNode;
	}

	public void setItemNode(ItemNode itemNode) {
		this.itemNode = itemNode;
	}

	@Override
	public String toString() {
		return "MediaServerItem [id=" + id + ", name=" + name + ", type=" + type + ", serverUDN=" + serverUDN + "]";
	}
}
