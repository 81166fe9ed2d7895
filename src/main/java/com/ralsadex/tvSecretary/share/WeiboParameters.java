package com.ralsadex.tvSecretary.share;

import java.util.ArrayList;
import java.util.List;

/**
 * Request parameters, kept in the order they were added.
 */
public class WeiboParameters {
	List<String> keys = new ArrayList<String>();
	List<String> values = new ArrayList<String>();

	public void add(String key, String value) {
		keys.add(key);
		values.add(value);
	}
}
