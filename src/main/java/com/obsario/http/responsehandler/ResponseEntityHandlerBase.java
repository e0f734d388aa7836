/*
 * Turns an HTTP response entity into a result object; implementations may throw.
 */
package com.obsario.http.responsehandler;

import org.apache.http.HttpEntity;

public interface ResponseEntityHandlerBase {
	
	public Object handleEntity(HttpEntity entity) throws Exception;   
}
