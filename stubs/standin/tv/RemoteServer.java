/*
 * Stand-in for the TV's remote-control server: TCP port 4123, one XML action per message from
 * RemoteController (ControlConnection), one reply line each; "nop" is the heartbeat and gets no
 * reply. Also the TV's UPnP device of type urn:schemas-upnp-org:device:tclRemoteServer:1, through
 * which RemoteController finds the server.
 */
package standin.tv;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;


import javax.xml.parsers.SAXParserFactory;

import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.UPnP;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class RemoteServer {
	public static final int PORT = 4123;
	public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:tclRemoteServer:1";

	/** Every action the server could read, as its attributes (name, eventAction, keyCode, text, ...), in order. */
	public final List<Map<String, String>> actions = new CopyOnWriteArrayList<Map<String, String>>();
	private final List<Socket> mLinks = new CopyOnWriteArrayList<Socket>();
	private final String mUdn = "uuid:" + UPnP.createUUID();
	private ServerSocket mServerSocket = null;
	private Device mDevice = null;

	public RemoteServer() {
	}

	public String getUdn() {
		return mUdn;
	}

	/** Links open now. */
	public int getLinkCount() {
		return mLinks.size();
	}

	public synchronized void start() throws Exception {
		HostInterface.setInterface("127.0.0.1");
		mServerSocket = new ServerSocket();
		mServerSocket.setReuseAddress(true);
		mServerSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
		final ServerSocket serverSocket = mServerSocket;
		daemon(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket socket = serverSocket.accept();
						mLinks.add(socket);
						daemon(new Runnable() {
							public void run() {
								serve(socket);
							}
						});
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
		mDevice = new Device();
		mDevice.loadDescription("<?xml version=\"1.0\"?>\n"
				+ "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
				+ "<specVersion><major>1</major><minor>0</minor></specVersion>"
				+ "<device><deviceType>" + DEVICE_TYPE + "</deviceType>"
				+ "<friendlyName>TV remote server</friendlyName><manufacturer>standin</manufacturer>"
				+ "<modelName>RemoteServer</modelName><UDN>" + mUdn + "</UDN><serviceList></serviceList></device></root>");
		mDevice.start();
	}

	public synchronized void stop() {
		if (null != mDevice) {
			mDevice.stop();
			mDevice = null;
		}
		try {
			if (null != mServerSocket) {
				mServerSocket.close();
			}
		} catch (IOException e) {
		}
		mServerSocket = null;
		dropLinks();
	}

	/** The TV drops every open link (the server keeps listening). */
	public void dropLinks() {
		for (Socket socket : mLinks) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
		mLinks.clear();
	}

	private static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable, "RemoteServer");
		thread.setDaemon(true);
		thread.start();
	}

	// A message ends with </root> (what RemoteController sends) or with a line break.
	private void serve(Socket socket) {
		try {
			Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
			OutputStream out = socket.getOutputStream();
			StringBuilder message = new StringBuilder();
			int c;
			// a read racing with dropLinks may still return data: a dropped link reads no more
			while (-1 != (c = in.read()) && !socket.isClosed()) {
				if ('\n' != c) {
					message.append((char) c);
				}
				String text = message.toString().trim();
				if (text.equals("nop")) {
					message.setLength(0);
				} else if (text.endsWith("</root>") || ('\n' == c && 0 < text.length())) {
					message.setLength(0);
					out.write(("<response>" + keep(text) + "</response>\n").getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
			}
		} catch (IOException e) {
			// link dropped
		}
		mLinks.remove(socket);
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	// The first action element's attributes, in the order written; false when the message is no such XML.
	private boolean keep(String message) {
		final Map<String, String> action = new LinkedHashMap<String, String>();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.newSAXParser().parse(new InputSource(new StringReader(message)), new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					if (action.isEmpty() && qName.equals("action")) {
						for (int i = 0; i < attributes.getLength(); i++) {
							action.put(attributes.getQName(i), attributes.getValue(i));
						}
					}
				}
			});
		} catch (Exception e) {
			return false;
		}
		if (null == action.get("name")) {
			return false;
		}
		actions.add(action);
		return true;
	}
}
