package com.ralsadex.multiscreen.devicemanager;

import org.cybergarage.upnp.Device;

/**
 * Something that is backed by a UPnP device of its own.
 */
public interface DeviceMannagerInterface {

	public Device getDevice();
}
