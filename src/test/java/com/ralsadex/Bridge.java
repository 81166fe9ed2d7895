/*
 * Starts the EPG activity under Robolectric and calls its exec as the page would. Each Call
 * gathers that call's results, and next hands them out in arrival order, waiting for each.
 */
package com.ralsadex;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralsadex.tvAssist.EPG;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;
import org.robolectric.Robolectric;

/** Starts EPG and makes the calls that the page's cordova.exec makes. */
public class Bridge {

	public static EPG start() {
		return Robolectric.buildActivity(EPG.class).setup().get();
	}

	public static Call call(EPG epg, String service, String action, Object... args) {
		Call call = new Call();
		// The arguments become a JSONArray in the order given.
		epg.exec(service, action, new JSONArray(java.util.Arrays.asList(args)), call);
		return call;
	}

	public static class Call extends CallbackContext {
		public final List<PluginResult> results = new CopyOnWriteArrayList<PluginResult>();
		/**
		 * Index of the result next returns; the copy-on-write list lets results added from another
		 * thread be seen by the waiting loop.
		 */
		private int read = 0;

		Call() {
			super("test", null);
		}

		@Override
		public void sendPluginResult(PluginResult result) {
			results.add(result);
		}

		/** The next result, waited for up to 15 s while the main looper runs. */
		public PluginResult next() {
			long end = System.currentTimeMillis() + 15000;
			while (results.size() <= read && System.currentTimeMillis() < end) {
				// Idling the main looper runs posted work, so results delivered through the main
				// thread arrive while waiting.
				shadowOf(Looper.getMainLooper()).idle();
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			assertNotNull("no result", results.size() > read ? results.get(read) : null);
			return results.get(read++);
		}

		public Object value(PluginResult r) {
			try {
				// Parses the message as a JSON value: a quoted string comes back as a String, an
				// object as a JSONObject.
				return new JSONTokener(r.getMessage()).nextValue();
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}

		public Object nextValue() {
			return value(next());
		}

		public boolean nextOk() {
			return next().getStatus() == PluginResult.Status.OK.ordinal();
		}
	}
}
