// Stand-in for Apache Cordova 2.x's org.apache.cordova.api.PluginResult (not served by any registry).
package org.apache.cordova.api;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A plug-in's answer to the page: a status and a message, kept as JSON text.
 */
public class PluginResult {
	public enum Status {
		NO_RESULT, OK, CLASS_NOT_FOUND_EXCEPTION, ILLEGAL_ACCESS_EXCEPTION, INSTANTIATION_EXCEPTION,
		MALFORMED_URL_EXCEPTION, IO_EXCEPTION, INVALID_ACTION, JSON_EXCEPTION, ERROR
	}

	private final int status;
	private final String message;

	public PluginResult(Status status) {
		this(status, status.name());
	}

	public PluginResult(Status status, String message) {
		this.status = status.ordinal();
		this.message = JSONObject.quote(message);
	}

	public PluginResult(Status status, JSONObject message) {
		this.status = status.ordinal();
		this.message = String.valueOf(message);
	}

	public PluginResult(Status status, JSONArray message) {
		this.status = status.ordinal();
		this.message = message.toString();
	}

	public int getStatus() {
		return status;
	}

	/** The message as JSON text: a string is quoted. */
	public String getMessage() {
		return message;
	}
}
