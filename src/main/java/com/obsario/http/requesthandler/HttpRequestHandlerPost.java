/*
 * Sends a bodyless POST to the given URL on the shared thread pool and delivers the response text
 * to the handler.
 */
package com.obsario.http.requesthandler;

import com.obsario.http.core.HttpCoreAsyncExecuterTask;
import com.obsario.http.responsehandler.ResponseResultHandler;

import org.apache.http.client.methods.HttpPost;

/**
 * 异步 POST 请求（参数在地址的查询串中）
 */
public class HttpRequestHandlerPost extends HttpRequestHandlerBase {

	public void post(String url, ResponseResultHandler<String> resultHandler) {
		// executeOnExecutor with the shared pool runs requests concurrently rather than on
		// AsyncTask's default single queue.
		new HttpCoreAsyncExecuterTask<String>(httpClient, httpContext, resultHandler).executeOnExecutor(executor,
				new HttpPost(url));
	}
}
