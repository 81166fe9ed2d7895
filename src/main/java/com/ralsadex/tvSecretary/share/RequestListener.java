/*
 * Callback contract for an asynchronous request: a response string on success, or an I/O or
 * WeiboException failure.
 */
package com.ralsadex.tvSecretary.share;

import java.io.IOException;

/**
 * 异步请求的回调接口
 * 
 **/
public interface RequestListener {

	/**
	 * 请求成功后，回调该方法
	 * 
	 * @param response
	 *            服务器返回的数据
	 */
	public void onComplete(String response);

	public void onIOException(IOException e);

	public void onError(WeiboException e);
}
