package com.ralsadex.tvSecretary.share;

/**
 * An error answer of the Weibo API; the message is the answer's body.
 */
public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
