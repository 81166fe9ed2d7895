/*
 * Acts as a DLNA control point built on the org.cybergarage UPnP MediaController. It discovers
 * media servers and renderers, browses server content, and drives renderers through the
 * AVTransport, RenderingControl and ConnectionManager actions. Most public calls resolve a device
 * by UDN, find a service and an action, set InstanceID 0 and post the action. They then map the
 * outcome to an int code from the constants below, or return a parsed string. The controller, the
 * listener and the server and renderer caches are static, so all instances share them and each new
 * constructor call replaces them. subscribeRenderer turns on the event path that reports transport
 * state changes to the listener.
 */
package com.ralsadex.multiscreen.mediacontrol;

import com.ralsadex.multiscreen.mediarenderer.DidlItemInfo;
import com.ralsadex.multiscreen.util.DlnaDebug;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.ArgumentList;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.device.NotifyListener;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.event.EventListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.cybergarage.upnp.std.av.controller.MediaController;
import org.cybergarage.upnp.std.av.server.object.ContentNode;
import org.cybergarage.upnp.std.av.server.object.DIDLLite;
import org.cybergarage.upnp.std.av.server.object.container.ContainerNode;
import org.cybergarage.upnp.std.av.server.object.item.ItemNode;
import org.cybergarage.upnp.std.av.server.object.item.ResourceNode;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MediaControl {

	private static final String TAG = "MediaControl  ";

	/**
	 * Codes for a device, service or action that cannot be found; these are returned before any
	 * action is posted.
	 */
	public static final int OPERATION_UPNP_NO_DEVICE = -1001;
	public static final int OPERATION_UPNP_NO_SERVICE = -1002;
	public static final int OPERATION_UPNP_NO_ACTION = -1003;

	public static final int OPERATION_UUID_ERROR = -3;

	public static final int OPERATION_UPNP_ERROR = -4;
	public static final int OPERATION_ITEMID_ERROR = -5;
	public static final int OPERATION_URL_ERROR = -6;
	public static final int OPERATION_STATUS_ERROR = -7;
	public static final int OPERATION_SUBSCRIBE_ERROR = -8;
	public static final int OPERATION_UNKNOW_ERROR = -11;

	public static final int OPERATION_INPUT_ARG_ERROR = -3001;
	public static final int OPERATION_MEDIA_ITEM_ERROR = -4001;

	/** Upnp Post Action error code start */
	public static final int OPERATION_ACTION_PLAY_ERROR = -2010;
	public static final int OPERATION_ACTION_STOP_ERROR = -2020;
	public static final int OPERATION_ACTION_SETAVTRANSPORT_ERROR = -2030;
	public static final int OPERATION_ACTION_PAUSE_ERROR = -2040;
	public static final int OPERATION_ACTION_SEEK_ERROR = -2050;
	public static final int OPERATION_ACTION_SETMUTE_ERROR = -2060;
	public static final int OPERATION_ACTION_GETMUTE_ERROR = -2070;
	public static final int OPERATION_ACTION_SETVOLUME_ERROR = -2080;
	public static final int OPERATION_ACTION_GETVOLUME_ERROR = -2090;
	public static final int OPERATION_ACTION_GETPOSITIONINFO_ERROR = -2100;
	public static final int OPERATION_ACTION_GETTRANSPORTINFO_ERROR = -2110;
	/** error code end */

	public static final int OPERATION_OK = 0;

	/**
	 * These have the same values as OPERATION_ACTION_PLAY_ERROR and OPERATION_ACTION_STOP_ERROR,
	 * so callers cannot tell the two names apart by value.
	 */
	public static final int OPERATION_PLAY_ERROR = -2010;
	public static final int OPERATION_STOP_ERROR = -2020;

	/**
	 * OPERATION_STATUS_OK shares 0 with OPERATION_OK, while 1 to 4 are the codes getPlayState maps
	 * the renderer's transport state strings to.
	 */
	public static final int OPERATION_STATUS_OK = 0;
	public static final int OPERATION_STATE_PLAYING = 1;
	public static final int OPERATION_STATE_STOPPED = 2;
	public static final int OPERATION_STATE_TRANSITIONING = 3;
	public static final int OPERATION_STATE_PAUSED_PLAYBACK = 4;

	public static final int VOLUME_DEFAULT_VALUE = 20;
	public static final int VOLUME_MAX_VALUE = 100;
	public static final int VOLUME_MIN_VALUE = 0;

	public static final String DEVICETYPE_MEDIASERVER = "urn:schemas-upnp-org:device:MediaServer:1";
	public static final String DEVICETYPE_MEDIARENDER = "urn:schemas-upnp-org:device:MediaRenderer:1";

	/**
	 * UPnP class prefixes; play(String, URL, String) tests the given type with contains, so
	 * subclasses such as object.item.videoItem.movie also match.
	 */
	public static final String VIDEO_TYPE = "object.item.videoItem";
	public static final String AUDIO_TYPE = "object.item.audioItem";
	public static final String IMAGE_TYPE = "object.item.imageItem";

	public static final String TCLVOD_TYPE = "object.item.tclvodurl";

	// volume / mute channel. for example:Front Left,back left,Center.
	private static final String DEFAULT_VOLUME_CHANNEL = "Master";

	/**
	 * LIST makes getAllDeviceByDeviceType return the flat server or renderer cache; TREE returns
	 * the nested MediaDevice hierarchy built by getChildDeviceList.
	 */
	public enum DEVICE_GET_MODE {
		LIST, TREE
	};

	/**
	 * Static, so every MediaControl instance talks through the controller created by the most
	 * recent constructor call.
	 */
	private static MediaController mMediaController = null;

	protected static ControlListener mControlListener = null;

	private boolean mIsStart = false;

	/**
	 * Every action posted by this class targets instance 0.
	 */
	private final static String DEFAULT_INSTANCEID = "0";

	/**
	 * Flat caches that getChildDeviceList fills as a side effect, at every nesting depth;
	 * getAllDeviceByDeviceType swaps in new lists before each walk.
	 */
	private static ArrayList<MediaDevice> mCurrentServerList = null;
	private static ArrayList<MediaDevice> mCurrentRendererList = null;

	/**
	 * HH:mm:ss together with a GMT zone makes formatting and parsing behave as a duration, as the
	 * two conversion methods below show.
	 */
	private static final String DEFAULT_TIME_FORMAT = "HH:mm:ss";
	private static final String DEFAULT_TIME_ZONE = "GMT+0:00";

	public static final int PLAY_SPEED_MAX = 10;
	public static final int PLAY_SPEED_DEFAULT = 1;

	/**
	 * Creates a fresh controller and registers its listeners on it. Events and device changes go
	 * to the listener argument captured by the anonymous classes here, not to the static field.
	 */
	public MediaControl(ControlListener listener) {

		mCurrentServerList = new ArrayList<MediaDevice>();
		mCurrentRendererList = new ArrayList<MediaDevice>();
		mControlListener = listener;

		mMediaController = new MediaController();

		mMediaController.addNotifyListener(new NotifyListener() {
			@Override
			public void deviceNotifyReceived(SSDPPacket ssdpPacket) {
				DlnaDebug.debugMessage(TAG, "deviceNotifyReceived ===" + " ssdpPacket = " + ssdpPacket);

			}
		});

		mMediaController.addSearchResponseListener(new SearchResponseListener() {
			@Override
			public void deviceSearchResponseReceived(SSDPPacket ssdpPacket) {
				DlnaDebug.debugMessage(TAG, "deviceSearchResponseReceived ===" + " ssdpPacket = " + ssdpPacket);
			}
		});

		mMediaController.addEventListener(new EventListener() {
			@Override
			public void eventNotifyReceived(String uuid, long seq, String varName, String value) {
				DlnaDebug.debugMessage(TAG, "eventNotifyReceived ===" + " [" + seq + "]" + uuid + "|" + varName + "="
						+ value);
				// Only LastChange events are forwarded. They are reported under the fixed name
				// TransportState, with the state parsed from the event XML; an event without a
				// TransportState entry parses to null and is dropped.
				if (varName.equals("LastChange")) {
					String transState = getTransportState(value);
					System.out.println("TransportState = " + transState);
					if (null != listener && null != transState)
						listener.onEventNotifyReceived(uuid, seq, "TransportState", transState);
				}
			}

		});

		mMediaController.addDeviceChangeListener(new DeviceChangeListener() {
			@Override
			public void deviceAdded(Device dev) {
				if (listener != null) {
					listener.onDeviceAdded(dev);
				}
				DlnaDebug.debugMessage(TAG, "deviceAdded ===" + " dev = " + dev.getUDN());
			}

			@Override
			public void deviceRemoved(Device dev) {
				if (listener != null) {
					listener.onDeviceRemoved(dev);
				}
				DlnaDebug.debugMessage(TAG, "deviceRemoved ===" + " dev = " + dev.getUDN());
			}

		});
	}

	/** private method start**/
	private ArrayList<MediaServerItem> createPlayList(String serverUdn, String rootId) {

		// Browses the server's root container and hands it to the recursive overload. A missing
		// device, a failed root browse or a null rootId each return null rather than an empty
		// list.
		Device server_device = findDeviceByUDN(serverUdn);
		ArrayList<MediaServerItem> play_list = null;
		ContainerNode container = null;

		if (server_device == null) {
			DlnaDebug.debugMessage(TAG, "createPlayList === server_device == null");
			play_list = null;
		} else {
			container = mMediaController.browse(server_device);
			if (container == null || rootId == null) {
				DlnaDebug.debugMessage(TAG, "createPlayList === container == null");
				play_list = null;
			} else {
				play_list = createPlayList(server_device, container, rootId);
			}
		}

		return play_list;
	}

	/**
	 * Walks below container recursively. With rootId set, nodes other than rootId are skipped, but
	 * containers among them are still searched for it. Once the rootId node is reached, an item is
	 * added alone; a container is walked with null, which adds every item below it at any depth.
	 * Example: a folder id returns all files under that folder, and a file id returns just that
	 * file. Returns null when the container cannot be browsed; a sub-container that cannot be
	 * browsed is skipped.
	 */
	private ArrayList<MediaServerItem> createPlayList(Device dev, ContainerNode container, String rootId) {

		ArrayList<MediaServerItem> play_list = new ArrayList<MediaServerItem>();

		// The container passed in is browsed again by its ID to get its children; its own child
		// nodes are not used for the listing.
		ContainerNode sub_container = mMediaController.browse(dev, container.getID());
		if (sub_container != null) // browse success
		{
			for (int i = 0; i < sub_container.getNContentNodes(); i++) {
				ContentNode node = sub_container.getContentNode(i);

				if (node == null) {
					continue;
				}

				if (rootId != null && rootId.equals(node.getID()) == false) {
					if (node instanceof ContainerNode) {
						ArrayList<MediaServerItem> sub_play_list = createPlayList(dev, (ContainerNode) node, rootId);
						if (sub_play_list != null) {
							play_list.addAll(sub_play_list);
						}
					}
					continue;
				}

				if (node instanceof ItemNode) {
					ItemNode itemNode = (ItemNode) node;

					String id = itemNode.getID();
					String title = itemNode.getTitle();
					// Items always get the FILE type. Containers are flattened into their items
					// and never appear in the result themselves.
					MediaServerItem.FILE_TYPE type = MediaServerItem.FILE_TYPE.FILE;

					MediaServerItem item = new MediaServerItem(dev.getUDN(), id, title, type);

					play_list.add(item);

				} else if (node instanceof ContainerNode) {
					ArrayList<MediaServerItem> sub_play_list = createPlayList(dev, (ContainerNode) node, null);
					if (sub_play_list != null) {
						play_list.addAll(sub_play_list);
					}
				}

			}
		} else {
			play_list = null;
		}

		return play_list;

	}

	/**
	 * Searches the controller's root devices and their directly embedded devices, and returns the
	 * first UDN match. Devices nested two or more levels deep are not examined, and a null udn or
	 * device list gives null.
	 */
	private Device findDeviceByUDN(String udn) {
		DeviceList deviceList = mMediaController.getDeviceList();
		Device dev = null;

		if (udn != null && deviceList != null) {

			for (int i = 0; i < deviceList.size(); i++) {
				dev = deviceList.getDevice(i);
				if (dev != null) {
					if (udn.equals(dev.getUDN())) {
						return dev;
					}

					// also look at the embedded devices
					DeviceList childList = dev.getDeviceList();
					if (childList != null) {
						for (int j = 0; j < childList.size(); j++) {
							dev = childList.getDevice(j);

							if (dev != null) {
								if (udn.equals(dev.getUDN())) {
									return dev;
								}
							}
						}
					}
				}
			}
			dev = null;
		} else {
			dev = null;
		}

		return dev;
	}

	/**
	 * Returns null for a null argument or an unknown device; otherwise it returns whatever
	 * getService gives for the type.
	 */
	private Service findServiceByUDN(String udn, String serviceType) {

		Service serv = null;

		DlnaDebug.debugMessage(TAG, "findServiceByUDN() === udn = " + udn + " | type = " + serviceType);

		if (udn != null && serviceType != null) {
			Device dev = findDeviceByUDN(udn);
			if (dev == null) {
				DlnaDebug.debugMessage(TAG, "findServiceByUDN() === Can not find device by udn:" + udn);
			} else {
				serv = dev.getService(serviceType);
			}
		} else {
			serv = null;
		}

		return serv;
	}

	/**
	 * Returns the cache list object itself, so later additions to the cache show up in the
	 * returned list. An empty cache gives null instead of an empty list.
	 */
	private ArrayList<MediaDevice> getAllRendererList() {
		if (mCurrentRendererList == null) {
			return null;
		}
		if (mCurrentRendererList.size() > 0) {
			return mCurrentRendererList;
		} else {
			return null;
		}
	}

	private ArrayList<MediaDevice> getAllServerList() {
		if (mCurrentServerList == null) {
			return null;
		}
		if (mCurrentServerList.size() > 0) {
			return mCurrentServerList;
		} else {
			return null;
		}
	}

	/**
	 * Converts a library DeviceList into MediaDevice objects recursively, recording each one's
	 * father and children. Every device whose type is the server or renderer URN is also added to
	 * the matching cache at any depth, whether or not it passes the type filter.
	 */
	private ArrayList<MediaDevice> getChildDeviceList(MediaDevice father, DeviceList devList, String type) {

		ArrayList<MediaDevice> list = null;

		if (devList == null) {
			return null;
		} else {
			if (devList != null) {
				list = new ArrayList<MediaDevice>();
				MediaDevice media_dev = null;
				Device dev = null;
				for (int i = 0; i < devList.size(); i++) {
					dev = devList.getDevice(i);
					if (dev == null) {
						continue;
					}
					String dev_type = dev.getDeviceType();

					media_dev = new MediaDevice();
					media_dev.setName(dev.getFriendlyName());
					media_dev.setType(dev.getDeviceType());
					media_dev.setUdn(dev.getUDN());
					if (dev.getSSDPPacket() != null) {
						media_dev.setIp(dev.getSSDPPacket().getRemoteAddress());
					}

					// Children are built first because the filter below keeps any device whose
					// child list is non-null. The recursive call returns null when nothing below
					// it matched.
					media_dev.setChildList(getChildDeviceList(media_dev, dev.getDeviceList(), type));
					media_dev.setFather(father);

					if (dev_type != null) {
						// add to cache list
						if (dev_type.equals(DEVICETYPE_MEDIASERVER)) {
							mCurrentServerList.add(media_dev);
						}

						if (dev_type.equals(DEVICETYPE_MEDIARENDER)) {
							mCurrentRendererList.add(media_dev);
						}
					}

					// if origin type not set, return all devices,true;else
					// return equal type devices,or server's child devices
					if (type == null || dev_type.equals(type) || (media_dev.getChildList() != null)) {
						// Example: with type set to the MediaRenderer URN, a box with an embedded
						// renderer is kept as a parent with that renderer as its child, while a
						// box with no matching descendant is dropped.
						list.add(media_dev);
					}
				}
			} else {
				list = null;
			}

			// An empty result becomes null, which is what lets the parent's child-list test treat
			// it as no match.
			if (list.size() <= 0) {
				list = null;
			}
		}

		return list;
	}

	/**
	 * Looks for item_id among the items directly in the server's root container. Through the
	 * overload, it also looks among the items directly inside each root-level container. Items two
	 * or more containers below the root are not reached, and a miss returns null.
	 */
	private ItemNode getItemNode(String udn, String item_id) {
		Device server_device = findDeviceByUDN(udn);
		ContainerNode container = null;
		ItemNode itemNode = null;
		if (server_device == null) {
			DlnaDebug.debugMessage(TAG, "getItemNode == can not find Server device by this udn:" + udn);
			itemNode = null;
		} else {
			// upnp_root_container
			container = mMediaController.browse(server_device);
			if (container == null) {
				DlnaDebug.debugMessage(TAG, "getItemNode == browse return null");
				itemNode = null;
			} else {
				for (int i = 0; i < container.getNContentNodes(); i++) {
					ContentNode node = container.getContentNode(i);

					if (node == null) {
						continue;
					}

					if (node instanceof ContainerNode) {
						itemNode = getItemNode(server_device, (ContainerNode) node, item_id);
						if (itemNode != null) {
							return itemNode;
						}
					}
					if (node instanceof ItemNode && item_id != null && item_id.equals(node.getID())) {
						return (ItemNode) node;
					}
				}

				DlnaDebug.debugMessage(TAG, "getItemNode == Can't find item by item_id:" + item_id);
				itemNode = null;
			}
		}

		return itemNode;
	}

	/**
	 * Browses the container once and compares the IDs of its direct item children only; it does
	 * not descend into sub-containers.
	 */
	private ItemNode getItemNode(Device dev, ContainerNode container, String id) {

		ItemNode item_node = null;

		if (dev == null || container == null || id == null) {
			item_node = null;
		} else {
			ContainerNode sub_container = mMediaController.browse(dev, container.getID());

			if (sub_container == null) {
				item_node = null;
			} else {
				for (int i = 0; i < sub_container.getChildCount(); i++) {

					ContentNode node = sub_container.getContentNode(i);
					if (node == null) {
						continue;
					}

					if (node instanceof ItemNode) { // double check
						String item_id = node.getID();
						if (item_id != null && item_id.equals(id)) {
							return (ItemNode) node;
						}
					}
				}

				item_node = null;
			}
		}

		return item_node;
	}

	/**
	 * Posts GetPositionInfo on the AVTransport service and returns one named output argument as a
	 * string. Null covers an unknown device, a missing service or action, a failed post and a
	 * missing argument alike. Each call posts a fresh request.
	 */
	private String getPositionInfoArgValue(String udn, String arg) {

		Device dev = findDeviceByUDN(udn);
		String value = null;

		if (dev == null || arg == null) {
			value = null;
		} else {
			Service service = dev.getService("urn:schemas-upnp-org:service:AVTransport:1");
			if (service == null) {
				value = null;
			} else {
				Action action = service.getAction("GetPositionInfo");
				if (action == null) {
					value = null;
				} else {
					action.setArgumentValue("InstanceID", DEFAULT_INSTANCEID);
					if (action.postControlAction() == true) {
						ArgumentList outList = action.getOutputArgumentList();
						if (outList != null) {
							Argument outArg = outList.getArgument(arg);
							if (outArg != null) {
								value = outArg.getValue();
							}
						}
					}
				}
			}
		}

		return value;
	}

	/**
	 * Same pattern as getPositionInfoArgValue but for GetTransportInfo; getPlayState and
	 * getPlayStatus each read one argument through it.
	 */
	private String getTransportInfoArgValue(String udn, String arg) {

		Device dev = findDeviceByUDN(udn);
		String value = null;

		if (dev == null || arg == null) {
			return null;
		}

		Service service = dev.getService("urn:schemas-upnp-org:service:AVTransport:1");
		if (service == null) {
			return null;
		}

		Action action = service.getAction("GetTransportInfo");
		if (action == null) {
			return null;
		}

		action.setArgumentValue("InstanceID", DEFAULT_INSTANCEID);

		if (action.postControlAction() == true) {

			ArgumentList outList = action.getOutputArgumentList();
			if (outList != null) {
				Argument outArg = outList.getArgument(arg);
				if (outArg != null) {
					value = outArg.getValue();
				}
			}
		}

		return value;
	}

	/**
	 * Sends an HTTP request to the URL and reports true only for a 200 response. Any response,
	 * including a 404, ends the loop at once. Only exceptions such as connection failures are
	 * retried, for up to five attempts in all.
	 */
	private boolean isConnect(String urlString) {

		if (urlString == null || urlString.length() <= 0) {
			return false;
		}

		boolean isConnect = true;
		int count = 0;

		// retry only on connection failures, at most 5 times
		while (count < 5) {
			try {
				URL url = new URL(urlString);
				HttpURLConnection urlcon = (HttpURLConnection) url.openConnection();
				int code = urlcon.getResponseCode();
				urlcon.disconnect();
				if (code == HttpURLConnection.HTTP_OK) {
					isConnect = true;
					break;
				} else {
					isConnect = false;
					break;
				}
			} catch (Exception e) {
				count++;
				isConnect = false;
				continue;
			}
		}

		return isConnect;
	}

	/**
	 * Resolves the renderer first, then looks the item up by id on the server, then posts
	 * SetAVTransportURI through the library and then Play. Each failing step returns its own code;
	 * for example, an id deeper than getItemNode searches gives OPERATION_MEDIA_ITEM_ERROR.
	 */
	private int playItem(String server_udn, String renderer_udn, String item_id) {
		int result = OPERATION_INPUT_ARG_ERROR;

		if (renderer_udn == null || server_udn == null || item_id == null) {
			result = OPERATION_INPUT_ARG_ERROR;
		} else {
			Device render_device = findDeviceByUDN(renderer_udn);
			ItemNode item_node = null;
			if (render_device == null) {
				DlnaDebug.debugMessage(TAG, "playItem == can not find renderer device by this udn:" + renderer_udn);
				result = OPERATION_UPNP_NO_DEVICE;
			} else {
				item_node = getItemNode(server_udn, item_id);
				if (item_node == null) {
					DlnaDebug.debugMessage(TAG, "playItem == can not find media item");
					result = OPERATION_MEDIA_ITEM_ERROR;
				} else {
					if (mMediaController.setAVTransportURI(render_device, item_node) == true) {

						if (mMediaController.play(render_device) == true) {
							result = OPERATION_OK;

						} else {
							DlnaDebug.debugMessage(TAG, "playItem == Post play action failed!");
							result = OPERATION_ACTION_PLAY_ERROR;
						}
					} else {
						DlnaDebug.debugMessage(TAG, "playItem == Post setAVTransportURI action failed!");
						result = OPERATION_ACTION_SETAVTRANSPORT_ERROR;
					}

				}
			}
		}

		return result;
	}

	/**
	 * Uses the given item node directly and skips the server lookup; server_udn is only checked
	 * for null. The URI is set through setAVTransportItemNode rather than the library call.
	 */
	private int playItem(String server_udn, String renderer_udn, ItemNode item_node) {

		int result = OPERATION_INPUT_ARG_ERROR;

		if (renderer_udn == null || server_udn == null || item_node == null) {
			result = OPERATION_INPUT_ARG_ERROR;
		} else {
			Device render_device = findDeviceByUDN(renderer_udn);
			if (render_device == null) {
				DlnaDebug.debugMessage(TAG, "playItem == can not find renderer device by this udn:" + renderer_udn);
				result = OPERATION_UPNP_NO_DEVICE;
			} else {
				if (this.setAVTransportItemNode(render_device, item_node) == true) {
					if (mMediaController.play(render_device) == true) {
						result = OPERATION_OK;
					} else {
						result = OPERATION_ACTION_PLAY_ERROR;
						DlnaDebug.debugMessage(TAG, "playItem == Post play action failed!");
					}
				} else {
					DlnaDebug.debugMessage(TAG, "playItem == Post setAVTransportURI action failed!\n");
					result = OPERATION_ACTION_SETAVTRANSPORT_ERROR;
				}
			}
		}

		return result;
	}

	/**
	 * Sends the item's res value as CurrentURI and the item serialised as DIDL-Lite as
	 * CurrentURIMetaData, then posts SetAVTransportURI on instance 0. An item without a non-empty
	 * res value returns false before anything is posted.
	 */
	private boolean setAVTransportItemNode(Device render_device, ItemNode item_node) {

		boolean result = false;

		if (render_device == null || item_node == null) {
			return false;
		}

		String url = item_node.getNodeValue("res");

		if (url == null || url.length() <= 0) {
			return false;
		}

		Service service = render_device.getService("urn:schemas-upnp-org:service:AVTransport:1");
		if (service == null) {
			return false;
		}

		Action action = service.getAction("SetAVTransportURI");
		if (action == null) {
			return false;
		}

		action.setArgumentValue("InstanceID", DEFAULT_INSTANCEID);
		action.setArgumentValue("CurrentURI", url);

		DIDLLite didl = new DIDLLite();
		didl.setContentNode(item_node);
		System.out.println("--------------------- DIDL ---------------------");
		System.out.println(didl.toString());
		System.out.println("--------------------- DIDL ---------------------");
		action.setArgumentValue("CurrentURIMetaData", didl.toString());

		result = action.postControlAction();

		return result;
	}

	/***
	 * 将毫秒值转换成00:00:00的标准格式时间字符
	 * 
	 * @param time
	 *            xxxxxms.
	 * @return
	 */
	private String transLongtoStringTime(long time) {

		// The formatter alone is set to GMT, leaving the process's default zone as it is. With
		// GMT, the epoch-based Date reads as a plain duration: 3723000 ms gives "01:02:03".
		SimpleDateFormat format = new SimpleDateFormat(DEFAULT_TIME_FORMAT);
		format.setTimeZone(TimeZone.getTimeZone(DEFAULT_TIME_ZONE));
		Date date = new Date();
		date.setTime(time);

		// With the HH pattern, a time of 24 hours or more wraps: 90000000 ms (25 hours) formats as
		// "01:00:00". Milliseconds are dropped, so 90500 gives "00:01:30".
		String time_str = format.format(date);

		return time_str;
	}

	/***
	 * 将00:00:00格式的标准时间字符串转换成毫秒
	 * 
	 * @param string
	 * @return
	 */
	private long transStringTimetoLong(String string) {

		// The formatter is set to GMT as above. This makes "01:02:03" parse to 3723000 without a
		// local offset.
		SimpleDateFormat format = new SimpleDateFormat(DEFAULT_TIME_FORMAT);
		format.setTimeZone(TimeZone.getTimeZone(DEFAULT_TIME_ZONE));
		Date date = null;
		try {
			date = format.parse(string);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// A string that cannot be parsed is logged and gives 0, the same value as a position at
		// the very start.
		long time = 0;

		if (date != null) {
			time = date.getTime();
		}

		return time;
	}

	/**
	 * Posts GetProtocolInfo on ConnectionManager and returns its Sink argument, the
	 * comma-separated protocol info list the device accepts. Any missing piece or a failed post
	 * gives null.
	 */
	private String upnpGetProtocolInfo(String udn) {

		Device dev = findDeviceByUDN(udn);

		String info = null;

		if (dev != null) {

			Service service = dev.getService("urn:schemas-upnp-org:service:ConnectionManager:1");

			if (service == null) {
				return null;
			}

			Action action = service.getAction("GetProtocolInfo");

			if (action == null) {
				return null;
			}

			action.setArgumentValue("InstanceID", DEFAULT_INSTANCEID);
			if (action.postControlAction() == true) {

				ArgumentList outList = action.getOutputArgumentList();

				if (outList != null) {
					Argument out_arg = outList.getArgument("Sink");
					if (out_arg != null) {
						info = out_arg.getValue();
					}
				}
			}

		}

		return info;
	}

	/** private method end **/

	/** public method start **/
	public ArrayList<MediaServerItem> browse(String uuid) {

		DlnaDebug.debugMessage(TAG, "browse === udn = " + uuid);

		ArrayList<MediaServerItem> item_list = new ArrayList<MediaServerItem>();
		MediaServerItem item = null;

		// Lists only the direct children of the server's root container, as one MediaServerItem
		// each. When browse returns null the list comes back empty, not null.
		ContainerNode container = mMediaController.browse(findDeviceByUDN(uuid));

		if (container != null) {
			for (int i = 0; i < container.getChildCount(); i++) {
				ContentNode node = container.getContentNode(i);
				if (node == null) {
					continue;
				}

				String title = node.getProperty("dc:title").getValue();
				String id = node.getID();
				MediaServerItem.FILE_TYPE type = MediaServerItem.FILE_TYPE.UNKNOWN;

				// A node that reports neither kind keeps the UNKNOWN type.
				if (node.isItemNode()) {
					type = MediaServerItem.FILE_TYPE.FILE;
				}
				if (node.isContainerNode()) {
					type = MediaServerItem.FILE_TYPE.DIRECTORY;
				}

				item = new MediaServerItem(uuid, id, title, type);
				item_list.add(item);
			}
		} else {
			DlnaDebug.debugMessage(TAG, "browse === container == null");
		}

		return item_list;
	}

	/***
	 * 清除设备列表，用于停止当前发现流程后，再次调用控制点的发现流程，以刷新设备列表。
	 */
	public void clearDeviceList() {

		mCurrentServerList.clear();
		mCurrentRendererList.clear();
		mMediaController.clearDeviceList();
	}

	@Deprecated
	public void disableLog() {
		DlnaDebug.off();
	}

	@Deprecated
	public void enableLog() {
		DlnaDebug.on();
	}

	/**
	 * 通过Device_Type获取所有的设备
	 *
	 * @param device_type
	 * @return ArrayList<MediaDevice> when get list return a list of device; if get
	 *         a tree,the father device will add to the child device.for example:TC
	 *         Box+TV,then the list contains these two devices.
	 */
	public ArrayList<MediaDevice> getAllDeviceByDeviceType(String device_type, DEVICE_GET_MODE mode) {

		DlnaDebug.debugMessage(TAG, "getAllDeviceByDeviceType === device_type = " + device_type);

		// The caches are replaced rather than cleared because the walk below refills them. A list
		// returned by an earlier call keeps its old contents.
		mCurrentServerList = new ArrayList<MediaDevice>();
		mCurrentRendererList = new ArrayList<MediaDevice>();

		ArrayList<MediaDevice> list = new ArrayList<MediaDevice>();

		DeviceList devList = mMediaController.getDeviceList();

		list = getChildDeviceList(null, devList, device_type);

		// The tree from the walk is returned unless LIST mode was requested for the server or
		// renderer type. In that case the flat cache is returned, which also holds devices
		// embedded in others. A null device_type returns every device as a tree, whatever the
		// mode.
		if (device_type != null) {
			if (mode != null) {
				if (DEVICE_GET_MODE.LIST == mode) {
					if (device_type.equals(DEVICETYPE_MEDIASERVER) == true) {
						list = getAllServerList();
					} else if (device_type.equals(DEVICETYPE_MEDIARENDER) == true) {
						list = getAllRendererList();
					}
				}
			}
		} else {
			DlnaDebug.debugMessage(TAG, "getAllDeviceByDeviceType === device_type == null");
		}

		return list;
	}

	/**
	 * Returns the renderer's RelTime in milliseconds; for example, "00:01:30" gives 90000. When no
	 * value comes back, the result is OPERATION_ACTION_GETPOSITIONINFO_ERROR, -2100, which callers
	 * must treat as an error rather than as a position.
	 */
	public long getCurPlayPosition(String uuid) {

		long time = OPERATION_ACTION_GETPOSITIONINFO_ERROR;

		String str_time = this.getPositionInfoArgValue(uuid, "RelTime");
		DlnaDebug.debugMessage(TAG, "getCurPlayPosition === RelTime = " + str_time);

		if (str_time != null) {
			time = transStringTimetoLong(str_time);
		}

		return time;
	}

	/*
	 * Return: String 返回当前控制点支持的命令，根据UPNPSDK的返回类型。
	 */
	public String getCurrentTransportActions(String udn) {

		// Posts GetCurrentTransportActions and returns the Actions argument as the device sends
		// it. It gives null when the device, service, action or argument is missing or the post
		// fails.
		Device dev = findDeviceByUDN(udn);
		String result = null;

		if (dev != null) {

			Service service = dev.getService("urn:schemas-upnp-org:service:AVTransport:1");

			if (service == null) {
				return null;
			}

			Action action = service.getAction("GetCurrentTransportActions");
			if (action == null) {
				return null;
			}

			action.setArgumentValue("InstanceID", DEFAULT_INSTANCEID);

			if (action.postControlAction() == true) {

				ArgumentList outputList = action.getOutputArgumentList();

				if (outputList != null) {
					Argument arg = outputList.getArgument("Actions");
					if (arg != null) {
						result = arg.getValue();
					}
				}
			}

		}

		return result;
	}

	/**
	 * Unlike findDeviceByUDN, this asks the controller directly instead of walking the device
	 * list.
	 */
	protected Device getDevice(String udn) {
		return mMediaController.getDevice(udn);
	}

	/**
	 * Returns an empty string for an unknown device; otherwise it returns what the description's
	 * deviceDescriptionID element gives.
	 */
	public String getDeviceDescriptionID(String udn) {

		DlnaDebug.debugMessage(TAG, "getDeviceDescriptionID === ");
		String DescriptionID = "";
		Device dev = mMediaController.getDevice(udn);

		if (null != dev) {
			DescriptionID = dev.getDeviceNode().getNodeValue("deviceDescriptionID");
		}
		return DescriptionID;
	}

	/**
	 * General form of getDeviceDescriptionID, where info names the description element to read.
	 */
	public String getDeviceDescriptionInfo(String udn, String info) {

		DlnaDebug.debugMessage(TAG, "getDeviceDescriptionInfo === ");
		String DescriptionInfo = "";
		Device dev = mMediaController.getDevice(udn);

		if (null != dev) {
			DescriptionInfo = dev.getDeviceNode().getNodeValue(info);
		}
		return DescriptionInfo;
	}

	/**
	 * The address is the remote side of the SSDP packet through which the device was found.
	 */
	public String getDeviceIpAddr(String udn) {

		DlnaDebug.debugMessage(TAG, "getDeviceIpAddr === ");
		Device dev = null;

		dev = this.getDevice(udn);
		if (dev == null) {
			return null;
		}

		return dev.getSSDPPacket().getRemoteAddress();
	}

	/**
	 * With rootId naming a folder, this returns every item below it; with a file id, it returns
	 * just that file. Null results from createPlayList pass through unchanged.
	 */
	public ArrayList<MediaServerItem> getItemList(String serverUdn, String rootId) {
		DlnaDebug.debugMessage(TAG, "getItemList === ");
		return createPlayList(serverUdn, rootId);
	}

	/***
	 * 获取当前播放节目的时长
	 * 
	 * @param udn
	 * @return long:millisec;
	 */
	public long getMediaDuration(String udn) {

		// The error code doubles as the default, so a missing TrackDuration gives -2100;
		// "01:02:03" gives 3723000.
		long duration = OPERATION_ACTION_GETPOSITIONINFO_ERROR;

		String duration_str = this.getPositionInfoArgValue(udn, "TrackDuration");
		DlnaDebug.debugMessage(TAG, "getMediaDuration === TrackDuration = " + duration_str);

		if (duration_str != null) {
			duration = transStringTimetoLong(duration_str);
		}

		return duration;
	}

	/***
	 * 获取当前播放媒体的信息 ！ 该方法不一定支持所有的设备，部分设备无反馈返回。
	 * 
	 * @param udn
	 * @return: HashMap<String,String>:Map.Key = Argument.name,example(NrTracks,
	 *          MediumDuration,CurrentURI,CurrentURIMetaData,NextURI)
	 */
	public HashMap<String, String> getMediaInfo(String udn) {

		Service service = null;
		Action action = null;
		HashMap<String, String> map = null;

		// Find AVTransport services.
		service = findServiceByUDN(udn, "urn:schemas-upnp-org:service:AVTransport:1");
		if (service == null) {
			DlnaDebug.debugMessage(TAG, "getMediaInfo === Can not find AVTransport service by device udn:" + udn);
			return null;
		}

		// Find action
		action = service.getAction("GetMediaInfo");

		if (action == null) {
			DlnaDebug.debugMessage(TAG, "getMediaInfo() === Can not find Pause action by device udn:" + udn);
			return null;
		}

		// Post action.
		action.setArgumentValue("InstanceID", DEFAULT_INSTANCEID);

		if (action.postControlAction() == true) {
			Argument outArg = null;

			map = new HashMap<String, String>();

			ArgumentList argList = action.getOutputArgumentList();
			if (argList != null) {
				for (int i = 0; i < argList.size(); i++) {
					outArg = (Argument) argList.get(i);
					if (outArg != null) {
						map.put(outArg.getName(), outArg.getValue());
					}
				}
			}

			// A successful post with no output arguments gives null, the same as a failed post.
			if (map.size() <= 0) {
				map = null;
			}
		}

		return map;
	}

	/***
	 * get LOUT Volume mute information
	 * 
	 * @param udn
	 * @return int mute: 0:false; 1:true; else: error
	 */
	public int getMute(String udn) {

		DlnaDebug.debugMessage(TAG, "getMute === ");

		Service service = null;
		Action action = null;

		// Find RenderingControl service.
		service = findServiceByUDN(udn, "urn:schemas-upnp-org:service:RenderingControl:1");
		if (service == null) {
			DlnaDebug.debugMessage(TAG, "getMute() === Can not find AVTransport service by device udn:" + udn);
			return OPERATION_UPNP_NO_SERVICE;
		}

		// Find action
		action = service.getAction("GetMute");

		if (action == null) {
			DlnaDebug.debugMessage(TAG, "pause() === Can not find getMute action by device udn:" + udn);
			return OPERATION_UPNP_NO_ACTION;
		}

		// Post action.
		action.setArgumentValue("InstanceID", DEFAULT_INSTANCEID);
		// All mute and volume calls use the Master channel.
		action.setArgumentValue("Channel", DEFAULT_VOLUME_CHANNEL);

		int mute = OPERATION_ACTION_GETMUTE_ERROR;

		if (action.postControlAction() == true) {
			Argument arg = null;
			ArgumentList argList = action.getOutputArgumentList();
			if (argList != null) {

				arg = argList.getArgument("CurrentMute");

				if (arg != null) {
					String value = arg.getValue();
					if (value != null) {
						// The comparison ignores case, so "TRUE" gives 1. Any other value, or a
						// missing argument, leaves the GetMute error code, -2070.
						if ((value.toLowerCase().equals("true")) || (value.toLowerCase().equals("1"))) {
							mute = 1;
						} else if ((value.toLowerCase().equals("false")) || (value.toLowerCase().equals("0"))) {
							mute = 0;
						} else {
							mute = OPERATION_ACTION_GETMUTE_ERROR;
						}
					}

				}
			}
		}

		return mute;
	}

	/**
	 * @param uuid
	 *            :设备的uuid
	 * @return
	 * @des想获取当前设备播放的播放状态
	 */
	public int getPlayState(String uuid) {

		DlnaDebug.debugMessage(TAG, "getPlayState === ");

		// States other than the four listed, such as NO_MEDIA_PRESENT, leave the GetTransportInfo
		// error code -2110, the same as a failed request.
		int result = OPERATION_ACTION_GETTRANSPORTINFO_ERROR;
		String state = this.getTransportInfoArgValue(uuid, "CurrentTransportState");

		if (state != null) {
			if (state.equals("PLAYING")) {
				result = OPERATION_STATE_PLAYING;
			} else if (state.equals("STOPPED")) {
				result = OPERATION_STATE_STOPPED;
			} else if (state.equals("TRANSITIONING")) {
				result = OPERATION_STATE_TRANSITIONING;
			} else if (state.equals("PAUSED_PLAYBACK")) {
				result = OPERATION_STATE_PAUSED_PLAYBACK;
			}
		}

		return result;
	}

	/**
	 * @param uuid
	 *            :设备的uuid
	 * @return
	 * @des想获取当前设别的播放状态码
	 */
	public int getPlayStatus(String uuid) {

		DlnaDebug.debugMessage(TAG, "getPlayStatus === ");

		// Only OK and ERROR_OCCURRED are mapped; anything else, or no reply, returns -2110.
		int result = OPERATION_ACTION_GETTRANSPORTINFO_ERROR;
		String status = this.getTransportInfoArgValue(uuid, "CurrentTransportStatus");

		if (status != null) {
			if (status.equals("OK")) {
				result = OPERATION_STATUS_OK;
			} else if (status.equals("ERROR_OCCURRED")) {
				result = OPERATION_STATUS_ERROR;
			}
		}

		return result;

	}

	/**
	 * Each comma-separated Sink entry has colon-separated fields, and the third is kept when it
	 * contains a slash: "http-get:*:video/mp4:*" yields "video/mp4". Entries with fewer than four
	 * fields, or whose third field is "*", are skipped.
	 */
	public String[] getSupportMediaType(String uuid) {

		DlnaDebug.debugMessage(TAG, "getSupportMediaType === ");

		int count = 0;
		String[] type_array = null;
		String info = this.upnpGetProtocolInfo(uuid);

		if (info == null) {
			return null;
		} else {
			String[] info_array = info.split(",");

			if (info_array == null) {
				type_array = null;
			} else {
				// The array is sized to the number of entries and filled from the front, so slots
				// past the last kept type stay null.
				type_array = new String[info_array.length];
				String media_info = null;
				String[] media_info_array = null;

				for (int i = 0; i < info_array.length; i++) {
					media_info = info_array[i];

					media_info_array = media_info.split(":");

					if (media_info_array == null || media_info_array.length < 4) {
						continue;
					}

					String media_type = media_info_array[2];

					if (media_type != null && media_type.contains("/")) {
						type_array[count] = media_type;
						count++;
					}

				}
			}

			return type_array;

		}

	}

	/**
	 * Parses a LastChange event body and returns the val attribute of the TransportState element
	 * under each InstanceID; when there are several, the last one read wins. Any parse error, or a
	 * TransportState without val, is caught and gives null.
	 */
	protected String getTransportState(String xml) {

		if (xml == null) {
			return null;
		}

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		String transportState = null;

		try {
			// the event body comes from the network: refuse DOCTYPE / external entities
			try {
				// Refusing DOCTYPE blocks external entities in the event body, which arrives from
				// the network. If the parser lacks that feature, entity expansion is switched off
				// instead.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				factory.setExpandEntityReferences(false);
			}
			builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));

			if (doc == null) {
				return null;
			}

			NodeList nList = doc.getElementsByTagName("InstanceID");

			if (nList != null) {
				for (int i = 0; i < nList.getLength(); i++) {
					Node node = nList.item(i);

					if (node == null) {
						return null;
					}

					NodeList children = node.getChildNodes();

					for (int j = 0; j < children.getLength(); j++) {
						Node child = children.item(j);

						if (child.getNodeName().equals("TransportState")) {
							transportState = child.getAttributes().getNamedItem("val").getNodeValue();
						}
					}
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			transportState = null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			transportState = null;
		} catch (SAXException e) {
			e.printStackTrace();
			transportState = null;
		} catch (IOException e) {
			e.printStackTrace();
			transportState = null;
		} catch (Exception e) {
			e.printStackTrace();
			transportState = null;
		}

		return transportState;
	}

	/***
	 * 通过uuid获取当前设备的音量
	 * 
	 * @param udn
	 * @return int: current volume; <0 error.
	 */
	public int getVolume(String udn) {

		DlnaDebug.debugMessage(TAG, "getVolume === ");

		Service service = null;
		Action action = null;

		// Find RenderingControl service.
		service = findServiceByUDN(udn, "urn:schemas-upnp-org:service:RenderingControl:1");
		if (service == null) {
			DlnaDebug.debugMessage(TAG, "getVolume() === Can not find AVTransport service by device udn:" + udn);
			return OPERATION_UPNP_NO_SERVICE;
		}

		// Find action
		action = service.getAction("GetVolume");

		if (action == null) {
			DlnaDebug.debugMessage(TAG, "pause() === Can not find getVolume action by device udn:" + udn);
			return OPERATION_UPNP_NO_ACTION;
		}

		// Post action.
		action.setArgumentValue("InstanceID", DEFAULT_INSTANCEID);
		action.setArgumentValue("Channel", DEFAULT_VOLUME_CHANNEL);

		// The returned value is CurrentVolume as sent. Every error code here is negative, so a
		// negative result marks failure.
		int result = OPERATION_ACTION_GETVOLUME_ERROR;

		if (action.postControlAction() == true) {

			ArgumentList argList = action.getOutputArgumentList();
			if (argList != null) {
				Argument arg = argList.getArgument("CurrentVolume");
				if (arg != null) {

					String volume_str = arg.getValue();
					if (volume_str != null) {

						int volume = Integer.parseInt(volume_str);
						result = volume;
					}

				}
			}
		}

		return result;
	}

	/**
	 * Probes the LOCATION URL from the device's SSDP packet with isConnect. A device the
	 * controller no longer knows counts as offline without any request being made.
	 */
	public boolean isDeviceOnline(String udn) {

		DlnaDebug.debugMessage(TAG, "isDeviceOnline === ");

		Device dev = this.getDevice(udn);
		boolean isOnline = false;
		String url = null;
		if (dev == null) {
			isOnline = false;
		} else {
			url = dev.getSSDPPacket().getLocation();
			if (url == null) {
				isOnline = false;
			} else {
				isOnline = isConnect(url);
			}
		}

		return isOnline;
	}

	/***
	 * 通过uuid暂停当前设备播放
	 * 
	 * @param udn
	 * @return
	 */
	public int pause(String udn) {

		DlnaDebug.debugMessage(TAG, "pause === ");

		Service service = null;
		Action action = null;

		// Find AVTransport services.
		service = findServiceByUDN(udn, "urn:schemas-upnp-org:service:AVTransport:1");
		if (service == null) {
			DlnaDebug.debugMessage(TAG, "pause() === Can not find AVTransport service by device udn:" + udn);
			return OPERATION_UPNP_NO_SERVICE;
		}

		// Find action
		action = service.getAction("Pause");

		if (action == null) {
			DlnaDebug.debugMessage(TAG, "pause() === Can not find Pause action by device udn:" + udn);
			return OPERATION_UPNP_NO_ACTION;
		}

		// Post pause action.
		action.setArgumentValue("InstanceID", DEFAULT_INSTANCEID);

		int result = OPERATION_ACTION_PAUSE_ERROR;

		if (action.postControlAction() == true) {
			result = OPERATION_OK;
		}

		return result;

	}

	/***
	 * renderer_udn设备播放用户上次点播的资源
	 * 
	 * @param renderer_udn
	 * @return 0 ok; <0 error.
	 */
	public int play(String renderer_udn) {

		DlnaDebug.debugMessage(TAG, "play === " + "renderer_udn = " + renderer_udn);

		int result = OPERATION_INPUT_ARG_ERROR;

		if (renderer_udn == null) {
			result = OPERATION_INPUT_ARG_ERROR;
		} else {
			// No AVTransport URI is set here, so the renderer plays whatever URI it last received.
			Device render_device = findDeviceByUDN(renderer_udn);
			if (mMediaController.play(render_device) == true) {
				result = OPERATION_OK;
			} else {
				result = OPERATION_ACTION_PLAY_ERROR;
			}
		}

		return result;
	}

	/**
	 * Runs createPlayList with media_id as rootId, so a folder id selects the first item found
	 * below it and a file id selects that file. Only the first entry is used. playItem then looks
	 * the item up again by id, and its lookup reaches only items at the root or one container
	 * below it.
	 */
	public int play(String server_udn, String renderer_udn, String media_id) {

		DlnaDebug.debugMessage(TAG, "play === " + "server_udn = " + server_udn + " | renderer_udn = " + renderer_udn
				+ " | item_id = " + media_id);

		int result = OPERATION_INPUT_ARG_ERROR;

		if (server_udn == null || renderer_udn == null || media_id == null) {
			result = OPERATION_INPUT_ARG_ERROR;
		} else {
			ArrayList<MediaServerItem> playList = createPlayList(server_udn, media_id);
			if (playList == null || playList.size() <= 0) {
				DlnaDebug.debugMessage(TAG, "play() === Get media from media server failed");
				result = OPERATION_MEDIA_ITEM_ERROR;
			} else {
				if (findServiceByUDN(renderer_udn, "urn:schemas-upnp-org:service:AVTransport:1") == null) {
					DlnaDebug.debugMessage(TAG, "play() === can not find AVTransport service form UDN:" + renderer_udn);
					result = OPERATION_UPNP_NO_SERVICE;
				} else {
					String itemId = null;
					MediaServerItem item = playList.get(0);
					if (item != null) {
						itemId = item.getId();
					}

					if (itemId != null) {
						result = playItem(server_udn, renderer_udn, itemId);
					}
					else {
						DlnaDebug.debugMessage(TAG, "play() === get item id failed");
						result = OPERATION_INPUT_ARG_ERROR;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Builds a one-item DIDL-Lite from the URL and the UPnP class, sends it with
	 * SetAVTransportURI, then posts Play. No media server is involved.
	 */
	public int play(String renderer_udn, URL mediaURL, String mediaType) {
		DlnaDebug.debugMessage(TAG, "play(url) === ");

		int result = OPERATION_INPUT_ARG_ERROR;
		Service service_render = null;
		Device device = null;

		if (renderer_udn == null) {
			result = OPERATION_INPUT_ARG_ERROR;
		} else if (mediaURL == null) {
			DlnaDebug.debugMessage(TAG, "play(url) == arg url == null");
			result = OPERATION_INPUT_ARG_ERROR;
		} else {

			String url = mediaURL.toString();
			if (url == null || mediaType == null) {
				DlnaDebug.debugMessage(TAG, "play(url) == arg media_type == null");
				result = OPERATION_INPUT_ARG_ERROR;
			} else {

				device = findDeviceByUDN(renderer_udn);
				if (device == null) {
					DlnaDebug.debugMessage(TAG, "can not find renderer device by udn:" + renderer_udn);
					result = OPERATION_UPNP_NO_DEVICE;
				} else {
					service_render = device.getService("urn:schemas-upnp-org:service:AVTransport:1");
					if (service_render == null) {
						DlnaDebug.debugMessage(TAG, "can not find AVTransport service from device:" + device.getUDN());
						result = OPERATION_UPNP_NO_SERVICE;
					} else {
						Action action = service_render.getAction("SetAVTransportURI");
						// Then set the item node to the SetAVTransportURI action.
						if (action == null) {
							DlnaDebug.debugMessage(TAG, "can not find SetAVTransportURI action from service");
							result = OPERATION_UPNP_NO_ACTION;
						} else {

							ItemNode item = new ItemNode();
							item.setUPnPClass(mediaType);
							String mediaFormat = "";

							// Protocol info is chosen by the first class prefix the type contains,
							// tested in the order audio, video, image. Any other class gets an
							// empty protocol info.
							if (mediaType.contains(AUDIO_TYPE)) {
								mediaFormat = "http-get:*:audio/mp3:DLNA.ORG_OP=01";
							} else if (mediaType.contains(VIDEO_TYPE)) {
								mediaFormat = "http-get:*:video/mp4:DLNA.ORG_OP=01";
							} else if (mediaType.contains(IMAGE_TYPE)) {
								mediaFormat = "http-get:*:image/jpeg:*";
							}

							item.setResource(mediaURL.toString(), mediaFormat);

							// The node count is read once, so the loop runs over the nodes present
							// at entry.
							int nresourceNode = item.getNNodes();
							for (int i = 0; i < nresourceNode; i++) {
								ResourceNode impl = new ResourceNode();
								impl.set(item.getNode(i));
								item.addResourceNode(impl);
							}

							action.setArgumentValue("InstanceID", DEFAULT_INSTANCEID);

							action.setArgumentValue("CurrentURI", url);

							// Construct the DIDL xml.
							DIDLLite didl = new DIDLLite();

							System.out.println("--------------------- DIDL ---------------------");
							System.out.println(didl.toString());
							System.out.println("--------------------- DIDL ---------------------");

							// CurrentURIMetaData is serialised after setContentNode, so it carries
							// the item.
							didl.setContentNode(item);
							action.setArgumentValue("CurrentURIMetaData", didl.toString());

							// Post action.
							if (action.postControlAction() == true) {
								if (mMediaController.play(device) == true) {
									result = OPERATION_OK;
								} else {
									DlnaDebug.debugMessage(TAG, "play(url) == Post play action failed!");
									result = OPERATION_PLAY_ERROR;
								}
							} else {
								DlnaDebug.debugMessage(TAG, "play(url) == Post SetAVTransportURI action failed!\n");
								result = OPERATION_ACTION_SETAVTRANSPORT_ERROR;
							}
						}

					}
				}
			}
		}

		return result;

	}

	/***
	 * 通过uuid添加播放列表并播放(默认播放第一个resource)
	 * 
	 * @param renderer_udn
	 * @param renderPlayList
	 * @return 0 ok <0 error;
	 */
	public int play(String renderer_udn, ArrayList<DidlItemInfo> renderPlayList) {

		DlnaDebug.debugMessage(TAG, "play(itemInfo) === ");
		int result = OPERATION_INPUT_ARG_ERROR;
		Service service_render = null;
		Device device = null;
		Action action = null;

		if (renderer_udn == null) {
			result = OPERATION_INPUT_ARG_ERROR;
		} else if (renderPlayList == null) {
			DlnaDebug.debugMessage(TAG, "play(url) == arg url == null");
			result = OPERATION_INPUT_ARG_ERROR;
		} else {
			device = findDeviceByUDN(renderer_udn);
			if (device == null) {
				DlnaDebug.debugMessage(TAG, "can not find renderer device by udn:" + renderer_udn);
				result = OPERATION_UPNP_NO_DEVICE;
			} else {
				service_render = device.getService("urn:schemas-upnp-org:service:AVTransport:1");
				if (service_render == null) {
					DlnaDebug.debugMessage(TAG, "can not find AVTransport service from device:" + device.getUDN());
					result = OPERATION_UPNP_NO_SERVICE;
				} else {
					// Then set the item node to the SetAVTransportURI action.
					action = service_render.getAction("SetAVTransportURI");
					if (null == action) {
						DlnaDebug.debugMessage(TAG, "can not find SetAVTransportURI action from service");
						result = OPERATION_UPNP_NO_ACTION;
					} else {

						DIDLLite didl = new DIDLLite();
						ItemNode item;
						String currentUri = null;
						// All non-null entries go into one DIDL document, but CurrentURI is the
						// res value of the first non-null entry. An empty list sends a null
						// CurrentURI and an empty DIDL.
						for (int i = 0; i < renderPlayList.size(); i++) {
							DidlItemInfo itemInfo = renderPlayList.get(i);
							if (null != itemInfo) {
								currentUri = null == currentUri ? itemInfo.getRes() : currentUri;
								item = new ItemNode();
								item.setUPnPClass(itemInfo.getUpnpClass());
								item.setResource(itemInfo.getRes(), itemInfo.getResProtocolInfo());
								
								didl.addContentNode(item);
							}
						}
						action.setArgumentValue("InstanceID", DEFAULT_INSTANCEID);

						action.setArgumentValue("CurrentURI", currentUri);

						// Construct the DIDL xml.
						action.setArgumentValue("CurrentURIMetaData", didl.toString());

						System.out.println("--------------------- DIDL ---------------------");
						System.out.println(didl.toString());
						System.out.println("--------------------- DIDL ---------------------");
						// Post action.
						if (action.postControlAction() == true) {
							if (mMediaController.play(device) == true) {
								result = OPERATION_OK;
							} else {
								result = OPERATION_PLAY_ERROR;
								DlnaDebug.debugMessage(TAG, "play(url) == Post play action failed!");
							}
						} else {
							result = OPERATION_ACTION_SETAVTRANSPORT_ERROR;
							DlnaDebug.debugMessage(TAG, "play(url) == Post SetAVTransportURI action failed!");
						}

					}

				}
			}

		}

		return result;

	}

	/***
	 * 通过uuid添加播放列表并播放(默认播放第一个resource)
	 * 
	 * @param server_udn
	 * @param renderer_udn
	 * @param renderPlayList
	 * @return 0 ok <0 error;
	 */
	@Deprecated
	public int playLocalList(String server_udn, String renderer_udn, ArrayList<MediaServerItem> renderPlayList) {
		DlnaDebug.debugMessage(TAG, "playLocalList === " + "server_udn = " + server_udn + " | renderer_udn = "
				+ renderer_udn);
		int result = OPERATION_INPUT_ARG_ERROR;

		if (server_udn == null || renderer_udn == null) {
			result = OPERATION_INPUT_ARG_ERROR;
		} else if (renderPlayList == null || renderPlayList.size() <= 0) {
			result = OPERATION_MEDIA_ITEM_ERROR;
		} else {

			// Only the first list entry is played. Its item node is used directly when present;
			// otherwise the item is looked up by id on the server.
			MediaServerItem item = renderPlayList.get(0);
			String media_id = null;

			if (item != null) {
				media_id = item.getId();
			}

			if (media_id == null) {
				result = OPERATION_INPUT_ARG_ERROR;
			} else {
				if (item.getItemNode() == null) {
					result = playItem(server_udn, renderer_udn, media_id);
				} else {
					result = playItem(server_udn, renderer_udn, item.getItemNode());
				}
			}
		}

		return result;
	}

	/***
	 * 通过uuid播放指定的本地资源
	 * 
	 * @param server_udn
	 * @param renderer_udn
	 * @param media
	 * @return 0 ok <0 error.
	 */
	public int playLocalMedia(String server_udn, String renderer_udn, MediaServerItem media) {
		DlnaDebug.debugMessage(TAG, "playLocalMedia === " + "server_udn = " + server_udn + " | renderer_udn = "
				+ renderer_udn);
		int result = OPERATION_INPUT_ARG_ERROR;

		if (server_udn == null || renderer_udn == null || media == null) {
			result = OPERATION_INPUT_ARG_ERROR;
		} else {

			String media_id = media.getId();

			if (media_id == null) {
				result = OPERATION_INPUT_ARG_ERROR;
			} else {
				// A stored item node skips the server lookup and goes to the node overload of
				// playItem.
				if (media.getItemNode() == null) {
					result = playItem(server_udn, renderer_udn, media_id);
				} else {
					result = playItem(server_udn, renderer_udn, media.getItemNode());
				}
			}
		}

		return result;
	}

	/**
	 * 通过uuid播放指定的本地资源
	 *
	 * @param server_udn
	 * @param renderer_udn
	 * @param media
	 * @return 0 ok <0 error.
	 */
	public int playWithExtraInfo(String server_udn, String renderer_udn, MediaServerItem media,
			HashMap<String, String> extraInfoMap) {
		DlnaDebug.debugMessage(TAG, "playWithExtraInfo === " + "server_udn = " + server_udn + " | renderer_udn = "
				+ renderer_udn);
		int result = OPERATION_INPUT_ARG_ERROR;

		if (server_udn == null || renderer_udn == null || media == null) {
			result = OPERATION_INPUT_ARG_ERROR;
		} else {

			String media_id = media.getId();

			if (media_id == null) {
				result = OPERATION_INPUT_ARG_ERROR;
			} else {
				if (media.getItemNode() == null) {
					result = playItem(server_udn, renderer_udn, media_id);
				} else {

					// Extra entries are written as properties on the item node before it is
					// serialised into the DIDL, so they reach the renderer in CurrentURIMetaData.
					// Entries with a null key or value are skipped, and without an item node the
					// map is ignored.
					if (extraInfoMap != null) {
						for (Map.Entry<String, String> entry : extraInfoMap.entrySet()) {
							String key = entry.getKey();
							String value = entry.getValue();
							if (key != null && value != null) {
								ItemNode itemNode = media.getItemNode();
								if (itemNode != null) {
									itemNode.setProperty(key, value);
								}
							}
						}
					}

					result = playItem(server_udn, renderer_udn, media.getItemNode());
				}
			}
		}

		return result;
	}

	/***
	 * 通过uuid添加播放列表并播放(默认播放第一个resource)
	 *
	 * @param server_udn
	 * @param renderer_udn
	 * @param renderPlayList
	 * @return 0 ok <0 error;
	 */
	@Deprecated
	public int playWithExtraInfo(String server_udn, String renderer_udn, ArrayList<MediaServerItem> renderPlayList,
			HashMap<String, String> extraInfoMap) {
		DlnaDebug.debugMessage(TAG, "playWithExtraInfo === " + "server_udn = " + server_udn + " | renderer_udn = "
				+ renderer_udn);
		int result = OPERATION_INPUT_ARG_ERROR;

		if (server_udn == null || renderer_udn == null) {
			result = OPERATION_INPUT_ARG_ERROR;
		} else if (renderPlayList == null || renderPlayList.size() <= 0) {
			DlnaDebug.debugMessage(TAG, "playWithExtraInfo === renderPlayList is empty");
			result = OPERATION_MEDIA_ITEM_ERROR;
		} else {

			MediaServerItem item = renderPlayList.get(0);
			String media_id = null;

			if (item != null) {
				media_id = item.getId();
			}

			if (media_id == null) {
				result = OPERATION_INPUT_ARG_ERROR;
			} else {
				if (item.getItemNode() == null) {
					result = playItem(server_udn, renderer_udn, media_id);
				} else {

					// Same property handling as the single-item overload, applied only to the
					// first list entry.
					if (extraInfoMap != null) {
						for (Map.Entry<String, String> entry : extraInfoMap.entrySet()) {
							String key = entry.getKey();
							String value = entry.getValue();
							if (key != null && value != null) {
								ItemNode itemNode = item.getItemNode();
								if (itemNode != null) {
									itemNode.setProperty(key, value);
								}
							}
						}
					}

					result = playItem(server_udn, renderer_udn, item.getItemNode());

				}
			}
		}

		return result;
	}

	/**
	 * Prints the device tree depth-first, indenting each level two spaces more than its parent; a
	 * null blank counts as no indent.
	 */
	public void printDeviceList(ArrayList<MediaDevice> device_list, String blank) {
		if (device_list != null) {
			String origin_blank = "";
			if (blank == null) {
				origin_blank = "";
			} else {
				origin_blank = blank;
			}
			for (int i = 0; i < device_list.size(); i++) {
				MediaDevice device = device_list.get(i);
				if (device != null) {
					System.out.println(origin_blank + "|--");
					System.out.println(origin_blank + "  | name = " + device.getName());
					System.out.println(origin_blank + "  | type = " + device.getType());
					System.out.println(origin_blank + "  | udn  = " + device.getUdn());
					printDeviceList(device.getChildList(), origin_blank + "  ");
				}
			}
		}
	}

	public void printItemList(ArrayList<MediaServerItem> list) {
		if (list != null) {
			MediaServerItem item = null;
			for (int i = 0; i < list.size(); i++) {
				item = list.get(i);
				System.out.println(item);
			}
		} else
			System.out.println(TAG + "printItemList input list empty");
	}

	/**
	 * Starts a new search right after the removal, so a device still on the network can be found
	 * again.
	 */
	public void removeDevice(String udn) {
		mMediaController.removeDevice(udn);
		mMediaController.search();
	}

	public void search() {

		DlnaDebug.debugMessage(TAG, "search === ");
		mMediaController.search();
	};

	/***
	 * 通过uuid跳转到指定的播放位置
	 * 
	 * @param udn
	 * @param offset_time
	 *            millisecs 与00:00:00相差的时长
	 * @return 0 ok; <0 error.
	 */
	public int seek(String udn, long offset_time) {

		DlnaDebug.debugMessage(TAG, "seek === ");

		Service service = null;
		Action action = null;

		// The offset is converted before any lookup and becomes the Target with Unit REL_TIME; for
		// example, 90500 ms seeks to "00:01:30".
		String time = transLongtoStringTime(offset_time);

		// Find AVTransport services.
		service = findServiceByUDN(udn, "urn:schemas-upnp-org:service:AVTransport:1");
		if (service == null) {
			DlnaDebug.debugMessage(TAG, "seek() === Can not find AVTransport service by device udn:" + udn);
			return OPERATION_UPNP_NO_SERVICE;
		}

		// Find action
		action = service.getAction("Seek");

		if (action == null) {
			DlnaDebug.debugMessage(TAG, "pause() === Can not find seek action by device udn:" + udn);
			return OPERATION_UPNP_NO_ACTION;
		}

		// Post seek action.
		action.setArgumentValue("InstanceID", DEFAULT_INSTANCEID);
		action.setArgumentValue("Unit", "REL_TIME");
		action.setArgumentValue("Target", time);

		int result = OPERATION_ACTION_SEEK_ERROR;

		if (action.postControlAction() == true) {

			result = OPERATION_OK;

		}

		return result;
	}

	/***
	 * 通过uuid对当前设别做静音处理
	 * 
	 * @param udn
	 * @param is_mute
	 *            : Just for *Renderer*
	 * @return 0 ok; < failed.
	 */
	public int setMute(String udn, boolean is_mute) {

		DlnaDebug.debugMessage(TAG, "setMute === ");

		Service service = null;
		Action action = null;

		// Find RenderingControl service.
		service = findServiceByUDN(udn, "urn:schemas-upnp-org:service:RenderingControl:1");
		if (service == null) {
			DlnaDebug.debugMessage(TAG, "setMute() === Can not find AVTransport service by device udn:" + udn);
			return OPERATION_UPNP_NO_SERVICE;
		}

		// Find action
		action = service.getAction("SetMute");

		if (action == null) {
			DlnaDebug.debugMessage(TAG, "pause() === Can not find setMute action by device udn:" + udn);
			return OPERATION_UPNP_NO_ACTION;
		}

		// Post action.
		action.setArgumentValue("InstanceID", DEFAULT_INSTANCEID);
		action.setArgumentValue("Channel", DEFAULT_VOLUME_CHANNEL);
		// The mute state is sent as "1" or "0", values that getMute also accepts.
		action.setArgumentValue("DesiredMute", is_mute ? "1" : "0");

		int result = OPERATION_ACTION_SETMUTE_ERROR;

		if (action.postControlAction() == true) {
			result = OPERATION_OK;
		}

		return result;

	}

	/***
	 * 通过uuid设置设备音量
	 * 
	 * @param udn
	 * @param volume
	 * @return 0 ok; <0 fail.
	 */
	public int setVolume(String udn, int volume) {

		DlnaDebug.debugMessage(TAG, "setVolume === ");
		int result = OPERATION_INPUT_ARG_ERROR;

		Service service = null;
		Action action = null;

		// Find RenderingControl service.
		service = findServiceByUDN(udn, "urn:schemas-upnp-org:service:RenderingControl:1");
		if (service == null) {
			DlnaDebug.debugMessage(TAG, "setVolume() === Can not find AVTransport service by device udn:" + udn);
			return OPERATION_UPNP_NO_SERVICE;
		}

		// Find action
		action = service.getAction("SetVolume");

		if (action == null) {
			DlnaDebug.debugMessage(TAG, "pause() === Can not find setVolume action by device udn:" + udn);
			return OPERATION_UPNP_NO_ACTION;
		}

		// Negative volumes become 0, so -5 sends "0"; every other value is sent unchanged.
		int temp_volume = volume > 0 ? volume : 0;

		// Post action.
		action.setArgumentValue("InstanceID", DEFAULT_INSTANCEID);
		action.setArgumentValue("Channel", DEFAULT_VOLUME_CHANNEL);
		action.setArgumentValue("DesiredVolume", Integer.toString(temp_volume));

		result = OPERATION_ACTION_SETVOLUME_ERROR;

		if (action.postControlAction() == true) {
			result = OPERATION_OK;
		}

		return result;
	}

	/**
	 * Start Media Controller.
	 */
	public synchronized boolean startController() {

		DlnaDebug.debugMessage(TAG, "startController === ");
		return mMediaController.start();
	}

	/**
	 * @param udn
	 *            :设备的uuid
	 * @return
	 * @des想停止当前设备的播放
	 */
	public int stop(String udn) {

		int result = OPERATION_INPUT_ARG_ERROR;
		// Uses the library's stop action on the renderer. An unknown device gives
		// OPERATION_UPNP_NO_DEVICE without posting anything.
		Device render_device = findDeviceByUDN(udn);

		DlnaDebug.debugMessage(TAG, "stop === ");
		if (render_device != null) {
			if (mMediaController.stop(render_device) == true) {
				result = OPERATION_OK;
			} else {
				result = OPERATION_ACTION_STOP_ERROR;
				DlnaDebug.debugMessage(TAG, "Post stop action failed!");
			}
		} else {
			DlnaDebug.debugMessage(TAG, "stop === Can not find device by udn:" + udn);
			result = OPERATION_UPNP_NO_DEVICE;
		}
		return result;
	}

	/**
	 * Stop Media Controller.
	 */
	public synchronized boolean stopController() {

		DlnaDebug.debugMessage(TAG, "stopController === ");
		return mMediaController.stop();
	}

	/**
	 * 打开renderer设备播放状态的订阅
	 * 
	 * @param udn
	 */
	public boolean subscribeRenderer(String udn) {
		DlnaDebug.debugMessage(TAG, "subscribeRenderer === ");
		// Subscribes to AVTransport events. Notifications arrive at the event listener registered
		// in the constructor, which turns LastChange into TransportState reports.
		Service service = findServiceByUDN(udn, "urn:schemas-upnp-org:service:AVTransport:1");
		if (service == null) {
			return false;
		}
		return mMediaController.subscribe(service);
	}

	/**
	 * 关闭renderer设备播放状态的订阅
	 * 
	 * @param udn
	 */
	public void unSubscribeRenderer(String udn) {
		DlnaDebug.debugMessage(TAG, "unSubscribeRenderer === ");
		// Unsubscribing is done by device, not by the AVTransport service that subscribeRenderer
		// used.
		Device device = findDeviceByUDN(udn);
		if (device != null) {
			mMediaController.unsubscribe(device);
		}
	}

	/** public method end **/

}
