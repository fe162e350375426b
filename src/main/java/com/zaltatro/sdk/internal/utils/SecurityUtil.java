/*
 * Loads the native "sdkkeys" library, whose getA, getB and getC supply key material. encrypt and
 * decrypt pass text through CipherUtil with the hex-decoded getA key. getSignature fetches a
 * package hash from the server through PackageHashApi and caches it per package, while
 * getLocalSignature digests the installed package's signature. Both take identity from
 * SSOAppInfoStore in the "com.zaltatro.sdk.sso" process and from CommonUtil otherwise, so the SSO
 * process signs for the app that saved its info.
 */
package com.zaltatro.sdk.internal.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.zaltatro.sdk.api.KugouSDK;
import com.zaltatro.sdk.internal.api.PackageHashApi;
import com.zaltatro.sdk.internal.entity.SSOAppInfo;
import com.kuyou.framework.utils.MD5Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SecurityUtil {
	
	static {
		System.loadLibrary("sdkkeys");
	}
	
	public static native String getA();
	
	public static native String getB();
	
	public static native String getC();
	
	//包名签名和hash值的映射
	private static HashMap<String , String> signatureCache = new HashMap<String , String>();
	
	/**
	 * 获取签名，有可能会阻塞一段时间
	 */
	public static synchronized String getSignature() {
		// Current time in whole seconds, sent with the hash request.
		String clientTime = String.valueOf(System.currentTimeMillis() / 1000);
		long appId = 0;
		String appKey ="";
		int clientVer = 0;
		String mid = "";
		String pkgName = "";
		String processName = getCurrentProcessName();
		Context context = KugouSDK.getContext();
		if ("com.zaltatro.sdk.sso".equals(processName)) {
			SSOAppInfo info = SSOAppInfoStore.loadAppInfo(context);
			appId = info.getAppId();
			appKey = info.getAppKey();
			clientVer = info.getVersionCode();
			mid = info.getMachineSN();
			pkgName = info.getPackageName();
		} else {
			appId = CommonUtil.getAppId();
			clientVer = CommonUtil.getVersionCode(context);
			mid = CommonUtil.getDeviceFingerprint(context);
			appKey = CommonUtil.getAppKey();
			pkgName = context.getPackageName();
		}
		// Only successful non-empty hashes are cached, so a failed request returns "" and is
		// retried next time; the network request runs while holding the class lock and blocks
		// other callers.
		if (!signatureCache.containsKey(pkgName) || signatureCache.get(pkgName) == null) {
			PackageHashApi hashApi = new PackageHashApi();
			PackageHashApi.HashResponse response = hashApi.requestPackageHash(appId, clientVer, mid, clientTime, appKey, pkgName);
			if (response != null && response.isOk()) {
				String hash = response.getHash();
				if (!TextUtils.isEmpty(hash)) {
					signatureCache.put(pkgName, hash);
					return hash;
				}
			}
		} else {
			return signatureCache.get(pkgName);
		}
		return "";
	}
	
	public static String getLocalSignature() {
		String processName = getCurrentProcessName();
		Context context = KugouSDK.getContext();
		String pkgName = "";
		if ("com.zaltatro.sdk.sso".equals(processName)) {
			SSOAppInfo info = SSOAppInfoStore.loadAppInfo(context);
			pkgName = info.getPackageName();
		} else {
			pkgName = context.getPackageName();
		}
		return CommonUtil.getPackageSignature(context, pkgName);
	}
	
	public static String encrypt(String plainText) {
		return CipherUtil.encrypt(plainText,
				new String(MD5Util.hexStringToByte(getA())));
	}
	public static String decrypt(String cipherText) {
		return CipherUtil.decrypt(cipherText,
				new String(MD5Util.hexStringToByte(getA())));
	}
	
	/**
	 * Matches this process id against the running processes and returns "" if none matches, which
	 * the callers treat as not being the SSO process.
	 */
	public static String getCurrentProcessName() {
		final Context context = KugouSDK.getContext();
		final int pid = android.os.Process.myPid();
		final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningAppProcessInfo> infos = manager.getRunningAppProcesses();
		if (infos != null && infos.size() > 0) {
			for (ActivityManager.RunningAppProcessInfo info : infos) {
				if (info.pid == pid) {
					return info.processName;
				}
			}
		}
		return "";
	}
}
