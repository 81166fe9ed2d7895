package com.ralsadex.multiscreen.mediacontrol;

import org.cybergarage.upnp.Device;

/**
 * Told of devices that come and go, and of the renderer state events MediaControl receives.
 */
public interface ControlListener {

	public void onDeviceAdded(Device dev);

	public void onDeviceRemoved(Device dev);

	public void onEventNotifyReceived(String uuid, long seq, String varName, String value);
}
