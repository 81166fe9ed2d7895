// Stand-in for the TV's DLNA renderer: a UPnP MediaRenderer:1 device (AVTransport, RenderingControl,
// ConnectionManager) on the CyberLink upnp-stack, keeping the state the actions set and sending
// LastChange events to subscribers. Bind CyberLink first: HostInterface.setInterface("127.0.0.1").
package standin.tv;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cybergarage.http.HTTPRequest;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.UPnPStatus;
import org.cybergarage.upnp.control.ActionListener;

public class Renderer implements ActionListener {

	public static final String TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
	public static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
	public static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";
	public static final String CM = "urn:schemas-upnp-org:service:ConnectionManager:1";

	/** What the screen can show, as ConnectionManager's Sink. */
	public static final String SINK = "http-get:*:video/mp4:*,http-get:*:video/mpeg:*,http-get:*:audio/mpeg:*,"
			+ "http-get:*:audio/mp3:*,http-get:*:image/jpeg:*,http-get:*:image/png:*";

	// Actions as "Name arg ...": an argument is [>]Name[:StateVariable], '>' marks an output,
	// the state variable defaults to A_ARG_TYPE_<Name>.
	private static final String AVT_ACTIONS = "SetAVTransportURI InstanceID CurrentURI:AVTransportURI CurrentURIMetaData:AVTransportURIMetaData;"
			+ "Play InstanceID Speed:TransportPlaySpeed;Stop InstanceID;Pause InstanceID;"
			+ "Seek InstanceID Unit:A_ARG_TYPE_SeekMode Target:A_ARG_TYPE_SeekTarget;"
			+ "GetPositionInfo InstanceID >Track:CurrentTrack >TrackDuration:CurrentTrackDuration >TrackMetaData:CurrentTrackMetaData"
			+ " >TrackURI:CurrentTrackURI >RelTime:RelativeTimePosition >AbsTime:AbsoluteTimePosition"
			+ " >RelCount:RelativeCounterPosition >AbsCount:AbsoluteCounterPosition;"
			+ "GetTransportInfo InstanceID >CurrentTransportState:TransportState >CurrentTransportStatus:TransportStatus"
			+ " >CurrentSpeed:TransportPlaySpeed;"
			+ "GetMediaInfo InstanceID >NrTracks:NumberOfTracks >MediaDuration:CurrentMediaDuration >CurrentURI:AVTransportURI"
			+ " >CurrentURIMetaData:AVTransportURIMetaData >NextURI:NextAVTransportURI >NextURIMetaData:NextAVTransportURIMetaData"
			+ " >PlayMedium:PlaybackStorageMedium >RecordMedium:RecordStorageMedium >WriteStatus:RecordMediumWriteStatus;"
			+ "GetCurrentTransportActions InstanceID >Actions:CurrentTransportActions";
	private static final String RC_ACTIONS = "SetVolume InstanceID Channel DesiredVolume:Volume;"
			+ "GetVolume InstanceID Channel >CurrentVolume:Volume;SetMute InstanceID Channel DesiredMute:Mute;"
			+ "GetMute InstanceID Channel >CurrentMute:Mute";
	private static final String CM_ACTIONS = "GetProtocolInfo >Source:SourceProtocolInfo >Sink:SinkProtocolInfo";
	private static final String TYPES = " A_ARG_TYPE_InstanceID=ui4 Volume=ui2 Mute=boolean CurrentTrack=ui4 NumberOfTracks=ui4"
			+ " RelativeCounterPosition=i4 AbsoluteCounterPosition=i4 ";

	public final String friendlyName;
	public final String udn = "uuid:" + UUID.randomUUID();
	public volatile Device device;

	// the state the actions keep
	public volatile String uri = "", metaData = "", transportState = "NO_MEDIA_PRESENT", speed = "1";
	public volatile int volume = 20;
	public volatile boolean mute;
	private long positionMs, playingSince;

	public Renderer(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public synchronized void start() {
		if (device != null)
			return;
		try {
			device = new Device() {
				@Override
				public void httpRequestRecieved(HTTPRequest req) {
					if (device == this)
						super.httpRequestRecieved(req);
					else // stopped, yet CyberLink still reads the connections clients keep alive
						req.getSocket().close();
				}
			};
			device.loadDescription("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
					+ "<specVersion><major>1</major><minor>0</minor></specVersion><device><deviceType>" + TYPE
					+ "</deviceType><friendlyName/><manufacturer>TV stand-in</manufacturer><modelName>TV</modelName>"
					+ "<modelNumber>1.0</modelNumber><serialNumber>0001</serialNumber><UDN>" + udn + "</UDN><serviceList>"
					+ service(AVT, "AVTransport") + service(RC, "RenderingControl") + service(CM, "ConnectionManager")
					+ "</serviceList></device></root>");
			device.setFriendlyName(friendlyName);
			device.getService(AVT).loadSCPD(scpd(AVT_ACTIONS));
			device.getService(RC).loadSCPD(scpd(RC_ACTIONS));
			device.getService(CM).loadSCPD(scpd(CM_ACTIONS));
			// a port of its own: CyberLink's default (4004 up) is taken in turn by every device of
			// the process, and another stopped device may still answer there (see above)
			try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
				device.setHTTPPort(free.getLocalPort());
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		device.setActionListener(this);
		device.getStateVariable("SinkProtocolInfo").setValue(SINK);
		if (!device.start())
			throw new IllegalStateException("renderer did not start");
	}

	public synchronized void stop() {
		if (device != null)
			device.stop();
		device = null;
	}

	public synchronized String getRelTime() {
		return time(position());
	}

	public boolean actionControlReceived(Action action) {
		synchronized (this) {
			String name = action.getName();
			if (!"GetProtocolInfo".equals(name) && !"0".equals(action.getArgumentValue("InstanceID")))
				return fail(action, 718, "Invalid InstanceID");
			switch (name) {
			case "SetAVTransportURI":
				String u = action.getArgumentValue("CurrentURI");
				if (u == null || u.length() == 0)
					return fail(action, UPnPStatus.INVALID_ARGS, "No CurrentURI");
				uri = u;
				metaData = value(action.getArgumentValue("CurrentURIMetaData"));
				positionMs = 0;
				playingSince = System.currentTimeMillis();
				if (!"PLAYING".equals(transportState))
					setTransportState("STOPPED");
				return true;
			case "Play":
				if (uri.length() == 0)
					return fail(action, 701, "Transition not available");
				speed = value(action.getArgumentValue("Speed")).length() > 0 ? action.getArgumentValue("Speed") : "1";
				if (!"PLAYING".equals(transportState)) {
					playingSince = System.currentTimeMillis();
					setTransportState("PLAYING");
				}
				return true;
			case "Pause":
				if (!"PLAYING".equals(transportState))
					return fail(action, 701, "Transition not available");
				positionMs = position();
				setTransportState("PAUSED_PLAYBACK");
				return true;
			case "Stop":
				if (uri.length() == 0)
					return fail(action, 701, "Transition not available");
				positionMs = 0;
				setTransportState("STOPPED");
				return true;
			case "Seek":
				String unit = action.getArgumentValue("Unit");
				if (!"REL_TIME".equals(unit) && !"ABS_TIME".equals(unit))
					return fail(action, 710, "Seek mode not supported");
				long target = millis(action.getArgumentValue("Target"));
				if (target < 0 || uri.length() == 0)
					return fail(action, 711, "Illegal seek target");
				positionMs = target;
				playingSince = System.currentTimeMillis();
				return true;
			case "GetPositionInfo":
				String pos = time(position());
				return set(action, "Track", uri.length() > 0 ? "1" : "0", "TrackDuration", duration(), "TrackMetaData",
						metaData, "TrackURI", uri, "RelTime", pos, "AbsTime", pos, "RelCount", "2147483647", "AbsCount",
						"2147483647");
			case "GetTransportInfo":
				return set(action, "CurrentTransportState", transportState, "CurrentTransportStatus", "OK",
						"CurrentSpeed", speed);
			case "GetMediaInfo":
				return set(action, "NrTracks", uri.length() > 0 ? "1" : "0", "MediaDuration", duration(), "CurrentURI",
						uri, "CurrentURIMetaData", metaData, "NextURI", "", "NextURIMetaData", "", "PlayMedium",
						"NETWORK", "RecordMedium", "NOT_IMPLEMENTED", "WriteStatus", "NOT_IMPLEMENTED");
			case "GetCurrentTransportActions":
				String actions = "PLAYING".equals(transportState) ? "Stop,Pause,Seek"
						: "PAUSED_PLAYBACK".equals(transportState) ? "Play,Stop,Seek"
								: "STOPPED".equals(transportState) ? "Play,Seek" : "";
				return set(action, "Actions", actions);
			case "SetVolume":
				int v;
				try {
					v = Integer.parseInt(action.getArgumentValue("DesiredVolume"));
				} catch (NumberFormatException e) {
					v = -1;
				}
				if (v < 0 || v > 100)
					return fail(action, UPnPStatus.INVALID_ARGS, "Volume out of range");
				volume = v;
				lastChange(RC, "RCS", "Volume", v + "\" channel=\"Master");
				return true;
			case "GetVolume":
				return set(action, "CurrentVolume", Integer.toString(volume));
			case "SetMute":
				String m = value(action.getArgumentValue("DesiredMute")).toLowerCase();
				if (!m.matches("0|1|true|false"))
					return fail(action, UPnPStatus.INVALID_ARGS, "Bad DesiredMute");
				mute = m.equals("1") || m.equals("true");
				lastChange(RC, "RCS", "Mute", (mute ? "1" : "0") + "\" channel=\"Master");
				return true;
			case "GetMute":
				return set(action, "CurrentMute", mute ? "1" : "0");
			case "GetProtocolInfo":
				return set(action, "Source", "", "Sink", SINK);
			}
			return fail(action, UPnPStatus.INVALID_ACTION, "Invalid Action");
		}
	}

	private void setTransportState(String state) {
		transportState = state;
		lastChange(AVT, "AVT", "TransportState", state);
	}

	/** Sets the service's LastChange, which CyberLink sends to its subscribers. */
	private void lastChange(String serviceType, String ns, String name, String val) {
		Service service = device.getService(serviceType);
		service.getStateVariable("LastChange").setValue("<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/" + ns
				+ "/\"><InstanceID val=\"0\"><" + name + " val=\"" + val + "\"/></InstanceID></Event>");
	}

	private long position() {
		return positionMs + ("PLAYING".equals(transportState) ? System.currentTimeMillis() - playingSince : 0);
	}

	/** The duration attribute of the metadata's res, which a TV learns from the stream. */
	private String duration() {
		Matcher m = Pattern.compile("duration=\"([0-9:.]+)\"").matcher(metaData);
		return m.find() ? m.group(1) : "00:00:00";
	}

	private static long millis(String hms) {
		Matcher m = Pattern.compile("(\\d+):(\\d{1,2}):(\\d{1,2})(\\.\\d+)?").matcher(value(hms));
		if (!m.matches())
			return -1;
		return ((Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 60 + Long.parseLong(m.group(3))) * 1000;
	}

	private static String time(long ms) {
		long s = ms / 1000;
		return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	private static String value(String s) {
		return s == null ? "" : s;
	}

	private static boolean set(Action action, String... pairs) {
		for (int i = 0; i < pairs.length; i += 2)
			action.setArgumentValue(pairs[i], pairs[i + 1]);
		return true;
	}

	private static boolean fail(Action action, int code, String description) {
		action.setStatus(code, description);
		return false;
	}

	private static String service(String type, String name) {
		return "<service><serviceType>" + type + "</serviceType><serviceId>urn:upnp-org:serviceId:" + name
				+ "</serviceId><SCPDURL>/" + name + "/scpd.xml</SCPDURL><controlURL>/" + name
				+ "/control</controlURL><eventSubURL>/" + name + "/event</eventSubURL></service>";
	}

	private static String scpd(String actions) {
		StringBuilder list = new StringBuilder(), vars = new StringBuilder();
		java.util.Set<String> seen = new java.util.LinkedHashSet<String>();
		seen.add("LastChange");
		for (String a : actions.split(";")) {
			String[] parts = a.split(" ");
			list.append("<action><name>").append(parts[0]).append("</name><argumentList>");
			for (int i = 1; i < parts.length; i++) {
				boolean out = parts[i].startsWith(">");
				String[] arg = parts[i].substring(out ? 1 : 0).split(":");
				String var = arg.length > 1 ? arg[1] : "A_ARG_TYPE_" + arg[0];
				seen.add(var);
				list.append("<argument><name>").append(arg[0]).append("</name><direction>").append(out ? "out" : "in")
						.append("</direction><relatedStateVariable>").append(var).append("</relatedStateVariable></argument>");
			}
			list.append("</argumentList></action>");
		}
		for (String var : seen) {
			Matcher m = Pattern.compile(" " + var + "=(\\w+) ").matcher(TYPES);
			vars.append("<stateVariable sendEvents=\"").append(var.equals("LastChange") ? "yes" : "no").append("\"><name>")
					.append(var).append("</name><dataType>").append(m.find() ? m.group(1) : "string")
					.append("</dataType></stateVariable>");
		}
		return "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major>"
				+ "<minor>0</minor></specVersion><actionList>" + list + "</actionList><serviceStateTable>" + vars
				+ "</serviceStateTable></scpd>";
	}
}
