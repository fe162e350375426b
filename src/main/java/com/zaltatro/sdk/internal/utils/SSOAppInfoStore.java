/*
 * Persists an SSOAppInfo record in the "com_zaltatro_sdk_appinfo" preferences under the keys
 * "key1" to "key6", so the SSO process can read the identity that another process saved.
 * saveAppInfo and loadAppInfo must stay symmetric: the package name is encrypted by SecurityUtil
 * and hex-encoded on write, then hex-decoded and decrypted on read.
 */
package com.zaltatro.sdk.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaltatro.sdk.internal.entity.SSOAppInfo;
import com.kuyou.framework.utils.MD5Util;

/**
 * SSO应用信息保存和读取
 * 
 */
public class SSOAppInfoStore {

	// 保存
	public static void saveAppInfo(Context context, SSOAppInfo info) {
		// Null input is ignored without writing anything.
		if (context == null || info == null) {
			return;
		}
		SharedPreferences pref = context.getSharedPreferences("com_zaltatro_sdk_appinfo",
				Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong("key1", info.getAppId());
		editor.putString("key2", info.getAppKey());
		editor.putString("key3", info.getCode());
		editor.putInt("key4", info.getVersionCode());
		//保存设备标识
		editor.putString("key5", info.getMachineSN());
		//加密保存包名
		final String pkgName = MD5Util.toHexString(SecurityUtil.encrypt(info.getPackageName()).getBytes());
		editor.putString("key6", pkgName);
		editor.commit();
	}

	// 读取
	public static SSOAppInfo loadAppInfo(Context context) {
		// A null context gives null; a missing record gives an info filled with 0 and "" defaults.
		if (context == null) {
			return null;
		}
		SSOAppInfo info = new SSOAppInfo();
		SharedPreferences pref = context.getSharedPreferences("com_zaltatro_sdk_appinfo",
				Context.MODE_MULTI_PROCESS);
		info.setAppId(pref.getLong("key1", 0));
		info.setAppKey(pref.getString("key2", ""));
		info.setCode(pref.getString("key3", ""));
		info.setVersionCode(pref.getInt("key4", 0));
		info.setMachineSN(pref.getString("key5", ""));
		final String pkgName = SecurityUtil.decrypt(new String(MD5Util.hexStringToByte(pref.getString("key6", ""))));
		info.setPackageName(pkgName);
		return info;
	}
	
	// 清空
	public static void clearAppInfo(Context context) {
		if (context == null) {
			return ;
		}
		SharedPreferences pref = context.getSharedPreferences("com_zaltatro_sdk_appinfo",
				Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}
}
