/*
 * Keeps one TCP link to a remote server, sends each request as a string and waits for a one-line
 * XML reply whose response element holds true or false. openConnection must run first: it
 * connects, marks the link alive and starts a timer that sends a heartbeat when no request has
 * gone out for a while. postAction goes through postMessage, which writes, reads one line and
 * hands it to parserXml. Any I/O failure in a request or heartbeat clears the alive flag and calls
 * the shared listener; closeConnection stops the timer and closes the streams and socket.
 */
package com.ralsadex.multiscreen.controller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class ControlConnection {
	
	/**
	 * Static, so one listener serves every instance: setControlListener on any connection replaces
	 * it for all. It must be set before openConnection, because notifyDeviceDisconnected calls it
	 * directly.
	 */
	private static ConnectionListener mListener = null;
	private Socket mSocket = null;
	private String mHostName = null;
	private int mPort = -1;
	private InputStream mSocketInputStream = null;
	private OutputStream mSocketOutputStream = null;
	/**
	 * Volatile because the heartbeat timer thread reads it while callers set it in openConnection,
	 * closeConnection and on failure.
	 */
	private volatile boolean mIsAlive = false;
	private Timer mHeartBeatTimer = new Timer();
	private HeartBeatTask mHeartBeatTask = new HeartBeatTask();
	/**
	 * Time of the last write, by a request or a heartbeat; the heartbeat task measures idleness
	 * from it.
	 */
	private long mLastHeartBeatTime = System.currentTimeMillis();
	private long mHeartBeatIntervalTime = 40000;  			// 40s send one heart beat packet, if there is no action to server.
	/**
	 * The heartbeat check first runs 10 s after openConnection and then every 10 s. With the last
	 * write at open time, the checks at 10, 20, 30 and 40 s find 40 s or less idle, and the 50 s
	 * check sends.
	 */
	private long mTimeTaskDelayTime = 10000;
	private long mTimeTaskPeriodTime = 10000;

	public interface ConnectionListener {
		public void onDeviceDisconnected();
	}

	/**
	 * Only stores the address; nothing connects until openConnection.
	 */
	public ControlConnection(String hostName, int port) {
		this.mHostName = hostName;
		this.mPort = port;
	}

	private class HeartBeatTask extends TimerTask {
	    private static final String HEART_BEAT = "nop";
		@Override
		public void run() {
			// Sends only when idle past the interval and while the link is alive, so a closed link
			// gets no heartbeat.
			if (System.currentTimeMillis()-mLastHeartBeatTime > mHeartBeatIntervalTime && mIsAlive) {
				 try {
					 System.out.println("Send heart beat packet");
					 if (null != mSocketOutputStream) {
						 mSocketOutputStream.write(HEART_BEAT.getBytes());
						 mSocketOutputStream.flush();
						 mLastHeartBeatTime = System.currentTimeMillis();
					 }
					 // Returns on success and also when the stream is null, so only a thrown
					 // exception reaches the disconnect notice below.
					 return;
				 }catch (InterruptedIOException e) {
					 System.out.println("HeartBeatTask throw InterruptedIOException " + e.getLocalizedMessage());
				 }
				 catch (SocketException e) {
					 e.printStackTrace();
					 System.out.println("HeartBeatTask throw SocketException " + e.getLocalizedMessage());
				 }
				 catch (IOException e) {
					 e.printStackTrace();
					 System.out.println("HeartBeatTimerTask throw IOException" + e.getLocalizedMessage());
				 }
				 
				 notifyDeviceDisconnected();
			}
		}
	}

	private class ActionXmlHandler extends DefaultHandler {
		private boolean mIsSuccess = false;
		private String mCurrentTag = null;
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			if (null != mCurrentTag) {
				if (mCurrentTag.equalsIgnoreCase("response")) {
					String resultString = new String(ch,start,length);
					mIsSuccess = Boolean.valueOf(resultString);
				}
			}
		}

		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			// Clearing the tag keeps text that follows a closing tag, such as whitespace after
			// response, from being read as the result.
			mCurrentTag = null;
		}

		public boolean isSuccess() {
			return mIsSuccess;
		}

		// Never load external entities referenced by the remote reply
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			// Keyed on the qualified name, since a default SAXParserFactory parser is not
			// namespace aware.
			mCurrentTag = qName;
		}
	}

	private void notifyDeviceDisconnected() {
		// Cleared before the call so the listener and the heartbeat both see the link as down.
		mIsAlive = false;
		mListener.onDeviceDisconnected();
	}

	/**
	 * Returns the handler's result; a parse or configuration error is logged and gives false, the
	 * same as a false reply.
	 */
	private boolean parserXml(String message) {
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		try {
			ActionXmlHandler actionHandler = new ActionXmlHandler();
			SAXParser saxParser = saxParserFactory.newSAXParser();
			saxParser.parse(new InputSource(new StringReader(message)),actionHandler);
			return actionHandler.isSuccess();
		} 
		catch (ParserConfigurationException e) {
			e.printStackTrace();
			System.out.println("parserXml throw ParserConfigurationException " + e.getLocalizedMessage());
		} 
		catch (SAXException e) {
			e.printStackTrace();
			System.out.println("parserXml throw SAXException " + e.getLocalizedMessage());
		} 
		catch (IOException e) {
			e.printStackTrace();
			System.out.println("parserXml throw IOException " + e.getLocalizedMessage());
		}
		return false;
	}

	private String postMessage(String message) {
		// A request on a link that is closed or has already failed gets null at once, with no
		// second disconnect notice.
		if (!mIsAlive) {
			System.out.println("Connection has lost.");
			return null;
		}
		try {
			// Set before writing so the heartbeat task, running on its own thread, skips its
			// packet while a request is in flight.
			mLastHeartBeatTime = System.currentTimeMillis();
			// Read once: another thread may close the connection and clear the fields meanwhile.
			OutputStream output = mSocketOutputStream;
			InputStream input = mSocketInputStream;
			if (null != output && null != input) {
				output.write(message.getBytes());
				output.flush();
				BufferedReader in = new BufferedReader(new InputStreamReader(input));
				// Blocks until the server ends a line or closes the stream. End of stream means the
				// server dropped the link: it gives null and the disconnect notice.
				String line = in.readLine();
				if (null == line) {
					throw new SocketException("Connection closed by the server");
				}
				// Only the first line is returned, so the reply must fit on one line.
				return line;
			}
			// Null streams mean the link was closed meanwhile; that gives null without a
			// disconnect notice.
			return null;
		} 
		catch (InterruptedIOException e) {
			e.printStackTrace();
			System.out.println("postMessage throw InterruptedIOException " + e.getLocalizedMessage());
		}
		catch (SocketException e) {
			e.printStackTrace();
			System.out.println("postMessage throw SocketException " + e.getLocalizedMessage());
		} 
		catch (IOException e) {
			e.printStackTrace();
			System.out.println("postMessage throw IOException " + e.getLocalizedMessage());
		} 
		
		// Reached only through an exception: the link is marked dead and the listener told, then
		// null makes postAction return false.
		notifyDeviceDisconnected();
		return null;
	}
	
	public boolean closeConnection() {
		// A cancelled Timer takes no new tasks, so an instance is not reopened after this;
		// RemoteController builds a new ControlConnection for each link.
		mHeartBeatTimer.cancel();
		try {
			// Cleared first so a running heartbeat and new requests stop using the streams.
			mIsAlive = false;
			if (null != mSocketInputStream) {
				mSocketInputStream.close();
				mSocketInputStream = null;
			}
			
			if (null != mSocketOutputStream) {
				mSocketOutputStream.close();
				mSocketOutputStream = null;
			}
			
			if (null != mSocket) {
				mSocket.close();
				mSocket = null;
			}
		} 
		catch (IOException e) {
			e.printStackTrace();
			System.out.println("closeConnection throw IOException " + e.getLocalizedMessage());
			// If one close throws, the fields after it keep their values and false is returned.
			return false;
		}
		return true;
	}
	
	public boolean isConnectionAlive() {
		return mIsAlive;
	}

	public boolean openConnection() {
		try {
			// Connects at once and blocks until the connection is made or fails.
			mSocket = new Socket(mHostName, mPort);
			mSocket.setKeepAlive(true);
			mSocketInputStream = mSocket.getInputStream();
			mSocketOutputStream = mSocket.getOutputStream();
			if (null != mSocketOutputStream) {
				// The alive flag is set before the timer starts so the first heartbeat check can
				// send.
				mIsAlive = true;
				mHeartBeatTimer.schedule(mHeartBeatTask, mTimeTaskDelayTime, mTimeTaskPeriodTime);
				return true;
			}
			mSocket = null;
		} 
		catch (UnknownHostException e) {
			e.printStackTrace();
			System.out.println("openConnection throw UnknownHostException " + e.getLocalizedMessage());
		} 
		catch (SocketException e) {
			e.printStackTrace();
			System.out.println("openConnection throw SocketException " + e.getLocalizedMessage());
		} 
		catch (IOException e) {
			e.printStackTrace();
			System.out.println("openConnection throw IOException " + e.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * Sends the request and reports whether the reply's response element reads true; no reply or a
	 * lost link gives false.
	 */
	public boolean postAction(String action) {
		String message = postMessage(action);
		
		System.out.println("Receive message = "+message);
		
		if (null == message) {
			return false;
		}
		
		return parserXml(message);
	}

	public void setControlListener(ConnectionListener listener){
		ControlConnection.mListener = listener;
	}
}
