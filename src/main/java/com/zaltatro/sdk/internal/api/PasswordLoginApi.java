/*
 * Logs a user in with a user name and password. loginByPassword signs the common parameters, hides
 * the password inside an encrypted 'p' field and sends everything through PasswordLoginRequest as
 * a UTF-8 JSON POST. PasswordLoginResponseHandler holds the reply bytes set through setContext.
 * When getResponseData is called after the request, it fills a PasswordLoginResponse with a token
 * and a user profile. A null return marks an AppException; server or parse failures show as a
 * status other than 1.
 */
package com.zaltatro.sdk.internal.api;

import com.zaltatro.sdk.api.entity.KugouToken;
import com.zaltatro.sdk.api.entity.UserInfo;
import com.zaltatro.sdk.internal.entity.BaseResponse;
import com.zaltatro.sdk.internal.utils.CommonUtil;
import com.zaltatro.sdk.internal.utils.CryptoUtil;
import com.kuyou.framework.common.base.AppException;
import com.kuyou.framework.http.KGHttpClient;
import com.kuyou.framework.http.ResponsePackage;
import com.kuyou.framework.utils.MD5Util;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswordLoginApi {
	
	/**
	 * 用户名密码登录
	 * 
	 * @param clientVersion 客户端版本号
	 * @param clientTime 客户端时间
	 * @param userName 用户名
	 * @param password 密码
	 */
	public PasswordLoginResponse loginByPassword(long appId,
			int clientVersion, String mid, String clientTime, String appKey, 
			String userName, String password) {
		
		Hashtable<String, Object> parames = new Hashtable<String, Object>();
		parames.put("appid", String.valueOf(appId));
		parames.put("clientver", String.valueOf(clientVersion));
		parames.put("mid", mid);
		parames.put("clienttime", clientTime);
		String signature = CommonUtil.computeSignature(appId, appKey,
				clientVersion, clientTime);
		parames.put("key", signature);
		// The user name travels as a plain key, while the password goes only inside 'p'.
		parames.put("username", userName);
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("clienttime", clientTime);
		// The password is hashed with MD5, then turned into JSON and encrypted together with
		// clienttime, so the raw password is never put in the table.
		params.put("pwd", MD5Util.getMd5(password));
		String pStr = CommonUtil.toJson(params);
		pStr = CryptoUtil.encrypt(pStr);
		parames.put("p", pStr);
		
		PasswordLoginRequest requestPackage = new PasswordLoginRequest();
		PasswordLoginResponseHandler responseHandler = new PasswordLoginResponseHandler();
		PasswordLoginResponse tokenInfo = new PasswordLoginResponse();
		requestPackage.setParams(parames);
		try {
			KGHttpClient.request(requestPackage, responseHandler);
			responseHandler.getResponseData(tokenInfo);
		} catch (AppException e) {
			// The trace is printed and null is returned, so no partial response reaches the
			// caller.
			e.printStackTrace();
			return null;
		}
		return tokenInfo;
	}
	
	public class PasswordLoginResponse extends BaseResponse {
		private KugouToken token;
		private UserInfo userInfo;
		public KugouToken getToken() {
			return token;
		}
		public void setToken(KugouToken kugouToken) {
			this.token = kugouToken;
		}
		public UserInfo getUserInfo() {
			return userInfo;
		}
		public void setUserInfo(UserInfo info) {
			this.userInfo = info;
		}
		@Override
		public boolean isOk() {
			// Requires both the base check and a valid token object, so status 1 with a token that
			// isValid rejects still counts as failure.
			if (super.isOk() && token != null && token.isValid()) {
				return true;
			}
			return false;
		}
	}
	
	private class PasswordLoginRequest extends BaseRequest {
		
		public HttpEntity getPostRequestEntity() {
			Hashtable<String, Object> params = getParams();
			JSONObject jsObj = new JSONObject();
			if (params != null && params.size() > 0) {
				Set<String> keys = params.keySet();
				for (String key : keys) {
					try {
						// Keys rejected by JSONObject are printed and dropped, and the rest of the
						// body is kept.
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
			return "https://login.user.example/v1/login_by_pwd";
		}
		
		public int getRequestType() {
			return 2;
		}

	}
	
	private class PasswordLoginResponseHandler implements ResponsePackage<PasswordLoginResponse> {
		
		private byte[] responseBytes;
		
		public void setContext(byte[] bytes) {
			this.responseBytes = bytes;
		}
				
		public void handleResponse(PasswordLoginResponse t) {
			JSONObject dataJson;
			try {
				// With no bytes the response is returned untouched and keeps whatever status
				// BaseResponse starts with.
				if (responseBytes != null && responseBytes.length > 0) {
					String respStr = new String(responseBytes);
					JSONObject jsonObj = new JSONObject(respStr);
					t.setStatus(jsonObj.getInt("status"));
					t.setErrorCode(jsonObj.getInt("error_code"));
					// 成功返回后才解析数据
					if (t.getStatus() == 1) {
						dataJson = jsonObj.getJSONObject("data");
						KugouToken kugouToken = new KugouToken();
						kugouToken.setAccessToken(dataJson
								.getString("token"));
						kugouToken.setUserId(dataJson.getInt("userid"));
						t.setToken(kugouToken);
						// userid is read twice, once for the token and once for the profile, so
						// both carry the same id.
						UserInfo userInfo = new UserInfo();
						userInfo.setUserId(dataJson.getInt("userid"));
						userInfo.setUserName(dataJson.getString("username"));
						userInfo.setNickName(dataJson.getString("nickname"));
						userInfo.setSex(dataJson.getInt("sex"));
						userInfo.setUserPic(dataJson.getString("pic"));
						userInfo.setGrade(dataJson.getInt("score"));
						userInfo.setVipType(dataJson.getInt("vip_type"));
						userInfo.setVipBeginTime(dataJson.getString("vip_begin_time"));
						userInfo.setVipEndTime(dataJson.getString("vip_end_time"));
						userInfo.setRegTime(dataJson.getString("reg_time"));
						t.setUserInfo(userInfo);
					}
				}
			} catch (Exception e) {
				// Any missing or mistyped field resets status to 0, but a token stored before the
				// failure stays on t.
				t.setStatus(0);
			}
		}

		@Override
		public void getResponseData(Object t) {
			handleResponse((PasswordLoginResponse)t);
		}
		
	}
}
