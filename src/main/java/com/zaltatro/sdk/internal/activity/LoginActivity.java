/*
 * Shows the login page in a WebView, and the page's script drives the login through the
 * KgSuperCall bridge. The page comes from android_login/index.html under the files directory when
 * that copy exists, otherwise from the bundled asset with the same path. Meanwhile a background
 * thread asks SitePackageApi whether android_login.zip has a different hash than the one
 * SitePackageStore holds. If it does, the thread downloads it into the files directory and records
 * it; this run keeps the page it already loaded. The script calls startLogin, then
 * handleLoginSuccess, handleLoginFailure or cancel. A success is saved to the SSO service before
 * CommonUtil reports it.
 */
package com.zaltatro.sdk.internal.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zaltatro.sdk.api.IErrorCode;
import com.zaltatro.sdk.api.entity.KugouToken;
import com.zaltatro.sdk.api.entity.UserInfo;
import com.zaltatro.sdk.api.utils.UserInfoKeeper;
import com.zaltatro.sdk.internal.api.FileDownloader;
import com.zaltatro.sdk.internal.api.SitePackageApi;
import com.zaltatro.sdk.internal.entity.SSOAppInfo;
import com.zaltatro.sdk.internal.service.ISSOService;
import com.zaltatro.sdk.internal.utils.CommonUtil;
import com.zaltatro.sdk.internal.utils.CryptoUtil;
import com.zaltatro.sdk.internal.utils.ResourceHelper;
import com.zaltatro.sdk.internal.utils.SitePackageStore;
import com.zaltatro.sdk.internal.utils.SSOServiceBinder;
import com.zaltatro.sdk.internal.widgets.LoadingDialog;
import com.kuyou.framework.common.base.BaseWorkerActivity;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** 登录界面 */
public class LoginActivity extends BaseWorkerActivity
{
	private WebView webView;
	private LoadingDialog loadingDialog;
	/**
	 * The activity itself, used later by the download thread for the files directory and
	 * SitePackageStore.
	 */
	private Context appContext;
	
	/** {@inheritDoc} */
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		int loginActivityId = ResourceHelper.getLayoutId( LoginActivity.this,
				"kg_activity_login" );
		setContentView( loginActivityId );
		appContext = this;
		int loginWebViewId = ResourceHelper.getViewId( LoginActivity.this,
				"core_login_webview" );
		webView = findViewById( loginWebViewId );
		// 禁止显示垂直滚动条
		webView.setVerticalScrollBarEnabled( false );
		WebSettings set = webView.getSettings();
		// 支持`javascipt`
		set.setJavaScriptEnabled( true );
		// 设置默认编码
		set.setDefaultTextEncodingName( "utf-8" );
		// 设置缓存模式:不使用缓存
		set.setCacheMode( WebSettings.LOAD_NO_CACHE );
		// 自适应手机屏幕
		set.setUseWideViewPort( true );
		// 根据内容调整大小
		set.setLoadWithOverviewMode( false );
		// Together with LOAD_NO_CACHE, this makes the page and its scripts be read again from the
		// file rather than from an earlier copy.
		webView.clearCache(true);
		webView.setWebViewClient( new LoginWebViewClient() );
		webView.setWebChromeClient( new LoginChromeClient() );
		// The page reaches only the @JavascriptInterface methods of AndroidMethodProvider, under
		// the name KgSuperCall.
		webView.addJavascriptInterface( new AndroidMethodProvider(), "KgSuperCall" );
		// When getFilesDir() is null the path becomes "/android_login/index.html". The null test
		// below repeats the check, so the bundled asset is used in that case.
		String localFile = "";
		// 添加网络包路径
		if ( null != getFilesDir() )
		{
			localFile = getFilesDir().getAbsolutePath();
		}
		// 添加`html`文件名
		localFile = localFile + "/android_login/index.html";	
		File loginWebFile = new File( localFile );
		if ( ( null != getFilesDir() ) && loginWebFile.exists() )
		{
			webView.loadUrl( "file://" + localFile );
		}
		else
		{
			// 读取assets文件夹里本地已缓存的html文件
			webView.loadUrl( "file:///android_asset/android_login/index.html" );
		}
		// Created before the package request starts and before the page can call startLogin, both
		// of which use it.
		loadingDialog = new LoadingDialog( LoginActivity.this );
		loadingDialog.setMessage( "\u6b63\u5728\u767b\u9646\uff0c\u8bf7\u7a0d\u5019\u2026" );
		// 请求登录网络包
		requestLoginPackage();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			CommonUtil.setLoginCancel(LoginActivity.this);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * shouldOverrideUrlLoading always returns true, so the WebView never follows a link itself.
	 * Only URLs under the two login directories are loaded explicitly; an https link, for example,
	 * is dropped.
	 */
	class LoginWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url )
		{
			// 只在登录页目录内跳转, 外部页面不载入带`KgSuperCall`的WebView
			if ( url.startsWith( "file:///android_asset/android_login/" )
					|| url.startsWith( "file://" + getFilesDir() + "/android_login/" ) )
			{
				view.loadUrl( url );
			}
			return true;
		}
	}
	
	class LoginChromeClient extends WebChromeClient
	{
		/**
		 * Replaces the page's alert with a native dialog showing the same message. Tapping OK
		 * releases the script through result.cancel(), and returning true tells the WebView the
		 * alert was handled.
		 */
		@Override
		public boolean onJsAlert(WebView webView, String url, String message,
				final JsResult result)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());
			builder.setTitle("\u63d0\u793a");
			builder.setMessage(message);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog,
								int which)
						{
							result.cancel();
						}
					});

			builder.show();
			return true;
		}
	}

	/**
	 * The WebView calls these methods on a thread other than the UI thread, which is why every UI
	 * change below goes through runOnUiThread.
	 */
	class AndroidMethodProvider
	{
		/** 获取当前客户端信息 */
		@JavascriptInterface
		public String getAppInfo()
		{
			// Produces the same signed fields that requestLoginPackage and TokenLoginTask send:
			// appid, clientver, mid, clienttime and key. The app key itself is never put in the
			// map; it only enters through the signature.
			HashMap<String, String> hash = new HashMap<String, String>();
			long appId = CommonUtil.getAppId( );
			String appKey = CommonUtil.getAppKey( );
			int clientVer = CommonUtil.getVersionCode( LoginActivity.this );
			String mid = CommonUtil.getDeviceFingerprint( LoginActivity.this );
			String clientTime = String.valueOf( System.currentTimeMillis() / 1000 );
			hash.put( "appid", String.valueOf( appId ) );
			hash.put( "clientver", String.valueOf( clientVer ) );
			hash.put( "mid", mid );
			hash.put( "clienttime", clientTime );
			String signature = CommonUtil.computeSignature( appId, appKey, clientVer, clientTime );
			hash.put( "key", signature );
			return CommonUtil.toJson( hash );
		}
		
		/** 加密给定字符串 */
		@JavascriptInterface
		public String encrypt( String str )
		{
			return CryptoUtil.encrypt( str );
		}
		
		/** 开始登录 */
		@JavascriptInterface
		public void startLogin()
		{
			showLoadingDialog();
		}
		
		/** 处理登陆成功 */
		@JavascriptInterface
		public void handleLoginSuccess( String json )
		{
			// The dialog is hidden first, whatever the payload turns out to be.
			hideLoadingDialog();
			if ( !TextUtils.isEmpty( json ) )
			{
				try
				{
					// A missing or mistyped field makes getString or getInt throw, which ends as
					// ERROR_UNKNOW; the user id must fit an int.
					JSONObject jsonObj = new JSONObject( json );
					final KugouToken kugouToken = new KugouToken();
					kugouToken.setAccessToken( jsonObj.getString( "token" ));
					kugouToken.setUserId( jsonObj.getInt( "userid" ) );
					final UserInfo userInfo = new UserInfo();
					userInfo.setUserId( jsonObj.getInt( "userid" ) );
					userInfo.setUserName( jsonObj.getString( "username" ) );
					userInfo.setNickName( jsonObj.getString( "nickname" ) );
					userInfo.setSex( jsonObj.getInt( "sex" ) );
					userInfo.setUserPic( jsonObj.getString( "pic" ) );
					userInfo.setGrade( jsonObj.getInt( "score" ) );
					userInfo.setVipType( jsonObj.getInt( "vip_type" ) );
					userInfo.setVipBeginTime( jsonObj.getString( "vip_begin_time" ) );
					userInfo.setVipEndTime( jsonObj.getString( "vip_end_time" ) );
					userInfo.setRegTime( jsonObj.getString( "reg_time" ) );
					// Stored with the token so AuthActivity.exchangeThirdPartyToken can later read
					// it from the service and sign third-party token requests.
					final SSOAppInfo ssoAppInfo = CommonUtil.createSSOAppInfo( LoginActivity.this );
					final Bundle data = UserInfoKeeper.convertUserInfoToBundle(userInfo);
					// 绑定`sso`服务
					SSOServiceBinder.BindListener bindListener = new SSOServiceBinder.BindListener() {

						@Override
						public void onSSOServiceBinded(Context context,
								ISSOService service)
						{
							try
							{
								 // The three saves run in this order, and success is reported only
								 // after all of them. A RemoteException at any step reports
								 // ERROR_AUTH_SAVE_TOKEN_FAILED instead, even if earlier saves
								 // already went through.
								 service.saveKugouToken( kugouToken );
								 service.saveUserInfo( userInfo );
								 service.saveSSOAppInfo( ssoAppInfo );
								 CommonUtil.setLoginSuccess( LoginActivity.this, kugouToken, data);
							}
							catch ( RemoteException e)
							{
								CommonUtil.setLoginError(LoginActivity.this, IErrorCode.ERROR_AUTH_SAVE_TOKEN_FAILED);
							}
						}
					};
					SSOServiceBinder.bindSSOService( getApplicationContext(), bindListener );
				}
				catch ( JSONException e)
				{
					CommonUtil.setLoginError(LoginActivity.this, IErrorCode.ERROR_UNKNOW);
				}
			}
			else
			{
				CommonUtil.setLoginError( LoginActivity.this, IErrorCode.ERROR_UNKNOW);
			}
		}
		
		/** 处理登录失败 */
		@JavascriptInterface
		public void handleLoginFailure( String json )
		{
			hideLoadingDialog();
			// An empty payload only hides the dialog and reports nothing. Otherwise the page's
			// error_code is passed through unchanged as the login error.
			if ( !TextUtils.isEmpty( json ) )
			{
				try
				{
					JSONObject jsonObj = new JSONObject( json );
					int errorCode = jsonObj.getInt( "error_code" );
					String errorContent = jsonObj.getString( "error_content" );
					CommonUtil.setLoginError(LoginActivity.this, errorCode);
				}
				catch ( JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		/** 取消登录 */
		@JavascriptInterface
		public void cancel()
		{
			// Posted to the UI thread because bridge calls arrive on another thread.
			runOnUiThread( new Runnable() {
				@Override
				public void run()
				{
					CommonUtil.setLoginCancel(LoginActivity.this);							
				}
			});
		}
	}
	
	/** 显示登录等待条 */
	private void showLoadingDialog()
	{
		final Runnable showRunnable = new Runnable() {
			@Override
			public void run()
			{
				// Checked on the UI thread when the runnable runs, so a call that arrives as the
				// activity closes does not show a dialog.
				if ( ( !isFinishing() ) )
				{
					if ( !loadingDialog.isShowing() )
					{
						loadingDialog.show();
					}
				}
			}
		};
		runOnUiThread( showRunnable );
	}
	
	/** 关闭登录等待条 */
	private void hideLoadingDialog()
	{
		runOnUiThread( new Runnable() {

			@Override
			public void run()
			{
				if ( null != loadingDialog )
				{
					loadingDialog.dismiss();
				}
			}
		});
	}
	/** 请求登录网络包 */
	private void requestLoginPackage()
	{
		// The network check and any download run on this thread; downloadLoginPackage blocks until
		// the file is written.
		new Thread()
		{
			@Override
			public void run()
			{
				long appId = CommonUtil.getAppId( ); 
				String appKey = CommonUtil.getAppKey( ); 
				int clientVer = CommonUtil.getVersionCode( LoginActivity.this );
				String mid = CommonUtil.getDeviceFingerprint( LoginActivity.this );
				String clientTime = String.valueOf( System.currentTimeMillis() / 1000 );
				SitePackageApi checkSitePackageTask = new SitePackageApi();
				SitePackageApi.CheckResponse response = checkSitePackageTask.requestSitePackage( appId, clientVer, mid, clientTime, appKey, "android_login.zip", 0 );
				// A download happens only when the reply is ok, carries a hash, and that hash
				// differs from the stored one. For example, stored "a1" and server "a1" means no
				// download; stored "a1" and server "b2" means a download.
				if ( ( response != null ) && response.isOk()
						&& ( null != response.getHash() )
						&& ( !response.getHash().equals( SitePackageStore.getPackageHash( appContext ) ) ) )
				{
					// 下载网络包
					downloadLoginPackage( appContext, response );
				}
			}
		}.start();
	}
	
	/** 下载登录网络包 */
	private void downloadLoginPackage( Context context,
			SitePackageApi.CheckResponse response )
	{
		// Without a files directory there is nowhere to put the zip, so the update is skipped.
		if ( null == context.getFilesDir() )
		{
			return;
		}
		// 获取内置存储文件夹
		String localPath = context.getFilesDir().getAbsolutePath();
		// 添加网络包名称
		String localFile = localPath + "/android_login.zip";
		FileDownloader task = new FileDownloader();
		boolean isDownloadSucceed = task.downloadFile(localFile, response.getDownUrl() );
		if ( isDownloadSucceed )
		{
			// The new-zip flag and the response, including its hash, are saved only after a
			// successful download. A failed download keeps the old hash, so the next launch tries
			// again.
			SitePackageStore.setHasNewZip( context, true );
			SitePackageStore.saveSitePackage( context, response );
		}
	}
	
}
