/*
 * Gives each request handler the one shared DefaultHttpClient, built lazily with 15 s timeouts and
 * a thread-safe connection manager, a shared cached thread pool, and its own HttpContext.
 * getUrlWithQueryString appends encoded parameters to a URL.
 */
package com.obsario.http.requesthandler;

import com.obsario.http.params.HttpAsyncParams;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * 异步请求基类：共用的 HttpClient 与线程池
 */
public class HttpRequestHandlerBase {

	private static final int TIMEOUT = 15 * 1000;

	/**
	 * Created on first use by client() and reused by every handler.
	 */
	private static DefaultHttpClient sClient;

	/** 所有请求共用的线程池 */
	protected static final Executor executor = Executors.newCachedThreadPool();

	protected DefaultHttpClient httpClient;
	protected HttpContext httpContext = new BasicHttpContext();

	public HttpRequestHandlerBase() {
		httpClient = client();
	}

	/**
	 * Synchronized so that concurrent first calls still create only one client.
	 */
	private static synchronized DefaultHttpClient client() {
		if (sClient == null) {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, TIMEOUT);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			// The thread-safe manager lets tasks running at the same time share this one client.
			sClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
		}
		return sClient;
	}

	/** 地址加上参数查询串 */
	protected String getUrlWithQueryString(String url, HttpAsyncParams params) {
		if (params == null || params.urlParams.isEmpty()) {
			return url;
		}
		// Uses "&" if the URL already has a query; for example, "a.do?x=1" with b=2 becomes
		// "a.do?x=1&b=2".
		return url + (url.indexOf('?') < 0 ? "?" : "&") + params.getParamString();
	}
}
