/*
 * An AsyncTask that runs one HTTP request on a background thread and reports to a
 * ResponseResultHandler on the main thread. One request argument returns the response body as a
 * string; a request plus a target path and a resume flag downloads to a file through
 * ResponseFileEntityHandler, which calls back into onResponseHandler for progress. Any failure is
 * stored in error and sent to onFailure; otherwise onSuccess gets the result. stop() can be called
 * from another thread and is passed on to the file handler.
 */
package com.obsario.http.core;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.obsario.http.responsehandler.ResponseFileEntityHandler;
import com.obsario.http.responsehandler.ResponseResultHandler;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * 异步执行请求：参数 (request) 返回响应文本；(request, 目标文件, 是否续传) 下载文件
 */
public class HttpCoreAsyncExecuterTask<T> extends AsyncTask<Object, Long, Object> {

	/**
	 * The shared client and context come from HttpRequestHandlerBase.
	 */
	private final DefaultHttpClient httpClient;
	private final HttpContext httpContext;
	private final ResponseResultHandler<T> handler;
	/**
	 * Volatile because it is created on the background thread and read by stop() on the caller's
	 * thread.
	 */
	private volatile ResponseFileEntityHandler fileHandler;
	private volatile boolean mStop = false;
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask orders these two across
	 * threads.
	 */
	private Throwable error;
	/**
	 * Time of the last published progress; 0 means nothing has been published yet.
	 */
	private long lastProgress = 0;

	public HttpCoreAsyncExecuterTask(DefaultHttpClient httpClient, HttpContext httpContext,
			ResponseResultHandler<T> handler) {
		this.httpClient = httpClient;
		this.httpContext = httpContext;
		this.handler = handler;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the main thread before the request starts.
		handler.onStart();
	}

	@Override
	protected Object doInBackground(Object... params) {
		HttpUriRequest request = (HttpUriRequest) params[0];
		try {
			// The plain-request form expects a response entity, and its body is decoded as UTF-8.
			if (params.length < 3) {
				HttpResponse response = execute(request);
				return EntityUtils.toString(response.getEntity(), "UTF-8");
			}
			String target = (String) params[1];
			boolean isResume = (Boolean) params[2];
			fileHandler = new ResponseFileEntityHandler(this, target, isResume);
			// Passes on a stop requested before the file handler existed.
			fileHandler.setStop(mStop);
			// Is 0 when the file does not exist, which disables resuming.
			long done = new File(target).length();
			if (isResume && done > 0) {
				// For example, with 1000 bytes already on disk the request asks for "bytes=1000-".
				request.setHeader("Range", "bytes=" + done + "-");
			}
			HttpResponse response = execute(request);
			// 服务器不支持续传时从头写
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_PARTIAL_CONTENT) {
				fileHandler.setResume(false);
			}
			Object file = fileHandler.handleEntity(response.getEntity());
			// A stop during the transfer becomes an error, so the caller gets onFailure instead of
			// a partial file as a success.
			if (mStop) {
				throw new IOException("user stop download thread");
			}
			return file;
		} catch (Throwable e) {
			error = e;
			return null;
		}
	}

	private HttpResponse execute(HttpUriRequest request) throws Exception {
		HttpResponse response = httpClient.execute(request, httpContext);
		int code = response.getStatusLine().getStatusCode();
		// Any status of 300 or more is read to the end so the connection can be reused, then
		// raised as HttpResponseException with that code.
		if (code >= 300) {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				entity.consumeContent();
			}
			throw new HttpResponseException(code, response.getStatusLine().getReasonPhrase());
		}
		return response;
	}

	/** 下载进度回调（按 handler 的频率转到主线程） */
	public void onResponseHandler(long total, long current, boolean force) {
		if (!handler.isProgress()) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		// Progress is limited to one update per handler.getRate() ms. The first call and forced
		// calls are always sent; for example, with a rate of 500, calls at 100 and 400 ms after a
		// publish are skipped.
		if (force || lastProgress == 0 || now - lastProgress >= handler.getRate()) {
			lastProgress = now;
			publishProgress(total, current);
		}
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		// values[0] is the total and values[1] the current byte count, in the order given to
		// publishProgress.
		handler.onUpdateLoadProgress(values[0], values[1]);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onPostExecute(Object result) {
		if (error != null) {
			handler.onFailure(error, error.getMessage());
		} else {
			// The cast is unchecked: a text request must use a String handler and a download a
			// handler of the type the file handler returns.
			handler.onSuccess((T) result);
		}
	}

	public boolean isStop() {
		return mStop;
	}

	/** 停止下载 */
	public void stop() {
		mStop = true;
		if (fileHandler != null) {
			fileHandler.setStop(true);
		}
	}
}
