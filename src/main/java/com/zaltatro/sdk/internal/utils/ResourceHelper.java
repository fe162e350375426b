/*
 * Looks up resource ids by name in the running app's own package, where the merged resources live.
 * getIdentifier gives 0 when no resource of that name and type exists.
 */
package com.zaltatro.sdk.internal.utils;

import android.content.Context;

/**
 * 按名称查找资源id（资源合并进宿主应用的包里）
 */
public class ResourceHelper {

	public static int getLayoutId(Context context, String name) {
		return getId(context, name, "layout");
	}

	public static int getViewId(Context context, String name) {
		return getId(context, name, "id");
	}

	private static int getId(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
