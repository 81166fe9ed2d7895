package com.ralsadex.epg;

/**
 * The app's server addresses; a run or a test points them elsewhere.
 */
public class MyConstant {
	// the update description (version, url, description)
	public static String mXmlURL = "http://www.update.example/update/version.xml";
	// the user centre's JSON endpoint
	public static String mUserURL = "https://tvuser-ch.cedock.com/uc/json";
	// the Weibo API base, ending in "/"
	public static String mWeiboURL = "https://api.weibo.com/2/";
}
