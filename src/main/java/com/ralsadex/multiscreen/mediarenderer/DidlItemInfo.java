package com.ralsadex.multiscreen.mediarenderer;

/**
 * One entry of a play list sent to a renderer as DIDL-Lite: its resource URL, UPnP class and
 * the resource's protocolInfo.
 */
public class DidlItemInfo {

	private String res = null;
	private String upnpClass = null;
	private String resProtocolInfo = null;

	public DidlItemInfo(String res, String upnpClass, String resProtocolInfo) {
		this.res = res;
		this.upnpClass = upnpClass;
		this.resProtocolInfo = resProtocolInfo;
	}

	public String getRes() {
		return res;
	}

	public String getUpnpClass() {
		return upnpClass;
	}

	public String getResProtocolInfo() {
		return resProtocolInfo;
	}
}
