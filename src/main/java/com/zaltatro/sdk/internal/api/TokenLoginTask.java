/*
 * Logs in with a stored user id and token. requestTokenLogin builds signed parameters, encrypts
 * the token and client time as a JSON payload under "p", posts them through KGHttpClient and
 * parses the reply into a TokenLoginResponse. TokenLoginRequest turns the parameter table into a
 * JSON body. TokenLoginResponseHandler keeps the raw bytes given to setContext and fills the
 * response when getResponseData is called. The method returns null on AppException, otherwise a
 * response whose isOk also requires a valid token.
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

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/** token登录接口 */
public class TokenLoginTask
{
	/** 使用token登录 */
	public TokenLoginResponse requestTokenLogin( long appid, int clientVer, String mid,
			String clientTime, String appkey, long userid, String token )
	{
		// Hashtable rejects null values, so a null mid, clientTime or encrypted payload throws
		// NullPointerException before any request is made.
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put( "appid", String.valueOf( appid ) );
		params.put( "clientver", String.valueOf( clientVer ) );
		params.put( "mid", mid );
		params.put( "clienttime", clientTime );
		// 设置签名
		params.put( "key", CommonUtil.computeSignature( appid, appkey, clientVer,
				clientTime ) );
		
		// 设置userid
		params.put( "userid", String.valueOf( userid ) );
		
		// The client time goes both into the signed plain fields and inside the encrypted payload
		// next to the token.
		HashMap<String, String> hash = new HashMap<String, String>();
		hash.put( "clienttime", clientTime );
		hash.put( "token", token );	
		String p = CommonUtil.toJson( hash );
		params.put( "p", CryptoUtil.encrypt( p ) );
		
		TokenLoginRequest requestPackage = new TokenLoginRequest();
		ResponsePackage responsePackage = new TokenLoginResponseHandler();
		TokenLoginResponse httpResponse = new TokenLoginResponse();
		requestPackage.setParams( params );
		try
		{
			KGHttpClient.request( requestPackage, responsePackage );
			// The handler already holds the reply bytes at this point; this call parses them into
			// httpResponse.
			responsePackage.getResponseData( httpResponse );
		}
		catch ( AppException e )
		{
			return null;
		}
		return httpResponse;
	}
	
	private class TokenLoginRequest extends BaseRequest
	{
		@Override
		public HttpEntity getPostRequestEntity()
		{
			// Every parameter becomes a top-level string field of one JSON object. A null or empty
			// table yields no body at all.
			Hashtable<String, Object> params = getParams();
			JSONObject jsObj = new JSONObject();
			if ( ( null != params ) && ( params.size() > 0 ) )
			{
				Set<String> keys = params.keySet();
				Iterator<String> iterator = keys.iterator();
				while ( iterator.hasNext() )
				{
					String key = iterator.next();
					try
					{
						jsObj.put( key, params.get( key ) );
					}
					catch ( JSONException e )
					{
						e.printStackTrace();
					}
				}
				
				try
				{
					return new StringEntity( jsObj.toString(), "utf-8" );
				}
				catch ( UnsupportedEncodingException e )
				{
				}
			}
			return null;
		}
		
		@Override
		public String getUrl()
		{
			return "https://login.user.example/v1/login_by_token";
		}
		
		@Override
		public int getRequestType()
		{
			return 2;
		}
	}
	
	private class TokenLoginResponseHandler implements
			ResponsePackage<TokenLoginResponse>
	{
		private byte[] responseData;
		
		@Override
		public void setContext( byte[] data )
		{
			this.responseData = data;
		}
		
		public void parseResponse( TokenLoginResponse tokenLoginResponse )
		{
			// An empty or missing reply leaves the response untouched.
			if ( ( null != responseData ) && ( responseData.length > 0 ) )
			{
				try
				{
					String respStr = new String( responseData );
					JSONObject jsonObj = new JSONObject( respStr );
					tokenLoginResponse.setStatus( jsonObj.getInt( "status" ) );
					tokenLoginResponse.setErrorCode( jsonObj.getInt( "error_code" ) );
					// Token and user fields are read only when status is 1; any other status keeps
					// just status and error_code.
					if ( 1 == tokenLoginResponse.getStatus() )
					{
						JSONObject data = jsonObj.getJSONObject( "data" );
						KugouToken kugouToken = new KugouToken();
						kugouToken.setAccessToken( data.getString( "token" ) );
						kugouToken.setUserId( data.getInt( "userid" ) );
						tokenLoginResponse.setKugouToken( kugouToken );
						UserInfo userInfo = new UserInfo();
						userInfo.setUserId( data.getInt( "userid" ) );
						userInfo.setUserName( data.getString( "username" ) );
						userInfo.setNickName( data.getString( "nickname" ) );
						userInfo.setSex( data.getInt( "sex" ) );
						userInfo.setUserPic( data.getString( "pic" ) );
						userInfo.setGrade( data.getInt( "score" ) );
						userInfo.setVipType( data.getInt( "vip_type" ) );
						userInfo.setVipBeginTime( data.getString( "vip_begin_time" ) );
						userInfo.setVipEndTime( data.getString( "vip_end_time" ) );
						userInfo.setRegTime( data.getString( "reg_time" ) );
						tokenLoginResponse.setUserInfo( userInfo );
					}
				}
				catch ( Exception e )
				{
					// Any parse failure, including a missing error_code or a missing data field,
					// forces status 0. Fields set before the failure stay set.
					tokenLoginResponse.setStatus( 0 );
				}
			}
		}
		
		@Override
		public void getResponseData( Object param )
		{
			parseResponse((TokenLoginResponse) param );
		}
	}
	
	public class TokenLoginResponse extends BaseResponse
	{
		private KugouToken kugouToken;
		private UserInfo   userInfo;
		
		public KugouToken getKugouToken()
		{
			return kugouToken;
		}
		
		public void setKugouToken( KugouToken kugouToken )
		{
			this.kugouToken = kugouToken;
		}
		
		public UserInfo getUserInfo()
		{
			return userInfo;
		}
		
		public void setUserInfo( UserInfo userInfo )
		{
			this.userInfo = userInfo;
		}
		
		@Override
		public boolean isOk()
		{
			// Both checks must pass. For example, status 1 whose data lacked a field becomes
			// status 0 above and fails here, and so does an ok status with a null or invalid
			// token.
			if ( super.isOk() && ( kugouToken != null && kugouToken.isValid() ) )
			{
				return true;
			}
			return false;
		}
	}
}
