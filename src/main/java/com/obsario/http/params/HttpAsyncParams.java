/*
 * Keeps request parameters and encodes them as a UTF-8 form-encoded query string; for example, a=1
 * and b="x y" become "a=1&b=x+y".
 */
package com.obsario.http.params;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * 请求参数（拼到地址的查询串上）
 */
public class HttpAsyncParams {

	/**
	 * Insertion-ordered, so parameters appear in the query string in the order they were put; a
	 * repeated key keeps one value.
	 */
	public final Map<String, String> urlParams = new LinkedHashMap<String, String>();

	/** 编码后的查询串 */
	public String getParamString() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> e : urlParams.entrySet()) {
			list.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		return URLEncodedUtils.format(list, "UTF-8");
	}
}
