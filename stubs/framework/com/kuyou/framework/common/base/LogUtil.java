/*
 * Stand-in for the maker's framework class of this name (the framework itself can't be had):
 * only the members that the SDK calls, doing the real work.
 */
package com.kuyou.framework.common.base;

import android.util.Log;

public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
