package com.ralsadex.multiscreen.controller;

/**
 * Handed to RemoteController by its caller: hears when the link to the remote server is lost.
 */
public interface ControlListener {
	public void onDeviceDisconnected(String udn);
}
