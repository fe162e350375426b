/*
 * Keeps site package state in the "com_zaltatro_sdk_site_package" preferences: the version and
 * hash from a SitePackageApi check response, and the "has_new_zip" flag.
 * CommonUtil.extractLoginPackage reads that flag before unpacking and clears it after success.
 * Each method opens the preferences itself, and writes use commit, so they are stored before
 * returning.
 */
package com.zaltatro.sdk.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaltatro.sdk.internal.api.SitePackageApi;

/**
 * 网站站点包保存和读取
 * 
 */
public class SitePackageStore {

	public static String getPackageHash(Context context) {
		SharedPreferences pref = context.getSharedPreferences("com_zaltatro_sdk_site_package",
				Context.MODE_APPEND);
		// Gives "" when no site package has been saved.
		return pref.getString("package_hash", "");
	}

	public static void setHasNewZip(Context context, boolean hasNewZip) {
		SharedPreferences pref = context.getSharedPreferences("com_zaltatro_sdk_site_package",
				Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("has_new_zip", hasNewZip).commit();
	}

	public static boolean hasNewZip(Context context) {
		SharedPreferences pref = context.getSharedPreferences("com_zaltatro_sdk_site_package",
				Context.MODE_APPEND );
		return pref.getBoolean("has_new_zip", false);
	}

	public static void saveSitePackage(Context context, SitePackageApi.CheckResponse resp) {
		SharedPreferences pref = context.getSharedPreferences("com_zaltatro_sdk_site_package",
				Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("site_package_version", resp.getSitePackageVersion());
		editor.putString("package_hash", resp.getHash());
		editor.commit();
	}
}
