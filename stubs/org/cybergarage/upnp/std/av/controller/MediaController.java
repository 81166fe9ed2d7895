/*
 * Stand-in for the CyberLink UPnP AV layer (org.cybergarage.upnp.std.av), which no package
 * registry serves; written for this project from its callers and the UPnP AV specs.
 * A control point for media servers (ContentDirectory:1 Browse) and renderers (AVTransport:1).
 */
package org.cybergarage.upnp.std.av.controller;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.std.av.server.object.ContentNode;
import org.cybergarage.upnp.std.av.server.object.DIDLLite;
import org.cybergarage.upnp.std.av.server.object.container.ContainerNode;
import org.cybergarage.upnp.std.av.server.object.item.ItemNode;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.ParserException;

public class MediaController extends ControlPoint {

	public static final String CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1";
	public static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";

	private static Action getAction(Device dev, String serviceType, String name) {
		Service service = dev == null ? null : dev.getService(serviceType);
		return service == null ? null : service.getAction(name);
	}

	/** The root container ("0") of a media server, holding its direct children. */
	public ContainerNode browse(Device dev) {
		return browse(dev, "0");
	}

	/**
	 * The container objectID of a media server, holding its direct children as ContainerNode and
	 * ItemNode (attributes and properties as the server told them); null when the server has no
	 * Browse or it fails.
	 */
	public ContainerNode browse(Device dev, String objectID) {
		Action action = getAction(dev, CONTENT_DIRECTORY, "Browse");
		if (action == null || objectID == null)
			return null;
		ContainerNode container = new ContainerNode();
		container.setID(objectID);
		int total = 1;
		while (container.getNContentNodes() < total) {
			action.setArgumentValue("ObjectID", objectID);
			action.setArgumentValue("BrowseFlag", "BrowseDirectChildren");
			action.setArgumentValue("Filter", "*");
			action.setArgumentValue("StartingIndex", container.getNContentNodes());
			action.setArgumentValue("RequestedCount", 0);
			action.setArgumentValue("SortCriteria", "");
			if (!action.postControlAction())
				return null;
			total = action.getArgumentIntegerValue("TotalMatches");
			if (action.getArgumentIntegerValue("NumberReturned") <= 0)
				break;
			try {
				Node didl = UPnP.getXMLParser().parse(action.getArgumentValue("Result"));
				for (int n = 0; n < didl.getNNodes(); n++) {
					Node node = didl.getNode(n);
					ContentNode content = node.isName("container") ? new ContainerNode() : node.isName("item") ? new ItemNode() : null;
					if (content != null) {
						content.set(node);
						container.addContentNode(content);
					}
				}
			} catch (ParserException e) {
				return null;
			}
		}
		return container;
	}

	/** Sets the item (its res URL, and itself in DIDL-Lite as metadata) on the renderer. */
	public boolean setAVTransportURI(Device dev, ItemNode item) {
		Action action = getAction(dev, AV_TRANSPORT, "SetAVTransportURI");
		String url = item == null ? null : item.getNodeValue("res");
		if (action == null || url == null || url.length() == 0)
			return false;
		DIDLLite didl = new DIDLLite();
		didl.setContentNode(item);
		action.setArgumentValue("InstanceID", "0");
		action.setArgumentValue("CurrentURI", url);
		action.setArgumentValue("CurrentURIMetaData", didl.toString());
		return action.postControlAction();
	}

	public boolean play(Device dev) {
		Action action = getAction(dev, AV_TRANSPORT, "Play");
		if (action == null)
			return false;
		action.setArgumentValue("InstanceID", "0");
		action.setArgumentValue("Speed", "1");
		return action.postControlAction();
	}

	public boolean stop(Device dev) {
		Action action = getAction(dev, AV_TRANSPORT, "Stop");
		if (action == null)
			return false;
		action.setArgumentValue("InstanceID", "0");
		return action.postControlAction();
	}

	/** Forgets every device found (each is reported removed). */
	public void clearDeviceList() {
		DeviceList list = getDeviceList();
		for (int n = 0; n < list.size(); n++)
			removeDevice(list.getDevice(n));
	}

	@Override
	public void removeDevice(String udn) {
		super.removeDevice(udn);
	}
}
