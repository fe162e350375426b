/*
 * Checks that the running app's signing signature matches a hash fetched from the server before it
 * opens the login screen, then passes the login outcome on through CommonUtil. onCreate makes the
 * window transparent, builds the loading dialog and queues the request on the worker thread. The
 * background handler asks the UI thread to show the dialog, calls PackageHashApi and posts back
 * either the hash or a failure message. The UI handler compares the hashes and either starts
 * LoginActivity for a result or reports an error. onActivityResult maps the returned login_state
 * to success, error or cancel.
 */
package com.zaltatro.sdk.internal.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import com.zaltatro.sdk.api.IErrorCode;
import com.zaltatro.sdk.api.entity.KugouToken;
import com.zaltatro.sdk.internal.api.PackageHashApi;
import com.zaltatro.sdk.internal.utils.CommonUtil;
import com.zaltatro.sdk.internal.widgets.LoadingDialog;
import com.kuyou.framework.common.base.BaseWorkerActivity;

/**
 * 数据验证界面
 */
public class ValidateActivity extends BaseWorkerActivity {

    /**
     * Ties the LoginActivity result back to this screen in onActivityResult; it is the same value
     * passed to startActivityForResult.
     */
    private final int loginRequestCode = 256;

    private LoadingDialog loadingDialog;

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		if (CommonUtil.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB){
			// setFinishOnTouchOutside only exists from Honeycomb on, hence the version guard; it
			// stops a touch outside the window from closing the screen while verification runs.
			setFinishOnTouchOutside(false);
		}
        
    	loadingDialog = new LoadingDialog(this);
    	loadingDialog.setMessage("正在连接，请稍候...");

		// The hash request is a network call, so it is queued to the worker thread instead of
		// running in onCreate.
		sendEmptyBackgroundMessage(MSG_VERIFY_REQUEST);
    }

	/**
	 * UI message codes 32 to 34 and the background code 48 are distinct, so the two handlers'
	 * switches never match each other's messages.
	 */
	private final int MSG_SHOW_DIALOG = 32;
	private final int MSG_CHECK_SIGNATURE = 33;
	private final int MSG_VERIFY_ERROR = 34;
	
	@Override
	protected void handleUiMessage(Message msg) {
		// A reply can arrive after the screen is closing, and showing or dismissing the dialog
		// then would touch a window that is going away.
		if(isFinishing()){
			return;
		}
		super.handleUiMessage(msg);
		switch(msg.what){
			case MSG_SHOW_DIALOG:{
		    	if (!loadingDialog.isShowing()) {
		            loadingDialog.show();
		        }
				break;
			}
			case MSG_CHECK_SIGNATURE:{
			    if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				
				// Only a String hash is compared; any other payload leaves the dialog dismissed
				// and reports no result at all.
				if (msg.obj != null && msg.obj instanceof String) {
					String resHash = (String) msg.obj;
					String localHash = CommonUtil.getPackageSignature(this, getPackageName());
					
					// Exact, case-sensitive string comparison; only an identical hash opens the
					// login screen.
					if(localHash.equals(resHash)){
						Intent intent = new Intent();
						intent.setClass(this, LoginActivity.class);
						startActivityForResult(intent, loginRequestCode);
					}else{
						CommonUtil.setLoginError(this, IErrorCode.ERROR_LOGIN_APP_UNREGISTER); // signature is illegal
					}
				}
				break;
			}
			case MSG_VERIFY_ERROR:{
			    if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtil.setLoginError(this, IErrorCode.ERROR_AUTH_GET_SIGNATURE_FAILED);
				break;
			}
		}
	}
	
	private final int MSG_VERIFY_REQUEST = 48;
	@Override
	protected void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		switch(msg.what){
			case MSG_VERIFY_REQUEST:{
				// This handler runs on the worker thread, so the dialog is shown by posting to the
				// UI thread.
				sendEmptyUiMessage(MSG_SHOW_DIALOG);
				
				long appid = CommonUtil.getAppId();
				int ver = CommonUtil.getVersionCode(this);
				String mid = CommonUtil.getDeviceFingerprint(this);
				// Seconds since the epoch as text, for example 1234567 ms becomes "1234".
				String time = String.valueOf(System.currentTimeMillis()/1000);
				String appKey = CommonUtil.getAppKey();
				PackageHashApi api = new PackageHashApi();
				PackageHashApi.HashResponse response = api.requestPackageHash(appid, ver, mid, time, appKey, getPackageName());
				
				// A null response and a response whose status is not 1 both end in
				// ERROR_AUTH_GET_SIGNATURE_FAILED.
				if(response!=null && response.isOk()){
					String hash = response.getHash();
					Message msgData = new Message();
					msgData.what = MSG_CHECK_SIGNATURE;
					msgData.obj = hash;
					sendUiMessage(msgData);
				}else{
					sendEmptyUiMessage(MSG_VERIFY_ERROR);
				}
				break;
			}
		}
	}
	// 获取前台Activity返回的结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK reply to the login request is handled; any other result code reports
		// nothing from here.
		if (resultCode == Activity.RESULT_OK && requestCode == loginRequestCode) {
			// Defaults to 0 when the extra is missing, which matches no case, so nothing is
			// reported.
			int result = data.getIntExtra("login_state", 0);
			switch (result) {
				case 1: {
					KugouToken kugouToken = data.getParcelableExtra("token");
					Bundle userBundle = data.getBundleExtra("data");
					CommonUtil.setLoginSuccess(this, kugouToken, userBundle);
					break;
				}
				case -1: {
					int error = data.getIntExtra("error_code", 0);
					CommonUtil.setLoginError(this, error);
					break;
				}
				case -2:{
					CommonUtil.setLoginCancel(this);
					break;
				}
			}
		}
	}
	
}
