package com.obsario.http.requesthandler;

import com.obsario.http.core.HttpCoreAsyncExecuterTask;
import com.obsario.http.params.HttpAsyncParams;
import com.obsario.http.responsehandler.ResponseResultHandler;

import java.io.File;

import org.apache.http.client.methods.HttpGet;

/**
 * Each download call replaces get and handler. isStop and stop act only on the latest task, and
 * fail with NullPointerException before any download.
 */
public class HttpRequestHandlerDownload extends HttpRequestHandlerBase {

	private HttpGet get;
	private HttpCoreAsyncExecuterTask<File> handler;
	
	/**
		download通过异步下载文件
		@param url
		@param saveDir
		@param resultHandler
		@return 下载任务
	 */
	public HttpCoreAsyncExecuterTask<File> download(String url, String saveDir,
			ResponseResultHandler<File> resultHandler){
	
		// The shorter overloads pass null params and isResume false.
		return download(url, null, saveDir, false, resultHandler);
	}	
	
	/**
		download通过异步下载文件
		@param url
		@param saveDir
		@param isResume
		@param resultHandler
		@return 下载任务
	 */
	public HttpCoreAsyncExecuterTask<File> download(String url, String saveDir, boolean isResume,
			ResponseResultHandler<File> resultHandler){
	
		return download(url, null, saveDir, isResume, resultHandler);
	}		
	
	/**
		download通过异步下载文件
		@param url
		@param params
		@param saveDir
		@param resultHandler
		@return 下载任务
	 */
	public HttpCoreAsyncExecuterTask<File> download(String url, HttpAsyncParams params, String saveDir, 
			ResponseResultHandler<File> resultHandler){
	
		return download(url, params, saveDir, false, resultHandler);
	}
	
	/**
		download通过异步下载文件
		@param url
		@param params
		@param saveDir
		@param isResume
		@param resultHandler
		@return 下载任务
	 */
	public HttpCoreAsyncExecuterTask<File> download(String url, HttpAsyncParams params, String saveDir, 
			boolean isResume, ResponseResultHandler<File> resultHandler){
	
		// params are folded into the URL as a query string on a GET.
		get = new HttpGet(getUrlWithQueryString(url, params));		
		
		handler = new HttpCoreAsyncExecuterTask<File>(httpClient, httpContext, resultHandler);
		
		// Runs on the shared executor. The request, save path and resume flag are passed as task
		// arguments, and the task is returned so callers can track or stop it.
		handler.executeOnExecutor(executor, get, saveDir, isResume);
		return handler;
	}
	
	/**
		isStop是否停止下载
		@return
		boolean
	 */
	public boolean isStop(){
		
		return handler.isStop();
	}
	
	/**
		stop停止下载
	 */
	public void stop(){
		
		handler.stop();
	}
}
