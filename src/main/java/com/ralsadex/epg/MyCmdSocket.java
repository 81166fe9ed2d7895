package com.ralsadex.epg;

import com.ralsadex.multiscreen.util.Constant.TRKEYCODE;
import com.ralsadex.tvAssist.EPG;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The command link to the TV, on EPG's static cmdSocket, os and is. Each message is one String
 * written with writeObject: a command word, a space and its argument ("KEY TR_KEY_OK",
 * "CHANNEL CCTV-1", "VIDEO http://...", "DEVICEINFO"). The TV answers every message with one
 * String: "OK" to KEY, CHANNEL and VIDEO; to DEVICEINFO the JSON text {huanid, dnum, didtoken}
 * while a user is signed in on it, or a refusal that is not JSON.
 */
public class MyCmdSocket {
	public static final String KEY = "KEY";
	public static final String CHANNEL = "CHANNEL";
	public static final String VIDEO = "VIDEO";
	public static final String DEVICEINFO = "DEVICEINFO";
	public static final String OK = "OK";
	private static final int TIMEOUT = 5000;

	public synchronized void connectToServce(String ip, int port) throws IOException {
		if (ip == null) {
			throw new IOException("no TV address");
		}
		EPG.cmdSocket = new Socket();
		EPG.cmdSocket.connect(new InetSocketAddress(ip, port), TIMEOUT);
		EPG.cmdSocket.setSoTimeout(TIMEOUT);
		EPG.os = new ObjectOutputStream(EPG.cmdSocket.getOutputStream());
		EPG.os.flush();
		EPG.is = new ObjectInputStream(EPG.cmdSocket.getInputStream());
	}

	public synchronized void disConnectToServce() throws IOException {
		Socket socket = EPG.cmdSocket;
		EPG.cmdSocket = null;
		EPG.os = null;
		EPG.is = null;
		if (socket != null) {
			socket.close();
		}
	}

	public boolean isConnectToServced() {
		Socket socket = EPG.cmdSocket;
		return socket != null && socket.isConnected() && !socket.isClosed() && EPG.is != null;
	}

	public boolean SendKey(TRKEYCODE keyCode) {
		return command(KEY + " " + keyCode.name());
	}

	public boolean TuneChannel(String channel) {
		return command(CHANNEL + " " + channel);
	}

	public boolean PlayVideo(String url) {
		return command(VIDEO + " " + url);
	}

	public boolean sendMsgGetDeviceInfo() {
		return send(DEVICEINFO);
	}

	public JSONObject ReceiveMsg() throws JSONException, IOException, ClassNotFoundException {
		ObjectInputStream in = EPG.is;
		if (in == null) {
			throw new IOException("not connected to the TV");
		}
		return new JSONObject(String.valueOf(in.readObject()));
	}

	/** Sends a command and waits for the TV's "OK". */
	private synchronized boolean command(String msg) {
		try {
			return send(msg) && OK.equals(EPG.is.readObject());
		} catch (IOException e) {
			return false;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	private synchronized boolean send(String msg) {
		ObjectOutputStream out = EPG.os;
		if (out == null) {
			return false;
		}
		try {
			out.writeObject(msg);
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
