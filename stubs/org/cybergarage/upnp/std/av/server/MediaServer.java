/*
 * Stand-in for the CyberLink UPnP AV layer (org.cybergarage.upnp.std.av), which no package
 * registry serves; written for this project from its callers and the UPnP AV specs.
 * A UPnP MediaServer:1 device with ContentDirectory:1 (see ContentDirectory) and
 * ConnectionManager:1. Its own HTTP server also serves the file items, each at
 * /content/<object id> (the URL in the item's res).
 */
package org.cybergarage.upnp.std.av.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.cybergarage.http.HTTP;
import org.cybergarage.http.HTTPRequest;
import org.cybergarage.http.HTTPResponse;
import org.cybergarage.http.HTTPStatus;
import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.control.ActionListener;
import org.cybergarage.upnp.device.InvalidDescriptionException;
import org.cybergarage.upnp.std.av.server.object.ContentNode;
import org.cybergarage.upnp.std.av.server.object.format.DefaultFormat;
import org.cybergarage.upnp.std.av.server.object.item.file.FileItemNode;

public class MediaServer extends Device implements ActionListener {

	public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaServer:1";
	public static final String CONNECTION_MANAGER = "urn:schemas-upnp-org:service:ConnectionManager:1";
	/**
	 * File items are served at /content/<object id> in this stub, whereas CyberLink's MediaServer
	 * serves them through its ContentDirectory at /ExportContent, with the object id as a query
	 * parameter.
	 */
	public static final String CONTENT_PATH = "/content/";

	private static final String DESCRIPTION = "<?xml version=\"1.0\"?>\n"
			+ "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion><device>"
			+ "<deviceType>" + DEVICE_TYPE + "</deviceType><friendlyName>Media Server</friendlyName>"
			+ "<manufacturer>Media Server</manufacturer><modelName>Media Server</modelName><UDN></UDN><serviceList>"
			+ "<service><serviceType>" + ContentDirectory.SERVICE_TYPE + "</serviceType><serviceId>urn:upnp-org:serviceId:ContentDirectory</serviceId>"
			+ "<SCPDURL>/service/ContentDirectory.xml</SCPDURL><controlURL>/service/ContentDirectory/control</controlURL><eventSubURL>/service/ContentDirectory/event</eventSubURL></service>"
			+ "<service><serviceType>" + CONNECTION_MANAGER + "</serviceType><serviceId>urn:upnp-org:serviceId:ConnectionManager</serviceId>"
			+ "<SCPDURL>/service/ConnectionManager.xml</SCPDURL><controlURL>/service/ConnectionManager/control</controlURL><eventSubURL>/service/ConnectionManager/event</eventSubURL></service>"
			+ "</serviceList></device></root>";

	private static final String SCPD_HEAD = "<?xml version=\"1.0\"?>\n"
			+ "<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion><actionList>";

	private static final String CONTENT_DIRECTORY_SCPD = SCPD_HEAD
			+ "<action><name>Browse</name><argumentList>" + arg("ObjectID", "in", "A_ARG_TYPE_ObjectID")
			+ arg("BrowseFlag", "in", "A_ARG_TYPE_BrowseFlag") + arg("Filter", "in", "A_ARG_TYPE_Filter")
			+ arg("StartingIndex", "in", "A_ARG_TYPE_Index") + arg("RequestedCount", "in", "A_ARG_TYPE_Count")
			+ arg("SortCriteria", "in", "A_ARG_TYPE_SortCriteria") + arg("Result", "out", "A_ARG_TYPE_Result")
			+ arg("NumberReturned", "out", "A_ARG_TYPE_Count") + arg("TotalMatches", "out", "A_ARG_TYPE_Count")
			+ arg("UpdateID", "out", "A_ARG_TYPE_UpdateID") + "</argumentList></action>"
			+ "<action><name>GetSystemUpdateID</name><argumentList>" + arg("Id", "out", "SystemUpdateID") + "</argumentList></action>"
			+ "<action><name>GetSearchCapabilities</name><argumentList>" + arg("SearchCaps", "out", "SearchCapabilities") + "</argumentList></action>"
			+ "<action><name>GetSortCapabilities</name><argumentList>" + arg("SortCaps", "out", "SortCapabilities") + "</argumentList></action>"
			+ "</actionList><serviceStateTable>" + var("SystemUpdateID", "ui4", "yes") + var("SearchCapabilities", "string", "no")
			+ var("SortCapabilities", "string", "no") + var("A_ARG_TYPE_ObjectID", "string", "no") + var("A_ARG_TYPE_Result", "string", "no")
			+ var("A_ARG_TYPE_Filter", "string", "no") + var("A_ARG_TYPE_SortCriteria", "string", "no") + var("A_ARG_TYPE_Index", "ui4", "no")
			+ var("A_ARG_TYPE_Count", "ui4", "no") + var("A_ARG_TYPE_UpdateID", "ui4", "no")
			+ "<stateVariable sendEvents=\"no\"><name>A_ARG_TYPE_BrowseFlag</name><dataType>string</dataType><allowedValueList>"
			+ "<allowedValue>BrowseMetadata</allowedValue><allowedValue>BrowseDirectChildren</allowedValue></allowedValueList></stateVariable>"
			+ "</serviceStateTable></scpd>";

	private static final String CONNECTION_MANAGER_SCPD = SCPD_HEAD
			+ "<action><name>GetProtocolInfo</name><argumentList>" + arg("Source", "out", "SourceProtocolInfo")
			+ arg("Sink", "out", "SinkProtocolInfo") + "</argumentList></action>"
			+ "<action><name>GetCurrentConnectionIDs</name><argumentList>" + arg("ConnectionIDs", "out", "CurrentConnectionIDs") + "</argumentList></action>"
			+ "</actionList><serviceStateTable>" + var("SourceProtocolInfo", "string", "yes") + var("SinkProtocolInfo", "string", "yes")
			+ var("CurrentConnectionIDs", "string", "yes") + "</serviceStateTable></scpd>";

	private static String arg(String name, String direction, String stateVariable) {
		return "<argument><name>" + name + "</name><direction>" + direction + "</direction><relatedStateVariable>" + stateVariable
				+ "</relatedStateVariable></argument>";
	}

	private static String var(String name, String dataType, String sendEvents) {
		return "<stateVariable sendEvents=\"" + sendEvents + "\"><name>" + name + "</name><dataType>" + dataType + "</dataType></stateVariable>";
	}

	private ContentDirectory contentDirectory = null;
	private ArrayList<Directory> directories = new ArrayList<Directory>();
	private ArrayList<DefaultFormat> formats = new ArrayList<DefaultFormat>();
	private volatile boolean running = false;

	public MediaServer() {
		try {
			loadDescription(DESCRIPTION);
			getService(ContentDirectory.SERVICE_TYPE).loadSCPD(CONTENT_DIRECTORY_SCPD);
			getService(CONNECTION_MANAGER).loadSCPD(CONNECTION_MANAGER_SCPD);
		} catch (InvalidDescriptionException e) {
			throw new IllegalStateException(e);
		}
		setUDN("uuid:" + UUID.randomUUID());
		contentDirectory = new ContentDirectory(this);
		getService(ContentDirectory.SERVICE_TYPE).setActionListener(contentDirectory);
		getService(CONNECTION_MANAGER).setActionListener(this);
	}

	public ContentDirectory getContentDirectory() {
		return contentDirectory;
	}

	public void addPlugIn(DefaultFormat format) {
		formats.add(format);
	}

	/** The first format plug-in that types the file, or null. */
	DefaultFormat getFormat(File file) {
		for (DefaultFormat format : formats)
			if (format.getMimeType(file) != null)
				return format;
		return null;
	}

	/** Shares a directory: it gets an id, is listed in the root and takes in its content. */
	public void addContentDirectory(Directory dir) {
		dir.setID(contentDirectory.nextID());
		dir.setParentID("0");
		dir.setContentDirectory(contentDirectory);
		dir.update();
		directories.add(dir);
		contentDirectory.contentUpdated();
	}

	/** Stops sharing that directory. */
	public void removeContentDirectory(Directory dir) {
		directories.remove(dir);
		contentDirectory.contentUpdated();
	}

	public int getNContentDirectories() {
		return directories.size();
	}

	public Directory getContentDirectory(int n) {
		return directories.get(n);
	}

	String getContentURL(String objectID) {
		return HostInterface.getHostURL(HostInterface.getHostAddress(0), getHTTPPort(), CONTENT_PATH + objectID);
	}

	public boolean isRunning() {
		return running;
	}

	@Override
	public boolean start() {
		running = super.start();
		if (running)
			update();
		return running;
	}

	@Override
	public boolean stop() {
		running = false;
		return super.stop();
	}

	/** Brings the shared directories and the res URLs up to date. */
	public void update() {
		contentDirectory.updateResources(contentDirectory.getRootNode());
		for (int n = 0; n < directories.size(); n++)
			directories.get(n).update();
		contentDirectory.contentUpdated();
	}

	@Override
	public boolean actionControlReceived(Action action) {
		if (action.getName().equals("GetProtocolInfo")) {
			action.setArgumentValue("Source", "http-get:*:*:*");
			action.setArgumentValue("Sink", "");
		} else if (action.getName().equals("GetCurrentConnectionIDs")) {
			action.setArgumentValue("ConnectionIDs", "0");
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Serves the file items (GET and HEAD of their URL); the rest goes to the device. Each
	 * connection carries one request, so no kept-alive connection still serves after stop().
	 */
	@Override
	public void httpRequestRecieved(HTTPRequest req) {
		req.setHeader(HTTP.CONNECTION, HTTP.CLOSE);
		String uri = req.getURI();
		if (uri == null || !uri.startsWith(CONTENT_PATH) || !(req.isGetRequest() || req.isHeadRequest())) {
			super.httpRequestRecieved(req);
			return;
		}
		ContentNode node = contentDirectory.findContentNodeByID(uri.substring(CONTENT_PATH.length()));
		File file = node instanceof FileItemNode ? ((FileItemNode) node).getFile() : null;
		if (file == null || !file.isFile() || getFormat(file) == null) {
			req.returnResponse(HTTPStatus.NOT_FOUND);
			return;
		}
		try (InputStream in = new FileInputStream(file)) {
			HTTPResponse res = new HTTPResponse();
			res.setStatusCode(HTTPStatus.OK);
			res.setContentType(getFormat(file).getMimeType(file));
			res.setContentLength(file.length());
			res.setContentInputStream(in);
			req.post(res);
		} catch (IOException e) {
			req.returnResponse(HTTPStatus.NOT_FOUND);
		}
	}
}
