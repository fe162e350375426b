/*
 * Requests a third-party token for a user. requestThirdToken encrypts the user token, and the
 * other app's id and key, with the given public key. It sends them with the signed common
 * parameters through ThirdTokenRequest as a UTF-8 JSON POST, and ThirdTokenResponseHandler fills a
 * ThirdTokenResponse. The handler parses the bytes from setContext only when getResponseData runs
 * after the request. Null means an AppException; otherwise isOk decides success from status, user
 * id and token.
 */
package com.zaltatro.sdk.internal.api;

import android.text.TextUtils;

import com.zaltatro.sdk.internal.entity.BaseResponse;
import com.zaltatro.sdk.internal.utils.CommonUtil;
import com.zaltatro.sdk.internal.utils.CryptoUtil;
import com.kuyou.framework.common.base.AppException;
import com.kuyou.framework.http.KGHttpClient;
import com.kuyou.framework.http.ResponsePackage;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ThirdTokenApi {
	
	public ThirdTokenResponse requestThirdToken(long appId,
			int clientVersion, String mid, String clientTime, String appKey, String publicKey, 
			long userId, String token, long thirdAppId, String thirdAppKey) {
		
		Hashtable<String, Object> parames = new Hashtable<String, Object>();
		parames.put("appid", String.valueOf(appId));
		parames.put("clientver", String.valueOf(clientVersion));
		parames.put("mid", mid);
		parames.put("clienttime", clientTime);
		String signature = CommonUtil.computeSignature(appId, appKey,
				clientVersion, clientTime);
		parames.put("key", signature);
		parames.put("userid", String.valueOf(userId));
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("clienttime", clientTime);
		// Unlike the outer Hashtable, this HashMap accepts a null token without throwing here.
		params.put("token", token);
		String pStr = CommonUtil.toJson(params);
		// Both 'p' and third_content are encrypted with publicKey through encryptWithPublicKey
		// rather than encrypt.
		pStr = CryptoUtil.encryptWithPublicKey(pStr, publicKey);
		parames.put("p", pStr);
		
		HashMap<String, String> thirdContentMap = new HashMap<String, String>();
		// The third app's id and key are sent only inside the encrypted third_content field.
		thirdContentMap.put("third_appid", String.valueOf(thirdAppId));
		thirdContentMap.put("third_appkey", thirdAppKey);
		String thirdStr = CommonUtil.toJson(thirdContentMap);
		parames.put("third_content", CryptoUtil.encryptWithPublicKey(thirdStr, publicKey));
		
		ThirdTokenRequest requestPackage = new ThirdTokenRequest();
		ThirdTokenResponseHandler responseHandler = new ThirdTokenResponseHandler();
		ThirdTokenResponse thirdTokenResponse = new ThirdTokenResponse();
		requestPackage.setParams(parames);
		try {
			KGHttpClient.request(requestPackage, responseHandler);
			responseHandler.getResponseData(thirdTokenResponse);
		} catch (AppException e) {
			return null;
		}
		return thirdTokenResponse;
	}
	
	public class ThirdTokenResponse extends BaseResponse {
		
		/**
		 * Filled from the reply's userid; it has no getter and is read only by isOk.
		 */
		private int userId;
		private String thirdToken;

		public void setUserId(int userId) {
			this.userId = userId;
		}

		public String getThirdToken() {
			return thirdToken;
		}

		public void setThirdToken(String thirdToken) {
			this.thirdToken = thirdToken;
		}
		
		@Override
		public boolean isOk() {
			// For userid 0 or an empty third_token, isOk is false even when the base check passes.
			if (super.isOk() && userId > 0 && !TextUtils.isEmpty(thirdToken)) {
				return true;
			}
			return false;
		}
	}
	
	private class ThirdTokenRequest extends BaseRequest {
		
		public HttpEntity getPostRequestEntity() {
			Hashtable<String, Object> params = getParams();
			JSONObject jsObj = new JSONObject();
			// Null or empty parameters produce no entity.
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
			return "https://token.user.example/v1/get_third_token";
		}

		public int getRequestType() {
			return 2;
		}

	}
	
	private class ThirdTokenResponseHandler implements ResponsePackage<ThirdTokenResponse> {
		
		private byte[] responseBytes;
		
		public void setContext(byte[] bytes) {
			this.responseBytes = bytes;
		}
				
		public void handleResponse(ThirdTokenResponse t) {
			JSONObject dataJson;
			try {
				if (responseBytes != null && responseBytes.length > 0) {
					String respStr = new String(responseBytes);
					JSONObject jsonObj = new JSONObject(respStr);
					// A parse failure is swallowed without touching status. A reply with status 1
					// but no data therefore keeps status 1, yet isOk still fails because userId
					// stays 0 and thirdToken stays null.
					t.setStatus(jsonObj.getInt("status"));
					t.setErrorCode(jsonObj.getInt("error_code"));
					// 成功返回后才解析数据
					if (t.getStatus() == 1) {
						dataJson = jsonObj.getJSONObject("data");
						t.setUserId(dataJson.getInt("userid"));
						t.setThirdToken(dataJson.getString("third_token"));
					}
				}
			} catch (Exception e) {
				
			}
		}

		@Override
		public void getResponseData(Object t) {
			handleResponse((ThirdTokenResponse)t);
		}
		
	}
}
