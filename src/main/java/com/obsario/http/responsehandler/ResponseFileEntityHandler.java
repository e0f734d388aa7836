/*
 * Streams an HTTP entity's body into the file at target, appending to existing bytes when resuming
 * and reporting progress to the owning task. The result is that File, or null when target is empty
 * or blank. mStop can be set from another thread through setStop; it is checked before the file is
 * opened, before the body is read and on each loop pass.
 */
package com.obsario.http.responsehandler;

import android.text.TextUtils;

import com.obsario.http.core.HttpCoreAsyncExecuterTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

/**
 * ClassName: ResponseFileEntityHandler 
 * @Description: 响应文件实体
 */
public class ResponseFileEntityHandler implements ResponseEntityHandlerBase {

	/**
	 * volatile so that a stop set by another thread is seen by the read loop without locking.
	 */
	private volatile boolean mStop = false;
	private String target;   
	private boolean isResume = false;
	
	private HttpCoreAsyncExecuterTask<?> task;
	
    public ResponseFileEntityHandler(HttpCoreAsyncExecuterTask<?> task,
    		String target, boolean isResume) {
    	
    	this.target = target;
    	this.isResume = isResume;
    	this.task = task;
    }
    
    public void setResume(boolean resume) {
        
        this.isResume = resume;
    }
    
    public boolean isStop() {
        return this.mStop;   
    }
    
    public void setStop(boolean isStop) {
        
        this.mStop = isStop;   
    }
	
    @Override
	public Object handleEntity(HttpEntity entity) throws Exception {
    	
    	File fileResult = null;
    	
    	// An empty or all-whitespace target returns null without writing anything.
    	if (!TextUtils.isEmpty(target) && 0 != target.trim().length()) {
    		
            fileResult = new File(target);
            if (!fileResult.exists()) {
                // The file is created even when mStop is already set, so a stopped call still
                // leaves an empty file.
                fileResult.createNewFile(); 
    		}   
            
    		if(!mStop){
        		FileOutputStream fs = null;
                long total = 0;
                
        		// 断点续传时追加到已有文件末尾
        		if (isResume) {
                    // Progress counts bytes already on disk: with 4000 bytes present and a content
                    // length of 6000, current starts at 4000 and total becomes 10000.
                    total = fileResult.length();
                    fs = new FileOutputStream(target, true);
                } else {
                    // Without resume the stream truncates any existing file.
                    fs = new FileOutputStream(target);
                }
                
                try {
                    if(!mStop){
                        InputStream in =  entity.getContent();
            			
            			long contentLength = entity.getContentLength();
                        // current starts from the resumed length, or 0 for a fresh download.
                        long current = total;
                        // 长度未知（-1，如分块传输）时读到流结束为止
                        total = contentLength < 0 ? Long.MAX_VALUE : total + contentLength;
                        
                        // Skips reading entirely when nothing remains or a stop arrived after the
                        // file was opened.
                        if(current < total && !mStop){
                        	
                			byte[] buffer = new byte[1024];   
                			int	len = 0;  
                			while(!mStop && (current < total) 
                					&& (len = in.read(buffer, 0, 1024)) > 0){
                				fs.write(buffer, 0, len);   
                				
                				current += len;

                                if (task != null) {
                                    // Reported after every chunk; the last argument is false both
                                    // here and in the final report below.
                                    task.onResponseHandler(total, current, false);
                                }
                			}  
                			
                            if (task != null) {
                                // A final report after the loop, even when the stream ended before
                                // total.
                                task.onResponseHandler(total, current, false);
                            }                    
                			
                			// A stop that interrupts the transfer throws, so the task gets a
                			// failure instead of a File; the bytes written so far stay on disk.
                			if(mStop && (current < total)){
                				throw new IOException("user stop download thread");
                			}
                        }
        			}
                } finally {
                    // The stream is closed on both normal and exceptional exit.
                    fs.close();
                }
        	}  
		}
		return fileResult;
	}
	
}
