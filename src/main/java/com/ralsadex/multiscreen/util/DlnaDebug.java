package com.ralsadex.multiscreen.util;

/**
 * Debug output of the multiscreen SDK, off until on() is called.
 */
public class DlnaDebug {

	private static boolean mEnabled = false;

	public static void debugMessage(String tag, String msg) {
		if (mEnabled) {
			System.out.println(tag + msg);
		}
	}

	public static void on() {
		mEnabled = true;
	}

	public static void off() {
		mEnabled = false;
	}
}
