/*
 * Asks the resource service for the hash of a named package. requestPackageHash signs a parameter
 * table and sends it through HashRequest as a UTF-8 JSON POST body, and HashResponseHandler turns
 * the reply into a HashResponse. The handler keeps the bytes given to setContext and parses them
 * only when getResponseData is called afterwards. A null return means AppException was raised;
 * otherwise status tells whether the hash was read.
 */
package com.zaltatro.sdk.internal.api;

import com.zaltatro.sdk.internal.entity.BaseResponse;
import com.zaltatro.sdk.internal.utils.CommonUtil;
import com.kuyou.framework.common.base.AppException;
import com.kuyou.framework.common.base.LogUtil;
import com.kuyou.framework.http.KGHttpClient;
import com.kuyou.framework.http.ResponsePackage;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageHashApi {
	
	public HashResponse requestPackageHash(long appId,
			int clientVersion, String mid, String clientTime, String appKey,
			String packageName) {
		
		Hashtable<String, Object> parames = new Hashtable<String, Object>();
		parames.put("appid", String.valueOf(appId));
		parames.put("clientver", String.valueOf(clientVersion));
		parames.put("mid", mid);
		parames.put("clienttime", clientTime);
		String signature = CommonUtil.computeSignature(appId, appKey,
				clientVersion, clientTime);
		parames.put("key", signature);
		// This call has no encrypted 'p' field, so every value, including package_name, is sent as
		// a plain key. A null packageName throws from Hashtable.
		parames.put("package_name", packageName);
		
		HashRequest requestPackage = new HashRequest();
		HashResponseHandler responseHandler = new HashResponseHandler();
		HashResponse hashResponse = new HashResponse();
		requestPackage.setParams(parames);
		try {
			KGHttpClient.request(requestPackage, responseHandler);
			responseHandler.getResponseData(hashResponse);
		} catch (AppException e) {
			return null;
		}
		return hashResponse;
	}
	
	public class HashResponse extends BaseResponse {
		private String hash;

		public String getHash() {
			return hash;
		}

		public void setHash(String data) {
			this.hash = data;
		}
	}
	
	private class HashRequest extends BaseRequest {
		
		public HttpEntity getPostRequestEntity() {
			Hashtable<String, Object> params = getParams();
			JSONObject jsObj = new JSONObject();
			// A null or empty table yields no entity at all.
			if (params != null && params.size() > 0) {
				Set<String> keys = params.keySet();
				for (String key : keys) {
					try {
						jsObj.put(key, this.params.get(key));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				return null;
			}
			try {
				return new StringEntity(jsObj.toString(), "utf-8");
			} catch (UnsupportedEncodingException e) {
				return null;
			}
		}

		public String getUrl() {
			return "https://resource.service.example/v1/get_package_hash";
		}
		
		public int getRequestType() {
			return 2;
		}

	}
	
	private class HashResponseHandler implements ResponsePackage<HashResponse> {
		
		private byte[] responseBytes;
		
		public void setContext(byte[] bytes) {
			this.responseBytes = bytes;
		}
				
		public void handleResponse(HashResponse t) {
			try {
				if (responseBytes != null && responseBytes.length > 0) {
					// Decodes with the platform default charset, while the request body is always
					// encoded as UTF-8.
					String respStr = new String(responseBytes);
					LogUtil.d("test", "respStr=" + respStr);
					JSONObject jsonObj = new JSONObject(respStr);
					t.setStatus(jsonObj.getInt("status"));
					t.setErrorCode(jsonObj.getInt("error_code"));
					// 成功返回后才解析数据
					if (t.getStatus() == 1) {
						// Here data is read as a plain string, not as an object: for
						// {"status":1,"error_code":0,"data":"abc"} the hash becomes "abc". When
						// status is not 1 the hash stays null.
						t.setHash(jsonObj.getString("data"));
					}
				}
			} catch (Exception e) {
				t.setStatus(0);
			}
		}

		@Override
		public void getResponseData(Object t) {
			handleResponse((HashResponse)t);
		}
		
	}
}
