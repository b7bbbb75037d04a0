/*
 * Every request goes through one static AsyncHttpClient, set up once when the class loads. post
 * and get only forward to it and return its RequestHandle.
 */
package com.fenvitix.guardenvoy;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.HttpEntity;

/**
 * One shared loopj client. It goes through the JVM's standard proxy settings (http.proxyHost,
 * http.proxyPort) when they are set.
 */
public class HttpUtil {

	private static final AsyncHttpClient client = new AsyncHttpClient();

	static {
		String host = System.getProperty("http.proxyHost");
		if (host != null && host.length() > 0) {
			// The port defaults to 80 when http.proxyPort is unset. A non-numeric value throws
			// during class initialisation.
			client.setProxy(host, Integer.parseInt(System.getProperty("http.proxyPort", "80")));
		}
	}

	public static RequestHandle post(Context context, String url, HttpEntity entity, String contentType,
			ResponseHandlerInterface handler) {
		return client.post(context, url, entity, contentType, handler);
	}

	public static RequestHandle get(String url, ResponseHandlerInterface handler) {
		return client.get(url, handler);
	}
}
