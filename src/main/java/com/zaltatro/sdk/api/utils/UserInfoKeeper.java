/*
 * Saves a UserInfo to one shared-preferences file and reads it back, and converts UserInfo to and
 * from a Bundle. The preferences and the Bundle use the same KEY_ constants. So a Bundle made by
 * convertUserInfoToBundle can go straight to the Bundle overload of writeUserInfo, which converts
 * it and then calls the UserInfo overload. Renaming a key changes both formats at once and leaves
 * values saved under the old name unread. For a non-null context, readUserInfo never returns null;
 * missing entries come back as defaults.
 */
package com.zaltatro.sdk.api.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.zaltatro.sdk.api.entity.UserInfo;

public class UserInfoKeeper
{

    /**
     * A separate file from the token store, so this class's clear leaves the saved token in place,
     * and the token's clear leaves the profile in place.
     */
    private static final String PREFERENCES_NAME = "com_zaltatro_sdk_user";

    private static final String KEY_USER_ID = "user_id";

    private static final String KEY_USER_NAME = "user_name";

    private static final String KEY_NICK_NAME = "nick_name";

    private static final String KEY_SEX = "sex";

    private static final String KEY_USER_PIC = "user_pic";

    private static final String KEY_GRADE = "grade";

    private static final String KEY_VIP_TYPE = "vip_type";

    private static final String KEY_VIP_BEGIN_TIME = "vip_begin_time";

    private static final String KEY_VIP_END_TIME = "vip_end_time";

    private static final String KEY_REG_TIME = "reg_time";

    private static final String KEY_TRUE_NAME = "true_name";

    private static final String KEY_PROVINCE = "province";

    private static final String KEY_CITY = "city";

    private static final String KEY_MEMO = "memo";

    private static final String KEY_SIGNATURE = "signature";
    
    private static final String KEY_LAST_LOGIN_TIME = "last_login_time";
    
    private static final String KEY_BIRTHDAY = "birthday";

    /**
     * 保存UserInfo
     * 
     * @param context
     * @param userInfo
     * @return void
     */
    public static void writeUserInfo(Context context, UserInfo userInfo)
    {
        // Null input is ignored without touching what is already saved.
        if (null == context || null == userInfo)
        {
            return;
        }

        SharedPreferences pref = context
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(KEY_USER_ID, userInfo.getUserId());
        // Passing a null string to putString removes that key. So a field that is null here reads
        // back from readUserInfo as an empty string.
        editor.putString(KEY_USER_NAME, userInfo.getUserName());
        editor.putString(KEY_NICK_NAME, userInfo.getNickName());
        editor.putInt(KEY_SEX, userInfo.getSex());
        editor.putString(KEY_USER_PIC, userInfo.getUserPic());
        editor.putInt(KEY_GRADE, userInfo.getGrade());
        editor.putInt(KEY_VIP_TYPE, userInfo.getVipType());
        editor.putString(KEY_VIP_BEGIN_TIME, userInfo.getVipBeginTime());
        editor.putString(KEY_VIP_END_TIME, userInfo.getVipEndTime());
        editor.putString(KEY_REG_TIME, userInfo.getRegTime());
        editor.putString(KEY_TRUE_NAME, userInfo.getTrueName());
        editor.putString(KEY_PROVINCE, userInfo.getProvince());
        editor.putString(KEY_CITY, userInfo.getCity());
        editor.putString(KEY_MEMO, userInfo.getMemo());
        editor.putString(KEY_SIGNATURE, userInfo.getSignature());
        editor.putString(KEY_LAST_LOGIN_TIME, userInfo.getLastLoginTime());
        editor.putString(KEY_BIRTHDAY, userInfo.getBirthday());
        // Applies all seventeen changes together and blocks until they are written; the returned
        // result is not checked.
        editor.commit();
    }

    public static void writeUserInfo(Context context, Bundle bundle)
    {
        if (null == context || null == bundle)
        {
            return;
        }
        // Keys absent from the bundle take Bundle's defaults: 0 for the id and int fields, null
        // for strings. So an incomplete bundle saves sex, grade and vipType as 0, not the -1 that
        // readUserInfo uses for missing entries.
        UserInfo userInfo = convertBundleToUserInfo(bundle);
        writeUserInfo(context, userInfo);
    }

    /**
     * 读取保存的UserInfo
     * 
     * @param context
     * @return UserInfo
     */
    public static UserInfo readUserInfo(Context context)
    {
        if (null == context)
        {
            return null;
        }
        // Defaults for keys never written are id 0, -1 for sex, grade and vipType, and an empty
        // string for every string. For example, right after clear() the result has userId 0 and an
        // empty nickName, not null.
        UserInfo userInfo = new UserInfo();
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_MULTI_PROCESS);
        userInfo.setUserId(pref.getLong(KEY_USER_ID, 0));
        userInfo.setUserName(pref.getString(KEY_USER_NAME, ""));
        userInfo.setNickName(pref.getString(KEY_NICK_NAME, ""));
        userInfo.setSex(pref.getInt(KEY_SEX, -1));
        userInfo.setUserPic(pref.getString(KEY_USER_PIC, ""));
        userInfo.setGrade(pref.getInt(KEY_GRADE, -1));
        userInfo.setVipType(pref.getInt(KEY_VIP_TYPE, -1));
        userInfo.setVipBeginTime(pref.getString(KEY_VIP_BEGIN_TIME, ""));
        userInfo.setVipEndTime(pref.getString(KEY_VIP_END_TIME, ""));
        userInfo.setRegTime(pref.getString(KEY_REG_TIME, ""));
        userInfo.setTrueName(pref.getString(KEY_TRUE_NAME, ""));
        userInfo.setProvince(pref.getString(KEY_PROVINCE, ""));
        userInfo.setCity(pref.getString(KEY_CITY, ""));
        userInfo.setMemo(pref.getString(KEY_MEMO, ""));
        userInfo.setSignature(pref.getString(KEY_SIGNATURE, ""));
        userInfo.setLastLoginTime(pref.getString(KEY_LAST_LOGIN_TIME, ""));
        userInfo.setBirthday(pref.getString(KEY_BIRTHDAY, ""));
        
        return userInfo;
    }

    /**
     * 清除保存的UserInfo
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
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_APPEND);
        SharedPreferences.Editor editor = pref.edit();
        // Removes every key in this file, so the next readUserInfo returns only defaults.
        editor.clear();
        editor.commit();
    }

    /**
     * userInfo must not be null, since it is dereferenced directly. Null strings stay as null
     * entries in the bundle, unlike the preferences path, where they remove the key.
     */
    public static Bundle convertUserInfoToBundle(UserInfo userInfo)
    {
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_USER_ID, userInfo.getUserId());
        bundle.putString(KEY_USER_NAME, userInfo.getUserName());
        bundle.putString(KEY_NICK_NAME, userInfo.getNickName());
        bundle.putInt(KEY_SEX, userInfo.getSex());
        bundle.putString(KEY_USER_PIC, userInfo.getUserPic());
        bundle.putInt(KEY_GRADE, userInfo.getGrade());
        bundle.putInt(KEY_VIP_TYPE, userInfo.getVipType());
        bundle.putString(KEY_VIP_BEGIN_TIME, userInfo.getVipBeginTime());
        bundle.putString(KEY_VIP_END_TIME, userInfo.getVipEndTime());
        bundle.putString(KEY_REG_TIME, userInfo.getRegTime());
        bundle.putString(KEY_TRUE_NAME, userInfo.getTrueName());
        bundle.putString(KEY_PROVINCE, userInfo.getProvince());
        bundle.putString(KEY_CITY, userInfo.getCity());
        bundle.putString(KEY_MEMO, userInfo.getMemo());
        bundle.putString(KEY_SIGNATURE, userInfo.getSignature());
        bundle.putString(KEY_LAST_LOGIN_TIME, userInfo.getLastLoginTime());
        bundle.putString(KEY_BIRTHDAY, userInfo.getBirthday());
        
        return bundle;
    }
    
    /**
     * bundle must not be null; the Bundle overload of writeUserInfo checks this before calling.
     * Each getter falls back to Bundle's default when a key is missing or holds another type: 0
     * for long and int, null for String.
     */
    public static UserInfo convertBundleToUserInfo(Bundle bundle)
    {
        UserInfo userInfo = new UserInfo();
        userInfo.setUserId(bundle.getLong(KEY_USER_ID));
        userInfo.setUserName(bundle.getString(KEY_USER_NAME));
        userInfo.setNickName(bundle.getString(KEY_NICK_NAME));
        userInfo.setSex(bundle.getInt(KEY_SEX));
        userInfo.setUserPic(bundle.getString(KEY_USER_PIC));
        userInfo.setGrade(bundle.getInt(KEY_GRADE));
        userInfo.setVipType(bundle.getInt(KEY_VIP_TYPE));
        userInfo.setVipBeginTime(bundle.getString(KEY_VIP_BEGIN_TIME));
        userInfo.setVipEndTime(bundle.getString(KEY_VIP_END_TIME));
        userInfo.setRegTime(bundle.getString(KEY_REG_TIME));
        userInfo.setTrueName(bundle.getString(KEY_TRUE_NAME));
        userInfo.setProvince(bundle.getString(KEY_PROVINCE));
        userInfo.setCity(bundle.getString(KEY_CITY));
        userInfo.setMemo(bundle.getString(KEY_MEMO));
        userInfo.setSignature(bundle.getString(KEY_SIGNATURE));
        userInfo.setLastLoginTime(bundle.getString(KEY_LAST_LOGIN_TIME));
        userInfo.setBirthday(bundle.getString(KEY_BIRTHDAY));
        
        return userInfo;
    }

}
