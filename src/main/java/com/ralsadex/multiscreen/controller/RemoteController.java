/*
 * Controls a remote device found by UPnP discovery, through one shared instance from getInstance.
 * Every send takes one of two routes chosen by the private-protocol flag: an XML action over a
 * ControlConnection to port 4123, or a UPnP control action on the current device.
 * enterRemoteServer or enterRemoteServerByIP must succeed before sends can reach anything. Key
 * events may be queued and merged, then flushed once a second by a timer thread that shares the
 * queue with callers under a lock; touch moves are thinned by a sampling time. Disconnects on the
 * link are passed to the listener with mDeviceUdn.
 */
package com.ralsadex.multiscreen.controller;

import com.ralsadex.multiscreen.mediacontrol.MediaControl;
import com.ralsadex.multiscreen.mediacontrol.MediaDevice;
import android.util.Base64;
import com.ralsadex.multiscreen.util.Constant.TREVENTACTION;
import com.ralsadex.multiscreen.util.Constant.TRKEYCODE;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.ssdp.SSDPPacket;

public class RemoteController extends MediaControl {
	/**
	 * Static: set by enterRemoteServer, read by the UPnP send paths and isDeviceConnected, cleared
	 * in destroyController.
	 */
	private static Device mCurrentDevice = null;            
	private static ControlListener mListener = null;        
	private static RemoteController mRemoteController = null;
	private String mDeviceUdn = null;
	/**
	 * Time of the last touch action sent; sendTouchAction drops a TR_MOVE that comes sooner than
	 * mSamplingTime after it.
	 */
	private long mLastActionTime = System.currentTimeMillis();
	private long mSamplingTime = 500;
	/**
	 * The key timer first runs 1 s after construction, then every 1 s, so a queued key waits up to
	 * about that long.
	 */
	private long mTimeTaskDelayTime = 1000;
	private long mTimeTaskPeriodTime = 1000;
	private Timer mPressKeyTimer = new Timer();
	private PressKeyTimerTask mPressKeyTimerTask = new PressKeyTimerTask();
	private boolean mIsKeyCombined = true;
	/**
	 * Filled by sendKeyAction on caller threads and drained by the timer thread, both only while
	 * holding mPressKeyLock.
	 */
	private Queue<PressKeyInfo> mPressKeyQueue = new LinkedList<PressKeyInfo>();
	private Lock mPressKeyLock = new ReentrantLock();
	private ControlConnection mControlConnection = null;
	/**
	 * Chooses the route of every send: true means XML over mControlConnection, false means UPnP
	 * actions on mCurrentDevice.
	 */
	private boolean mIsUsedPrivateProtocol = true;
	
	/**
	 * One queued key event; setKeyEvent returns the same object so the merge can rewrite and store
	 * it in one call.
	 */
	private class PressKeyInfo {
		private TREVENTACTION mKeyEvent = null;
		private TRKEYCODE mKeyCode = null;

		public PressKeyInfo() {
		}

		public PressKeyInfo(TREVENTACTION keyEvent, TRKEYCODE keyCode) {
			this.mKeyEvent = keyEvent;
			this.mKeyCode = keyCode;
		}

		public TRKEYCODE getKeyCode() {
			return mKeyCode;
		}

		public TREVENTACTION getKeyEvent() {
			return mKeyEvent;
		}

		public PressKeyInfo setKeyCode(TRKEYCODE keyCode) {
			this.mKeyCode = keyCode;
			return this;
		}

		public PressKeyInfo setKeyEvent(TREVENTACTION keyEvent) {
			this.mKeyEvent = keyEvent;
			return this;
		}
	}

	private class PressKeyTimerTask extends TimerTask {
		/**
		 * Touched only by the timer thread, so it needs no lock; it is cleared at the end of each
		 * run.
		 */
		ArrayList<PressKeyInfo> mArrayList = new ArrayList<PressKeyInfo>();

		/**
		 * Finds a stored entry with the same key code, but only when the incoming event is not
		 * TR_PRESS; an incoming TR_PRESS is always appended, and the stored entry's event is not
		 * checked.
		 */
		private int indexOfKeyInfo(TRKEYCODE keyCode, TREVENTACTION event) {
			for (int i = 0; i < mArrayList.size(); i++) {
				if (mArrayList.get(i).getKeyCode() == keyCode && event != TREVENTACTION.TR_PRESS) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public void run() {
			// With combining off, keys already queued stay until it is turned on again, while
			// sendKeyAction posts directly.
			if (!mIsKeyCombined) {
				return;
			}
			try {
				mPressKeyLock.lock();
				// Example: the queue holds event A then event B for the same key, neither
				// TR_PRESS. A finds no match and is added; B matches index 0 and replaces it,
				// turned into TR_PRESS, so one TR_PRESS is sent instead of two events.
				while (!mPressKeyQueue.isEmpty()) {
					PressKeyInfo keyInfo = mPressKeyQueue.poll();
					int index = indexOfKeyInfo(keyInfo.getKeyCode(), keyInfo.getKeyEvent());
					if (-1 != index) {
						mArrayList.set(index, keyInfo.setKeyEvent(TREVENTACTION.TR_PRESS));
					}else {
						mArrayList.add(keyInfo);
					}
				}
			} finally {
				mPressKeyLock.unlock();
			}

			// Posting runs after the lock is released, so sendKeyAction is not blocked during the
			// network round trips.
			for (PressKeyInfo pressKeyInfo : mArrayList) {
				postKeyAction(pressKeyInfo.getKeyEvent(), pressKeyInfo.getKeyCode());
			}

			mArrayList.clear();
		}
	}

	/**
	 * Private so that getInstance is the only way to build one; it starts the base controller and
	 * the key timer.
	 */
	private RemoteController() {
		super(null);
		startController();
		mPressKeyTimer.schedule(mPressKeyTimerTask, mTimeTaskDelayTime, mTimeTaskPeriodTime);
	}

	/**
	 * The field is nulled after closing so sends see no connection and return false.
	 */
	private void closeConnection() {
		if (null != mControlConnection) {
			mControlConnection.closeConnection();
			mControlConnection = null;
		}
	}

	private void enablePrivateProtocol(boolean isEnable) {
		mIsUsedPrivateProtocol = isEnable;
	}
	
	private boolean establishConnection(String hostName, int port) {
		// Only one link is kept; the old one is closed and dropped before the new one is made.
		if (null != mControlConnection) {
			System.out.println("The previous connection need been disconnected before establishing new connection");
			closeConnection();
		}
		
		mControlConnection = new ControlConnection(hostName, port);
		// The listener is static in ControlConnection, so this replaces any earlier one; it reads
		// mDeviceUdn at disconnect time, so the id reported is whatever is stored then.
		mControlConnection.setControlListener(new ControlConnection.ConnectionListener() {
			@Override
			public void onDeviceDisconnected() {
				if (null != mListener) {
					mListener.onDeviceDisconnected(mDeviceUdn);
				}
			}
		});
		
		if (!mControlConnection.openConnection()) {
			return false;
		}
		
		return true;
	}

	public static RemoteController getInstance() {
		if (null == mRemoteController) {
			mRemoteController = new RemoteController();
		}
		return mRemoteController;
	}

	private boolean isPrivateProtocolEnabled() {
		return mIsUsedPrivateProtocol;
	}

	/**
	 * Called by sendKeyAction when combining is off and by the timer task otherwise, so it may run
	 * on either thread.
	 */
	private boolean postKeyAction(TREVENTACTION keyEvent, TRKEYCODE keyCode) {
		if (mIsUsedPrivateProtocol) {
			return sendKeyActionXML(keyEvent,keyCode);
		}
		
		if (null == mCurrentDevice) {
			return false;
		}
		
		Action action = mCurrentDevice.getAction("setKey");
		if (null == action) {
			return false;
		}

		action.setArgumentValue("keyAction", keyEvent.toString());
		action.setArgumentValue("keyCode", keyCode.toString());

		return action.postControlAction();
	}

	private boolean sendApplicationRequestXML(String applicationName, int flag, String extraJsonObject) {
		if (null == mControlConnection) {
			return false;
		}
		
		// Every string argument goes through escapeXmlAttribute so quotes or angle brackets in it
		// cannot end the attribute; flag is an int and needs none.
		StringBuilder builder = new StringBuilder();
		builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
		.append("<root>")
		.append("<action name=\"sendApplication\"")
		.append(" applicationName=\""+escapeXmlAttribute(applicationName)+"\"")
		.append(" flag=\""+flag+"\"")
		.append(" extra=\""+escapeXmlAttribute(extraJsonObject)+"\"")
		.append(" />")
		.append("</root>");
		
		return mControlConnection.postAction(builder.toString());
	}

	private boolean sendBinaryDataXML(byte[] data, String filename, String extraJsonObject) {
		if (null == mControlConnection) {
			return false;
		}
		StringBuilder builder = new StringBuilder();
		builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
		.append("<root>")
		.append("<action name=\"sendBinaryData\"")
		.append(" data=\""+Base64.encodeToString(data, Base64.NO_WRAP)+"\"")
		.append(" fileName=\""+escapeXmlAttribute(filename)+"\"")
		.append(" extra=\""+escapeXmlAttribute(extraJsonObject)+"\"")
		.append(" />")
		.append("</root>");
		
		return mControlConnection.postAction(builder.toString());
	}

	private boolean sendCommandXML(String commandName, String commandValue, String extraJsonObject) {
		if (null == mControlConnection) {
			return false;
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
		.append("<root>")
		.append("<action name=\"sendCommand\"")
		.append(" commandName=\""+escapeXmlAttribute(commandName)+"\"")
		.append(" commandValue=\""+escapeXmlAttribute(commandValue)+"\"")
		.append(" extra=\""+escapeXmlAttribute(extraJsonObject)+"\"")
		.append(" />")
		.append("</root>");
		
		return mControlConnection.postAction(builder.toString());
	}

	private boolean sendKeyActionXML(TREVENTACTION keyEvent, TRKEYCODE keyCode) {
		// Read once: the timer thread gets here while the caller's thread may close the connection.
		ControlConnection connection = mControlConnection;
		if (null == connection) {
			return false;
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
		.append("<root>")
		.append("<action name=\"setKey\"")
		.append(" eventAction=\""+keyEvent.toString()+"\"")
		.append(" keyCode=\""+keyCode.toString()+"\"")
		.append(" />")
		.append("</root>");
		
		return connection.postAction(builder.toString());
	}

	private boolean sendTextInputXML(String text) {
		if (null == mControlConnection) {
			return false;
		}
		StringBuilder builder = new StringBuilder();
		builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
		.append("<root>")
		.append("<action name=\"sendText\"")
		.append(" text=\""+escapeXmlAttribute(text)+"\"")
		.append(" />")
		.append("</root>");
		
		return mControlConnection.postAction(builder.toString());
	}

	private static String escapeXmlAttribute(String value) {
		// String.valueOf turns null into the text null, so a null argument is sent as that word.
		// Example: a<b becomes a&lt;b.
		String source = String.valueOf(value);
		StringBuilder escaped = new StringBuilder(source.length());
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			switch (c) {
			case '&': escaped.append("&amp;"); break;
			case '<': escaped.append("&lt;"); break;
			case '>': escaped.append("&gt;"); break;
			case '"': escaped.append("&quot;"); break;
			case '\'': escaped.append("&apos;"); break;
			// Line breaks and tabs become character references because an XML parser turns them
			// into spaces inside attribute values; this keeps them and keeps the request on one
			// line.
			case '\n': escaped.append("&#10;"); break;
			case '\r': escaped.append("&#13;"); break;
			case '\t': escaped.append("&#9;"); break;
			default: escaped.append(c); break;
			}
		}
		return escaped.toString();
	}

	private boolean sendTouchActionXML(TREVENTACTION keyEvent, int x, int y) {
		if (null == mControlConnection) {
			return false;
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
		.append("<root>")
		.append("<action name=\"setEventMoveAction\"")
		.append(" eventAction=\""+keyEvent.toString()+"\"")
		.append(" x=\""+x+"\"")
		.append(" y=\""+y+"\"")
		.append(" />")
		.append("</root>");
		
		return mControlConnection.postAction(builder.toString());
	}

	public void destroyController() {
		// The key timer is cancelled first, so no flush posts while the connection is being
		// closed. It cannot be restarted on this instance, so getInstance makes a new one.
		mPressKeyTimer.cancel();
		closeConnection();
		stopController();
		mCurrentDevice = null;
		mDeviceUdn = null;
		mRemoteController = null;
	}

	public void disconnectRemoteServer() {
		// Only the link is closed; the device and the key timer stay, so enterRemoteServer can
		// connect again.
		closeConnection();
	}

	/**
	 * Takes effect at once for both sendKeyAction and the timer task.
	 */
	public void enableKeyCombined(boolean enable) {
		mIsKeyCombined = enable;
	}

	public boolean enterRemoteServer(String deviceUdn) {
		// The id is stored even when the lookups below fail.
		mDeviceUdn = deviceUdn;
		if (null == mDeviceUdn) {
			return false;
		}
		
		// Looks the id up through the base controller, so discovery must already have found the
		// device.
		mCurrentDevice = getDevice(mDeviceUdn);
		if (null == mCurrentDevice) {
			return false;
		}
		
		if (mIsUsedPrivateProtocol) {
			// The host comes from the address the discovery packet arrived from.
			SSDPPacket ssdpPacket = mCurrentDevice.getSSDPPacket();
			if (null == ssdpPacket) {
				return false;
			}

			String hostName = ssdpPacket.getRemoteAddress();
			if (null == hostName) {
				return false;
			}

			// Port 4123 is fixed for the XML link.
			if (!establishConnection(hostName, 4123)) {
				// Cleared on failure so isDeviceConnected and the XML sends see no link.
				mControlConnection = null;
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Skips discovery: connects straight to the address and leaves mCurrentDevice and mDeviceUdn
	 * as they were, so the UPnP route and the disconnect report use earlier values.
	 */
	public boolean enterRemoteServerByIP(String ipAddress) {
		if (null == ipAddress) {
			return false;
		}
		
		if (!establishConnection(ipAddress, 4123)) {
			mControlConnection = null;
			return false;
		}
		
		return true;
	}

	public ArrayList<MediaDevice> getRemoteDeviceList() {
		// Only devices of this type are listed.
		return getAllDeviceByDeviceType("urn:schemas-upnp-org:device:tclRemoteServer:1", DEVICE_GET_MODE.LIST);
	}

	public long getTouchActionSamplingTime() {
		return mSamplingTime;
	}
	
	public boolean isDeviceConnected() {
		if (mIsUsedPrivateProtocol) {
			// With the XML route, connected means the link is alive; with UPnP it only means a
			// device was found, with no network check.
			return null == mControlConnection ? false : mControlConnection.isConnectionAlive();
		}else {
			return null == mCurrentDevice ? false : true;
		}
	}
	
	public boolean isKeyCombined() {
		return mIsKeyCombined;
	}
	
	public void refreshDevices() {
		search();
	}

	public boolean sendApplicationRequest(String applicationName, int flag,
			String extraJsonObject) {
		if (mIsUsedPrivateProtocol) {
			return sendApplicationRequestXML(applicationName,flag,extraJsonObject);
		}
		
		if (null == mCurrentDevice) {
			return false;
		}
		
		Action action = mCurrentDevice.getAction("sendApplication");
		if (null == action) {
			return false;
		}
		
		// The UPnP route sends only applicationName and flag; extraJsonObject is used only by the
		// XML route.
		action.setArgumentValue("applicationName", applicationName);
		action.setArgumentValue("flag", flag);
		
		if (!action.postControlAction()) {
			return false;
		}
		
		return true;
	}

	public boolean sendBinaryData(byte[] data, String filename, String extraJson) {
		if (mIsUsedPrivateProtocol) {
			return sendBinaryDataXML(data,filename,extraJson);
		}else {
			return true;
		}
	}

	public boolean sendCommand(String commandName, String commandValue, String extraJson) {
		if (mIsUsedPrivateProtocol) {
			return sendCommandXML(commandName,commandValue,extraJson);
		}else {
			return true;
		}
	}

	public boolean sendKeyAction(TREVENTACTION keyEvent, TRKEYCODE keyCode) {
		// Combining off: the key is sent now on the caller's thread and its result returned.
		if (!mIsKeyCombined) {
			return postKeyAction(keyEvent, keyCode);
		}
		
		try {
			mPressKeyLock.lock();
			mPressKeyQueue.offer(new PressKeyInfo(keyEvent, keyCode));
		} finally {
			mPressKeyLock.unlock();
		}
		
		// With combining on, true only means queued; the result of the later send from the timer
		// run is not reported.
		return true;
	}

	public boolean sendTextInput(String textInput) {
		if (mIsUsedPrivateProtocol) {
			return sendTextInputXML(textInput);
		}
		
		if (null == mCurrentDevice) {
			return false;
		}
		
		Action action = mCurrentDevice.getAction("sendText");
		if (null == action) {
			return false;
		}
		
		action.setArgumentValue("inputText", textInput);
		
		return action.postControlAction();
	}

	public boolean sendTouchAction(TREVENTACTION keyEvent, int x, int y) {
		// A TR_MOVE within mSamplingTime of the last touch action sent is reported as sent but is
		// dropped. Other events always pass this check. The stored time is refreshed on each sent action.
		if((System.currentTimeMillis()-mLastActionTime<mSamplingTime)&&(keyEvent == TREVENTACTION.TR_MOVE)) {
			return true;
		}
		// Refreshed before the send, so a failed send still starts a new sampling window.
		mLastActionTime = System.currentTimeMillis();
		
		if (mIsUsedPrivateProtocol) {
			return sendTouchActionXML(keyEvent,x,y);
		}
		
		if (null == mCurrentDevice) {
			return false;
		}
		
		Action action = mCurrentDevice.getAction("setEventMoveAction");
		if (null == action) {
			return false;
		}
		
		action.setArgumentValue("eventAction", keyEvent.toString());
		action.setArgumentValue("x", x);
		action.setArgumentValue("y", y);
		
		return action.postControlAction();
	}

	public void setControlListener(ControlListener listener) {
		mListener = listener;
	}

	public void setTouchActionSamplingTime(long samplingTime) {
		// Zero or negative values are ignored, keeping the previous time.
		if (samplingTime > 0) {
			mSamplingTime = samplingTime;
		}
		
	}
}
