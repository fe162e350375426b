/*
 * Runs single sign-on for the third-party app described by the "appInfo" extra. It binds the SSO
 * service, asks it to sign on, and reports the outcome through CommonUtil's auth callbacks. If the
 * service reports an error, it starts an activity for a result: either the login activity of the
 * installed package com.zaltatro.android, when that package's signature matches, or
 * ValidateActivity. onActivityResult turns the returned login_state into success, error or cancel.
 * A success from the external login binds the service again and, on a worker thread, exchanges the
 * stored session for a third-party token.
 */
package com.zaltatro.sdk.internal.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.zaltatro.sdk.api.IErrorCode;
import com.zaltatro.sdk.api.entity.AppInfo;
import com.zaltatro.sdk.api.entity.KugouToken;
import com.zaltatro.sdk.api.interfaces.OnSSOListener;
import com.zaltatro.sdk.internal.api.ThirdTokenApi;
import com.zaltatro.sdk.internal.entity.SSOAppInfo;
import com.zaltatro.sdk.internal.service.ISSOService;
import com.zaltatro.sdk.internal.utils.CommonUtil;
import com.zaltatro.sdk.internal.utils.SSOListenerAdapter;
import com.zaltatro.sdk.internal.utils.SSOServiceBinder;
import com.zaltatro.sdk.internal.widgets.LoadingDialog;
import com.kuyou.framework.common.base.BaseWorkerActivity;

public class AuthActivity extends BaseWorkerActivity
{
	private AppInfo appInfo;
	private LoadingDialog loadingDialog;
	/**
	 * Request codes tell onActivityResult which launched activity answered, because the two
	 * successes are handled differently.
	 */
	private final int loginRequestCode = 1;
	private final int validateRequestCode = 2;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		// setFinishOnTouchOutside only exists from API 11. Turning it off keeps a tap outside the
		// transparent window from closing the activity without any auth result being reported.
		if (CommonUtil.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
		{
			setFinishOnTouchOutside(false);
		}
		// This AppInfo is sent to startSingleSignOn and forwarded to the external login. Its app
		// id and key are also the third-party credentials in exchangeThirdPartyToken.
		this.appInfo = getIntent().getParcelableExtra("appInfo");
		loadingDialog = new LoadingDialog(AuthActivity.this);
		loadingDialog.setMessage("\u6b63\u5728\u767b\u9646\u670d\u52a1\u5668...");
		Context appContext = getApplicationContext();
		SSOServiceBinder.BindListener bindListener = new SSOServiceBinder.BindListener()
		{
			
			@Override
			public void onSSOServiceBinded(Context context, ISSOService service)
			{
				try
				{
					// The bind callback can arrive after the user has left; returning here avoids
					// showing a dialog on a finishing window and starting a sign-on nobody waits
					// for.
					if (AuthActivity.this.isFinishing())
					{
						return;
					}
					if (!loadingDialog.isShowing())
					{
						loadingDialog.show();
					}
					OnSSOListener listener = new OnSSOListener()
					{
						
						@Override
						public void onError(int errorCode)
						{
							if (loadingDialog.isShowing())
							{
								loadingDialog.dismiss();
							}
							// The error code is not inspected: every sign-on error falls back to
							// an interactive login whose answer comes back through
							// onActivityResult.
							Context appContext = getApplicationContext();
							boolean useKugouAuth = false;
							final String kugouPackageName = "com.zaltatro.android";
							PackageInfo pi = CommonUtil.getInstalledPackageInfo(appContext, kugouPackageName);
							if (pi != null)
							{
								// The external login is used only when the package is installed
								// and CommonUtil.isSignatureMatch accepts the intent against the
								// value from getSecretKey; otherwise ValidateActivity is used.
								String kugouSignature = CommonUtil.getSecretKey(appContext);
								Intent intent = new Intent();
								intent.setAction("com.zaltatro.android.action.login_by_sdk");
								intent.addCategory("android.intent.category.DEFAULT");
								intent.setPackage(kugouPackageName);
								if (CommonUtil.isSignatureMatch(appContext, intent, kugouSignature))
								{
									useKugouAuth = true;
								}
							}
							if (useKugouAuth)
							{
								// 唤起酷狗获取token
								Intent intent = new Intent();
								intent.setAction("com.zaltatro.android.action.login_by_sdk");
								intent.addCategory("android.intent.category.DEFAULT");
								intent.setPackage(kugouPackageName);
								intent.putExtra("appInfo", AuthActivity.this.appInfo);
								startActivityForResult(intent, loginRequestCode);
							}
							else
							{
								// 唤起`ui`服务端验证登录
								Intent validateIntent = new Intent();
								validateIntent.setClass(appContext, ValidateActivity.class);
								startActivityForResult(validateIntent, validateRequestCode);
							}
						}
						
						@Override
						public void onComplete(KugouToken kugouToken, Bundle data)
						{
							if (loadingDialog.isShowing())
							{
								loadingDialog.dismiss();
							}
							// Silent sign-on succeeded, so the token and data from the service are
							// reported directly with no activity in between.
							CommonUtil.setAuthSuccess(AuthActivity.this, kugouToken, data);
						}
					};
					SSOListenerAdapter implListener = new SSOListenerAdapter(
							listener);
					service.startSingleSignOn(appInfo, implListener);
				}
				catch (Exception e)
				{
					if (loadingDialog.isShowing())
					{
						loadingDialog.dismiss();
					}
					CommonUtil.setAuthError(AuthActivity.this, IErrorCode.ERROR_SSO_LOGIN_FAILED);
				}
			}
		};
		// 绑定`sso`服务
		SSOServiceBinder.bindSSOService(appContext, bindListener);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Cancel is reported before the default handling closes the activity, so the caller
			// always hears about a back press.
			CommonUtil.setAuthCancel(AuthActivity.this);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results other than RESULT_OK, or from unknown request codes, are ignored. A login_state
		// other than -1, -2 or 1 (0 when the extra is missing) reports nothing either.
		if (resultCode == Activity.RESULT_OK && (requestCode == loginRequestCode || requestCode == validateRequestCode))
		{
			int login_state = data.getIntExtra("login_state", 0);
			switch (login_state)
			{
				case -1:// 登录失败
				{
					// A missing error_code is reported as 0.
					int errorCode = data.getIntExtra("error_code", 0);
					CommonUtil.setAuthError(AuthActivity.this, errorCode);
				}
					break;
				case -2:// 登录取消
				{
					CommonUtil.setAuthCancel(AuthActivity.this);
				}
					break;
				case 1:// 登录成功
				{
					KugouToken kugouToken = data.getParcelableExtra("token");
					Bundle userData = data.getBundleExtra("data");
					// A token from the external login is not handed back as is; it is exchanged
					// for a third-party token first. A token from ValidateActivity is reported
					// unchanged.
					if (requestCode == loginRequestCode)
					{
						if (!loadingDialog.isShowing())
						{
							loadingDialog.show();
						}
						exchangeThirdPartyToken(userData);
					}
					else
					{
						CommonUtil.setAuthSuccess(AuthActivity.this, kugouToken, userData);
					}
				}
					break;
			}
		}
	}
	
	/**
	 * Reads the stored token and SSOAppInfo from the service and signs the request with those host
	 * credentials. The request names this app's id and key as the target. On success it reports a
	 * new KugouToken with the same user id and the returned third-party token, passing userData
	 * through unchanged.
	 */
	private void exchangeThirdPartyToken(final Bundle userData)
	{
		SSOServiceBinder.BindListener bindListener = new SSOServiceBinder.BindListener()
		{
			
			@Override
			public void onSSOServiceBinded(Context context, ISSOService service)
			{
				try
				{
					KugouToken ssoKugouToken = service.readKugouToken();
					SSOAppInfo ssoAppInfo = service.readSSOAppInfo();
					final long appId = ssoAppInfo.getAppId();
					final String appKey = ssoAppInfo.getAppKey();
					final String publicKey = ssoAppInfo.getCode();
					final int clientVer = ssoAppInfo.getVersionCode();
					final String machineSN = ssoAppInfo.getMachineSN();
					// Seconds since the epoch, so 5000 ms gives "5".
					final String clientTime = String.valueOf(System.currentTimeMillis() / 1000);
					final long userId = ssoKugouToken.getUserId();
					final String token = ssoKugouToken.getAccessToken();
					final long thirdAppId = appInfo.getAppId();
					final String thirdAppKey = appInfo.getAppKey();
					// Every value the worker needs was copied into finals above, so the thread
					// makes no calls on the service.
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							ThirdTokenApi getThirdToken = new ThirdTokenApi();
							ThirdTokenApi.ThirdTokenResponse thirdResp = getThirdToken.requestThirdToken(appId, clientVer, machineSN, clientTime, appKey, publicKey, userId, token, thirdAppId, thirdAppKey);
							// A null response (request failed) and a response that is not ok both
							// end as ERROR_SSO_GET_THIRD_TOKEN_FAILED.
							if (thirdResp != null && thirdResp.isOk())
							{
								KugouToken thirdToken = new KugouToken();
								thirdToken.setUserId(userId);
								thirdToken.setAccessToken(thirdResp.getThirdToken());
								CommonUtil.setAuthSuccess(AuthActivity.this, thirdToken, userData);
							}
							else
							{
								CommonUtil.setAuthError(AuthActivity.this, IErrorCode.ERROR_SSO_GET_THIRD_TOKEN_FAILED);
							}
							Runnable hideRunnable = new Runnable()
							{
								@Override
								public void run()
								{
									if (loadingDialog.isShowing())
									{
										loadingDialog.dismiss();
									}
								}
							};
							// This code runs on the worker thread, so the dialog is dismissed on
							// the UI thread.
							runOnUiThread(hideRunnable);
						}
						
					}).start();
				}
				catch (Exception e)
				{
					// Reached when a service read throws, or when a null token or app info makes
					// the field reads fail.
					CommonUtil.setAuthError(AuthActivity.this, IErrorCode.ERROR_SSO_GET_THIRD_TOKEN_FAILED);
				}
			}
		};
		// 绑定`sso`服务
		SSOServiceBinder.bindSSOService(getApplicationContext(), bindListener);
	}
}
