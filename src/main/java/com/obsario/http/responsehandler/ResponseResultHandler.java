package com.obsario.http.responsehandler;

import com.obsario.common.util.Tools;
import com.example.adminliabarcarandroid.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @param <T> 
 * @ClassName ResponseResultHandler
 * @Description 异步访问调用响应结果类
 */
public abstract class ResponseResultHandler<T> {
	
	/**
	 * Progress reporting is on by default, with a rate of 1000.
	 */
	private boolean progress = true;
	private int rate = 1000;
	
	/**
		isProgress是否进度
		@return
		boolean
	 */
	public boolean isProgress() {
		return progress;
	}

	/**
		getRate得到进度频率
		@return
		int
	 */
	public int getRate() {
		return rate;
	}
	
	/**
		设置进度及频率
		@param progress
		@param rate
		@return
		ResponseResultHandler
	 */
	public ResponseResultHandler<T> progress(boolean progress, int rate){
		this.progress = progress;
		this.rate = rate;
		// Returns this so the call can be chained onto the constructor.
		return this;
	}

	/**
		onStart开始
	 */
	public void onStart() {
	}
	
	/**
		onUpdateLoadProgress更新进度
		@param count
		@param current
	 */
	public void onUpdateLoadProgress(long count, long current) {
	}
	
	/**
		onSuccess成功
		@param t
	 */
	public void onSuccess(T t) {
	    // Subclasses call this first. A flag of "100" logs out through MainActivity and shows a
	    // toast. A body that is not JSON, or has no flag, only prints a trace.
	    if (t != null) {
	        try {
                JSONObject json = new JSONObject(t.toString());
                if (json != null && json.getString("flag") != null) {
                    if (json.getString("flag").equals("100")) {
                        if (MainActivity.instance != null) {
                            MainActivity.instance.CancelAccount(true);
                            Tools.showToast(MainActivity.instance, "长时间未操作导致下线，请重新登录 !");
                        }    
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
	    }
	}
	
	/**
		onFailure失败
		@param error
		@param msg
	 */
	public void onFailure(Throwable error, String msg) {
	}
}
