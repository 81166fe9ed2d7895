/*
 * Holds a discovered device's name, type, UDN and IP, plus links that form a tree: childList holds
 * the embedded devices and father points back to the parent.
 */
package com.ralsadex.multiscreen.mediacontrol;

import java.util.ArrayList;

/**
 * A device found on the network, with the devices embedded in it.
 */
public class MediaDevice {

	/**
	 * Every field starts null, and no setter checks its argument.
	 */
	private String name = null;
	private String type = null;
	private String udn = null;
	private String ip = null;
	/**
	 * Stays null until setChildList is called, so callers must check it before iterating.
	 */
	private ArrayList<MediaDevice> childList = null;
	private MediaDevice father = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUdn() {
		return udn;
	}

	public void setUdn(String udn) {
		this.udn = udn;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public ArrayList<MediaDevice> getChildList() {
		return childList;
	}

	public void setChildList(ArrayList<MediaDevice> childList) {
		this.childList = childList;
	}

	public void setFather(MediaDevice father) {
		this.father = father;
	}
}
