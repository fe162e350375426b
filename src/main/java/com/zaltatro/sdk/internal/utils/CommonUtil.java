/*
 * Static helpers shared by the SDK's login and SSO code. They report login or authorization
 * outcomes back to the calling activity as result extras. They gather app identity (id, key, code,
 * version, device fingerprint) from the SDK's AppInfo, or from SSOAppInfoStore when running in the
 * "com.zaltatro.sdk.sso" process, and compute MD5-based request signs and package signature
 * digests. createSSOAppInfo combines these getters into one record, and extractLoginPackage uses
 * SitePackageStore's new-zip flag to unpack a downloaded login bundle on a background thread.
 */
package com.zaltatro.sdk.internal.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.zaltatro.sdk.api.KugouSDK;
import com.zaltatro.sdk.api.entity.AppInfo;
import com.zaltatro.sdk.api.entity.KugouToken;
import com.zaltatro.sdk.internal.entity.SSOAppInfo;
import com.kuyou.framework.utils.FileUtil;
import com.kuyou.framework.utils.MD5Util;

import java.io.File;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtil {

	/**
	 * 检查处理该Intent的Activity所在包的签名是否与给定签名一致
	 * 
	 * @param signature 监测的签名
	 */
	public static boolean isSignatureMatch(Context context, Intent intent,
			String signature) {
		// Resolves the intent to the activity that would handle it and compares the MD5 digest of
		// that activity package's signature with the given value; returns false when no activity
		// resolves.
		PackageManager pkgMgr = context.getPackageManager();
		ResolveInfo info = pkgMgr.resolveActivity(intent, 0);
		if (info != null) {
			String expectedSignature = getPackageSignature(context,
					info.activityInfo.packageName);
			if (expectedSignature.equals(signature)) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * 处理登陆成功的结果
	 * 
	 * @param thirdToken
	 *            酷狗返回LoginActivity的参数
	 * @param thirdData
	 *            第三方登录返回的参数
	 */
	public static void setLoginSuccess(Activity activity,
			KugouToken thirdToken, Bundle thirdData) {
		// All six result helpers use RESULT_OK and finish the activity, so the caller tells
		// outcomes apart only by the state extra: 1 success with "token" and "data", -1 error with
		// "error_code", -2 cancel.
		Intent intent = new Intent();
		intent.putExtra("login_state", 1);
		intent.putExtra("token", thirdToken);
		intent.putExtra("data", thirdData);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}
	
	public static void setLoginError(Activity activity, int errorCode) {
		Intent intent = new Intent();
		intent.putExtra("login_state", -1);
		intent.putExtra("error_code", errorCode);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}
	
	public static void setLoginCancel(Activity activity) {
		Intent intent = new Intent();
		intent.putExtra("login_state", -2);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}
	
	/**
	 * 处理授权成功的结果
	 * 
	 * @param thirdToken
	 *            酷狗返回LoginActivity的参数
	 * @param thirdData
	 *            第三方登录返回的参数
	 */
	public static void setAuthSuccess(Activity activity,
			KugouToken thirdToken, Bundle thirdData) {
		// Same layout as setLoginSuccess but keyed "auth_state", so a caller reading "login_state"
		// will not mistake an authorization result for a login.
		Intent intent = new Intent();
		intent.putExtra("auth_state", 1);
		intent.putExtra("token", thirdToken);
		intent.putExtra("data", thirdData);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}
	
	public static void setAuthError(Activity activity, int errorCode) {
		Intent intent = new Intent();
		intent.putExtra("auth_state", -1);
		intent.putExtra("error_code", errorCode);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}
	
	public static void setAuthCancel(Activity activity) {
		Intent intent = new Intent();
		intent.putExtra("auth_state", -2);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}

	/**
	 * 返回计算的sign值
	 */
	public static String computeSignature(long appId, String appKey,
			int clientver, String clienttime) {
		// Concatenates the fields in the order appId, appKey, clientver, clienttime with no
		// separator and lower-cases the MD5; e.g. appId 1001, key "k", version 3 and time "12345"
		// hash the string "1001k312345", and the receiving side must rebuild the same order.
		return MD5Util.getMd5(
				String.valueOf(appId) + appKey + String.valueOf(clientver)
						+ clienttime).toLowerCase();
	}

	/**
	 * 获取appId
	 */
	public static long getAppId() {
		// Returns 0 when the SDK has no AppInfo set.
		AppInfo info = KugouSDK.getAppInfo();
		if (info != null) {
			return info.getAppId();
		}
		return 0;
	}

	/**
	 * 获取appKey
	 */
	public static String getAppKey() {
		AppInfo info = KugouSDK.getAppInfo();
		if (info != null) {
			return info.getAppKey();
		}
		return "";
	}
	
	/**
	 * 获取应用code
	 */
	public static String getAppCode() {
		// Inside the SSO process the code comes from the record saved by SSOAppInfoStore instead
		// of the in-memory AppInfo; elsewhere "" is returned when no AppInfo is set.
		String processName = SecurityUtil.getCurrentProcessName();
		Context context = KugouSDK.getContext();
		if ("com.zaltatro.sdk.sso".equals(processName)) {
			SSOAppInfo info = SSOAppInfoStore.loadAppInfo(context);
			return info.getCode();
		} else {
			AppInfo info = KugouSDK.getAppInfo();
			if (info != null) {
				return info.getCode();
			}
		}
		return "";
	}

	/**
	 * 获取秘钥
	 */
	public static String getSecretKey(Context context) {
		// Hex-decodes the native getB value and turns the bytes into a String with the default
		// charset.
		return new String(MD5Util.hexStringToByte(SecurityUtil.getB()));
	}

	/**
	 * 获取设备标志，移动设备的imei和mac地址之加密结果；
	 */
	public static String getDeviceFingerprint(Context context) {
		// IMEI
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId needs the phone-state permission and may return null; String.valueOf turns a
		// null into the text "null", so a hash is still produced.
		String imei = tm.getDeviceId();
		// MAC地址
		String mac = getMacAddress(context);
		return MD5Util.getMd5(new StringBuilder(String.valueOf(imei)).append(mac).toString());
	}

	/**
	 * 获取mac地址
	 */
	public static String getMacAddress(Context context) {
		// The MAC is cached in default shared preferences under "mac_addr" after the first
		// non-empty read, so later calls skip WifiManager; failures give "" and are not cached, so
		// they are retried on the next call.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String macAddr = sp.getString("mac_addr", "");
		if (!TextUtils.isEmpty(macAddr)) {
			return macAddr;
		}
		try {
			WifiManager wifiMan = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiMan.getConnectionInfo();
			macAddr = wifiInfo.getMacAddress();
			if (macAddr == null) {
				macAddr = "";
			}
		} catch (Exception e) {
			macAddr = "";
		}
		// 缓存结果
		if (!TextUtils.isEmpty(macAddr)) {
			sp.edit().putString("mac_addr", macAddr).commit();
		}
		return macAddr;
	}

	/**
	 * 返回版本号
	 */
	public static int getVersionCode(Context context) {
		PackageManager pm = context.getPackageManager();
		PackageInfo pi;
		// Stays 0 if the own package cannot be looked up.
		int versionCode = 0;
		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public static String toJson(final HashMap<String, String> mParams) {
		// Every value is stored as a JSON string, an empty map gives "{}", and a null map gives
		// "".
		if (mParams != null && mParams.size() >= 0) {
			JSONObject jsObj = new JSONObject();
			Set<String> keys = mParams.keySet();
			for (String key : keys) {
				try {
					jsObj.put(key, mParams.get(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return jsObj.toString();
		} else {
			return "";
		}
	}

	// 在主线程显示消息中的文字
	private static Handler toastHandler = new Handler(Looper.getMainLooper()) {
		// Only what == 1 is handled: msg.obj must be the String to show, and because the handler
		// runs on the main looper any thread may post to it.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Context context = KugouSDK.getContext();
				Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}
		};
	};

	public static void extractLoginPackage(final Context context) {
		if(null == context.getFilesDir()) return ;
		final String parentPath = context.getFilesDir().getAbsolutePath();
		// The zip and its extracted folder live in the app's files directory; the work starts only
		// when SitePackageStore reports a new zip and the file is present.
		final String zipFilePath = parentPath + "/android_login.zip";
		final String loginFolder = parentPath + "/android_login";
		File f = new File(zipFilePath);
		if (SitePackageStore.hasNewZip(context) && f.exists()) {
			new Thread() {
				@Override
				public void run() {
					try {
						// The old folder is removed before unzipping; if removal fails or unzip
						// throws, the thread returns without clearing the flag, so the next call
						// tries again.
						boolean successed = FileUtil.deleteFile(loginFolder);
						if (successed) {
							ZipUtil.unzip(zipFilePath, parentPath);
						} else {
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
					// Cleared only after a successful unzip, so the same zip is not extracted
					// twice.
					SitePackageStore.setHasNewZip(context, false);
				}
			}.start();
		}
	}

	/**
	 * 通过包名获取包信息
	 */
	public static PackageInfo getInstalledPackageInfo(Context context, String pkgName) {
		try {
			// Returns null instead of throwing when the package is not installed.
			return context.getPackageManager().getPackageInfo(pkgName, 0);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 获取包的签名
	 */
	public static String getPackageSignature(Context context, String packageName) {
		try {
			// Returns the MD5 of the first signature whose digest is non-empty; any failure,
			// including a missing package, gives "".
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					packageName, PackageManager.GET_SIGNATURES);
			for (Signature signature : pinfo.signatures) {
				String signatureStr = MD5Util.getMd5(signature.toByteArray());
				if (!TextUtils.isEmpty(signatureStr)) {
					return signatureStr;
				}
			}
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * 获取SDK版本
	 */
	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * 从context中初始化SSOAppInfo对象
	 */
	public static SSOAppInfo createSSOAppInfo(Context context) {
		// Collects the current app's identity into one record that SSOAppInfoStore can persist for
		// the SSO process; getAppCode reads from that store when this runs inside the SSO process.
		SSOAppInfo info = new SSOAppInfo();
		info.setAppId(getAppId());
		info.setAppKey(getAppKey());
		info.setMachineSN(getDeviceFingerprint(context));
		info.setVersionCode(getVersionCode(context));
		info.setPackageName(context.getPackageName());
		info.setCode(getAppCode());
		return info;
	}
}
