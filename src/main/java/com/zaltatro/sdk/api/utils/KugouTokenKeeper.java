/*
 * Persists a token's user id and access token in one shared-preferences file so that they outlast
 * the process. writeKugouToken stores both values, readKugouToken builds a new token object from
 * them, and clear empties the file. The three static methods share only the file name and the two
 * keys.
 */
package com.zaltatro.sdk.api.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaltatro.sdk.api.entity.KugouToken;

public class KugouTokenKeeper
{

    private static final String PREFERENCES_NAME = "com_zaltatro_sdk_token";

    private static final String KEY_USER_ID = "user_id";

    private static final String KEY_ACCESS_TOKEN = "access_token";

    /**
     * 保存KugouToken
     * 
     * @param context
     * @param kugouToken
     * @return void
     */
    public static void writeKugouToken(Context context, KugouToken kugouToken)
    {
        if (null == context || null == kugouToken)
        {
            return;
        }
        // commit() blocks until the values are written; its boolean result is not checked.
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(KEY_USER_ID, kugouToken.getUserId());
        editor.putString(KEY_ACCESS_TOKEN, kugouToken.getAccessToken());
        editor.commit();
    }

    /**
     * 读取保存的KugouToken
     * 
     * @param context
     * @return KugouToken
     */
    public static KugouToken readKugouToken(Context context)
    {
        if (null == context)
        {
            return null;
        }
        // Never returns null when context is non-null. With nothing saved, as on first run or
        // after clear, the token has user id 0 and an empty access token.
        KugouToken kugouToken = new KugouToken();
        SharedPreferences pref = context
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
        kugouToken.setUserId(pref.getLong(KEY_USER_ID, 0));
        kugouToken.setAccessToken(pref.getString(KEY_ACCESS_TOKEN, ""));
        return kugouToken;
    }

    /**
     * 清除保存的KugouToken
     * 
     * @param context
     * @return void
     */
    public static void clear(Context context)
    {
        if (null == context)
        {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor editor = pref.edit();
        // Removes both keys together, since they are the only entries this class writes to the
        // file.
        editor.clear();
        editor.commit();
    }

}
