/*
 * Base for the request packages handed to the HTTP client: it holds one parameter table that
 * subclasses fill through setParams and serialize. It also supplies default headers, null settings
 * and a query-string builder.
 */
package com.zaltatro.sdk.internal.api;

import com.kuyou.framework.http.RequestPackage;

import java.util.Hashtable;
import java.util.Set;

public abstract class BaseRequest implements RequestPackage{
	
	protected Hashtable<String, Object> params;
		
	public BaseRequest() {
		super();
	}
	
	public Hashtable<String, String> getRequestHeaders() {
		Hashtable<String, String> headers = new Hashtable<String, String>();
		return headers;
	}
	
	public Hashtable<String, Object> getSettings(){
		return null;
	}
		
	public String getGetRequestParams() {
		// An empty table still yields an empty string, because the builder's lone '?' is removed
		// below.
		if(params == null || params.size() < 0) {
			return "";
		}
		/* get params */
		StringBuilder sb = new StringBuilder();
		sb.append("?");
		Set<String> nameSet = params.keySet();
		for(String name : nameSet) {
			Object value = params.get(name);
			sb.append(name);
			sb.append("=");
			sb.append(value);
			sb.append("&");
		}
		// Drops the trailing '&'; for {a=1} the builder holds '?a=1&' and returns '?a=1'.
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}
	
	public Hashtable<String, Object> getParams() {
		return params;
	}

	public void setParams(Hashtable<String, Object> mParams) {
		this.params = mParams;
	}
	
}
