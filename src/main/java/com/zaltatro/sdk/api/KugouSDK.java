/*
 * Static entry point that init must set up before authorize, startSingleSignOn, login,
 * loginByOpenplat, loginByToken or logout will run; each of those calls checkInited first and
 * throws IllegalStateException otherwise. init stores the app info and the application context in
 * static fields that the other methods read. The three login methods share one flow: check the
 * network, run the blocking login request on a new thread, then bind the SSO service and save the
 * returned token, user info and app info through it. Login results reach the caller's listener
 * through a Handler on the main looper, so those callbacks run on the UI thread. saveTicket writes
 * the same three records from a caller-supplied Bundle instead.
 */
package com.zaltatro.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zaltatro.sdk.api.entity.AppInfo;
import com.zaltatro.sdk.api.entity.KugouToken;
import com.zaltatro.sdk.api.entity.UserInfo;
import com.zaltatro.sdk.api.interfaces.OnLoginListener;
import com.zaltatro.sdk.api.interfaces.OnLogoutListener;
import com.zaltatro.sdk.api.interfaces.OnSSOListener;
import com.zaltatro.sdk.api.utils.UserInfoKeeper;
import com.zaltatro.sdk.internal.activity.AuthActivity;
import com.zaltatro.sdk.internal.api.OpenPlatLoginApi;
import com.zaltatro.sdk.internal.api.OpenPlatLoginApi.OpenPlatLoginResponse;
import com.zaltatro.sdk.internal.api.PasswordLoginApi;
import com.zaltatro.sdk.internal.api.PasswordLoginApi.PasswordLoginResponse;
import com.zaltatro.sdk.internal.api.TokenLoginTask;
import com.zaltatro.sdk.internal.api.TokenLoginTask.TokenLoginResponse;
import com.zaltatro.sdk.internal.entity.SSOAppInfo;
import com.zaltatro.sdk.internal.service.ISSOService;
import com.zaltatro.sdk.internal.utils.CommonUtil;
import com.zaltatro.sdk.internal.utils.SSOListenerAdapter;
import com.zaltatro.sdk.internal.utils.SSOServiceBinder;
import com.zaltatro.sdk.internal.utils.SSOServiceBinder.BindListener;
import com.kuyou.framework.common.base.LogUtil;
import com.kuyou.framework.http.NetWorkUtil;

public class KugouSDK {
    /**
     * Set by init and passed on to the authorization activity and the SSO service; null until init
     * runs.
     */
    private static AppInfo mAppInfo;
    /**
     * Fixed SDK version returned by getVersionName and getVersionCode; it is separate from the
     * clientVer value the login methods send, which comes from CommonUtil.getVersionCode.
     */
    private static final String VERSION_NAME = "1.0.0";
    private static final int VERSION_CODE = 100;
    /**
     * Application context taken from the context given to init; package-private, unlike the other
     * fields, and read by every method that binds the SSO service.
     */
    static Context mAppContext;
    /**
     * Flag read by checkInited; init sets it true as its last step and exit sets it false.
     */
    private static boolean mIsInited = false;

    /**
     * Returns the application context stored by init, or null if init has never run; exit leaves
     * it in place.
     */
    public static Context getContext() {
        return mAppContext;
    }

    public static AppInfo getAppInfo() {
        return mAppInfo;
    }

    public static String getVersionName() {
        return VERSION_NAME;
    }

    public static int getVersionCode() {
        return VERSION_CODE;
    }

    /**
     * 初始化主动登录SDK
     * 
     * @param appContext 应用程序上下文
     * @param appInfo 酷狗开放平台给应用分配的AppInfo对象
     */
    public static void init(Context appContext, AppInfo appInfo) {
        mAppInfo = appInfo;
        // Keeps only the application context, so passing an activity to init does not keep that
        // activity alive through this static field.
        mAppContext = appContext.getApplicationContext();
        // Runs before mIsInited is set, so if it throws, the SDK stays uninitialized and later
        // calls fail in checkInited, even though mAppInfo and mAppContext were already assigned.
        CommonUtil.extractLoginPackage(mAppContext);
        mIsInited = true;
    }

    /**
     * 退出SDK
     */
    public static void exit() {
        // Only clears the flag; mAppInfo and mAppContext keep their values until a later init
        // overwrites them.
        mIsInited = false;
    }

    /**
     * 验证是否已经初始化
     */
    private static void checkInited() {
        // Called at the start of every public action except the getters and saveTicket, so a
        // missing init fails on the caller's thread rather than inside a worker thread or a binder
        // callback.
        if (!mIsInited) {
            throw new IllegalStateException("KugouSDK is not initialized!");
        }
    }

    /**
     * 拉起SSO授权页面
     * 
     * @param activity
     * @param requestCode
     */
    public static void authorize(Activity activity, int requestCode) {
        // The IllegalStateException is thrown before any intent is built or activity started.
        checkInited();
        Intent intent = new Intent();
        intent.setClass(activity, AuthActivity.class);
        // The app info travels in the intent extra named appInfo; the result comes back to the
        // calling activity's onActivityResult under the given requestCode.
        intent.putExtra("appInfo", mAppInfo);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 开始单点登录
     * 
     * @param onSSOListener
     */
    public static void startSingleSignOn(final OnSSOListener onSSOListener) {
        checkInited();
        // The SSO call itself happens in the BindListener callback, not in the body of this
        // method.
        SSOServiceBinder.bindSSOService(mAppContext, new BindListener() {
            @Override
            public void onSSOServiceBinded(Context context, ISSOService service) {
                // If startSingleSignOn throws, the error is logged and onSSOListener gets
                // ERROR_SSO_LOGIN_FAILED.
                final SSOListenerAdapter listener = new SSOListenerAdapter(onSSOListener);
                try {
                    service.startSingleSignOn(mAppInfo, listener);
                } catch (Exception e) {
                    LogUtil.e("sso", e.toString());
                    if (onSSOListener != null) {
                        onSSOListener.onError(IErrorCode.ERROR_SSO_LOGIN_FAILED);
                    }
                }
            }
        });
    }

    /**
     * 使用酷狗账号和相应密码登录，成功后保存返回的Token信息。
     * 
     * @param userName 酷狗的账号
     * @param password 账号对应的密码
     * @param listener 请求结果的回调
     * @see OnLoginListener 登录请求回调
     */
    public static void login(final String userName, final String password, final OnLoginListener listener) {
        checkInited();
        // Bound to the main looper, so error and success callbacks run on the UI thread no matter
        // which thread posts them; message what 0 carries an error code in arg1, and what 1
        // carries the token and user data in its Bundle.
        final Handler handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                case 0: {
                    int error_code = msg.arg1;
                    if (listener != null) {
                        listener.onError(error_code);
                    }
                    break;
                }
                case 1:
                    if (listener != null) {
                        Bundle bundle = msg.getData();
                        // The keys token and data must match the ones written on the success path
                        // below.
                        KugouToken token = bundle.getParcelable("token");
                        Bundle data = bundle.getBundle("data");
                        listener.onComplete(token, data);
                    }
                    break;
                }
            };
        };
        // The early ERROR_NO_NETWORK is still posted through the handler, so onError runs later on
        // the main thread even on this path, and no worker thread starts.
        if (!NetWorkUtil.isNetworkAvailable(mAppContext)) {
            handler.obtainMessage(0, IErrorCode.ERROR_NO_NETWORK, 0).sendToTarget();
            return;
        }
        // The login request is blocking network I/O, which Android does not allow on the main
        // thread, so it runs on its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final PasswordLoginApi loginTask = new PasswordLoginApi();
                // The app id and key come from CommonUtil, not from the AppInfo given to init.
                final long appId = CommonUtil.getAppId();
                final String appKey = CommonUtil.getAppKey();
                final int clientVer = CommonUtil.getVersionCode(mAppContext);
                final String machineSN = CommonUtil.getDeviceFingerprint(mAppContext);
                // Whole seconds since the epoch as a string; for example 12345678 ms becomes
                // "12345".
                final String clientTime = String.valueOf(System.currentTimeMillis() / 1000);
                final PasswordLoginResponse loginResp = loginTask.loginByPassword(appId, clientVer, machineSN, clientTime,
                        appKey, userName, password);
                // A null response and a response that is not ok both map to
                // ERROR_LOGIN_VALIDATE_FAILED, and the SSO service is not bound in either case.
                if (loginResp == null || !loginResp.isOk()) {
                    handler.obtainMessage(0, IErrorCode.ERROR_LOGIN_VALIDATE_FAILED, 0).sendToTarget();
                } else {
                    final KugouToken token = loginResp.getToken();
                    final UserInfo userInfo = loginResp.getUserInfo();
                    // Built on the worker thread, so the binder callback only has to write the
                    // three values.
                    final SSOAppInfo ssoAppInfo = CommonUtil.createSSOAppInfo(mAppContext);
                    SSOServiceBinder.bindSSOService(mAppContext, new BindListener() {
                        @Override
                        public void onSSOServiceBinded(Context context, ISSOService service) {
                            // The saves run in the order token, user info, app info; if one
                            // throws, the later ones are skipped, earlier ones stay saved, and the
                            // caller gets ERROR_LOGIN_SAVE_TOKEN_FAILED instead of success.
                            try {
                                service.saveKugouToken(token);
                                service.saveUserInfo(userInfo);
                                service.saveSSOAppInfo(ssoAppInfo);
                                // Converted before the listener check, so an exception here also
                                // ends in the save-failed error.
                                Bundle data = UserInfoKeeper.convertUserInfoToBundle(userInfo);
                                // With no listener, the data is still saved but no message is
                                // sent.
                                if (listener != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("token", token);
                                    bundle.putBundle("data", data);
                                    // obtainMessage ties the message to this handler, so
                                    // sendToTarget delivers it to handleMessage on the main
                                    // thread.
                                    android.os.Message msg = handler.obtainMessage();
                                    msg.what = 1;
                                    msg.setData(bundle);
                                    msg.sendToTarget();
                                }
                            } catch (Exception e) {
                                handler.obtainMessage(0, IErrorCode.ERROR_LOGIN_SAVE_TOKEN_FAILED, 0).sendToTarget();
                            }
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * 使用开放平台的openId登录。
     * 
     * @param partnerId
     * @param openId
     * @param accessToken
     * @param listener
     */
    public static void loginByOpenplat(final long partnerId, final String openId, final String accessToken,
            final OnLoginListener listener) {
        checkInited();
        // Same message protocol as in login: what 0 with an error code in arg1, what 1 with a
        // Bundle holding token and data.
        final Handler handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                case 0: {
                    int error_code = msg.arg1;
                    if (listener != null) {
                        listener.onError(error_code);
                    }
                    break;
                }
                case 1:
                    if (listener != null) {
                        Bundle bundle = msg.getData();
                        KugouToken token = bundle.getParcelable("token");
                        Bundle data = bundle.getBundle("data");
                        listener.onComplete(token, data);
                    }
                    break;
                }
            };
        };
        // Reports ERROR_NO_NETWORK through the handler and returns without starting the worker
        // thread.
        if (!NetWorkUtil.isNetworkAvailable(mAppContext)) {
            handler.obtainMessage(0, IErrorCode.ERROR_NO_NETWORK, 0).sendToTarget();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final OpenPlatLoginApi loginTask = new OpenPlatLoginApi();
                final long appId = CommonUtil.getAppId();
                final String appKey = CommonUtil.getAppKey();
                final int clientVer = CommonUtil.getVersionCode(mAppContext);
                final String machineSN = CommonUtil.getDeviceFingerprint(mAppContext);
                final String clientTime = String.valueOf(System.currentTimeMillis() / 1000);
                // Sends partnerId, openId and accessToken along with the same app id, key, client
                // version, device fingerprint and seconds timestamp that login sends.
                final OpenPlatLoginResponse loginResp = loginTask.loginByOpenPlat(appId, clientVer, machineSN, clientTime,
                        appKey, partnerId, openId, accessToken);
                // A missing or failed response becomes ERROR_LOGIN_VALIDATE_FAILED, and nothing is
                // saved.
                if (loginResp == null || !loginResp.isOk()) {
                    handler.obtainMessage(0, IErrorCode.ERROR_LOGIN_VALIDATE_FAILED, 0).sendToTarget();
                } else {
                    final KugouToken token = loginResp.getToken();
                    final UserInfo userInfo = loginResp.getUserInfo();
                    final SSOAppInfo ssoAppInfo = CommonUtil.createSSOAppInfo(mAppContext);
                    SSOServiceBinder.bindSSOService(mAppContext, new BindListener() {
                        @Override
                        public void onSSOServiceBinded(Context context, ISSOService service) {
                            // A failure in any save or in the Bundle conversion is reported as
                            // ERROR_LOGIN_SAVE_TOKEN_FAILED; saves that already finished are not
                            // undone.
                            try {
                                service.saveKugouToken(token);
                                service.saveUserInfo(userInfo);
                                service.saveSSOAppInfo(ssoAppInfo);
                                Bundle data = UserInfoKeeper.convertUserInfoToBundle(userInfo);
                                if (listener != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("token", token);
                                    bundle.putBundle("data", data);
                                    android.os.Message msg = handler.obtainMessage();
                                    msg.what = 1;
                                    msg.setData(bundle);
                                    msg.sendToTarget();
                                }
                            } catch (Exception e) {
                                handler.obtainMessage(0, IErrorCode.ERROR_LOGIN_SAVE_TOKEN_FAILED, 0).sendToTarget();
                            }
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * 使用KugouToken登录酷狗。
     * 
     * @param userId
     * @param token
     * @param listener
     */
    public static void loginByToken(final long userId, final String token, final OnLoginListener listener) {
        checkInited();
        final Handler handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                case 0: {
                    int error_code = msg.arg1;
                    if (listener != null) {
                        listener.onError(error_code);
                    }
                    break;
                }
                case 1:
                    if (listener != null) {
                        Bundle bundle = msg.getData();
                        // Inside handleMessage this local token shadows the String token
                        // parameter; it is the token object read back from the message Bundle.
                        KugouToken token = bundle.getParcelable("token");
                        Bundle data = bundle.getBundle("data");
                        listener.onComplete(token, data);
                    }
                    break;
                }
            };
        };
        // Without a network the handler posts ERROR_NO_NETWORK and no request is made.
        if (!NetWorkUtil.isNetworkAvailable(mAppContext)) {
            handler.obtainMessage(0, IErrorCode.ERROR_NO_NETWORK, 0).sendToTarget();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final TokenLoginTask loginTask = new TokenLoginTask();
                final long appId = CommonUtil.getAppId();
                final String appKey = CommonUtil.getAppKey();
                final int clientVer = CommonUtil.getVersionCode(mAppContext);
                final String machineSN = CommonUtil.getDeviceFingerprint(mAppContext);
                final String clientTime = String.valueOf(System.currentTimeMillis() / 1000);
                // Sends the user id and the token string for validation; on success the response
                // supplies a token object and user info, which are then saved through the SSO
                // service.
                final TokenLoginResponse loginResp = loginTask.requestTokenLogin(appId, clientVer, machineSN, clientTime,
                        appKey, userId, token);
                if (loginResp == null || !loginResp.isOk()) {
                    handler.obtainMessage(0, IErrorCode.ERROR_LOGIN_VALIDATE_FAILED, 0).sendToTarget();
                } else {
                    // Named kugouToken because the runnable already captures the String parameter
                    // named token.
                    final KugouToken kugouToken = loginResp.getKugouToken();
                    final UserInfo userInfo = loginResp.getUserInfo();
                    final SSOAppInfo ssoAppInfo = CommonUtil.createSSOAppInfo(mAppContext);
                    SSOServiceBinder.bindSSOService(mAppContext, new BindListener() {
                        @Override
                        public void onSSOServiceBinded(Context context, ISSOService service) {
                            try {
                                service.saveKugouToken(kugouToken);
                                service.saveUserInfo(userInfo);
                                service.saveSSOAppInfo(ssoAppInfo);
                                Bundle data = UserInfoKeeper.convertUserInfoToBundle(userInfo);
                                if (listener != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("token", kugouToken);
                                    bundle.putBundle("data", data);
                                    android.os.Message msg = handler.obtainMessage();
                                    msg.what = 1;
                                    msg.setData(bundle);
                                    msg.sendToTarget();
                                }
                            } catch (Exception e) {
                                handler.obtainMessage(0, IErrorCode.ERROR_LOGIN_SAVE_TOKEN_FAILED, 0).sendToTarget();
                            }
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * 退出登录
     * 
     * @param listener
     */
    public static void logout(final OnLogoutListener listener) {
        checkInited();
        // onLogout is called only after clearAllInfo returns normally; if clearAllInfo throws, the
        // exception is dropped and the listener is never called.
        SSOServiceBinder.bindSSOService(mAppContext, new BindListener() {
            @Override
            public void onSSOServiceBinded(Context context, ISSOService service) {
                try {
                    service.clearAllInfo();
                    if (listener != null) {
                        listener.onLogout();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Rebuilds a token, user info and app info from a flat Bundle and saves all three through the
     * SSO service, the same storage the login methods write; keys missing from the Bundle leave
     * their fields at 0 or null instead of failing.
     */
    public static void saveTicket(Bundle bundle) {
        long userId = 0;
        String accessToken = null;
        String userName = null;
        String nickName = null;
        int sex = 0;
        String userPic = null;
        int grade = 0;
        int vipType = 0;
        String vipBeginTime = null;
        String vipEndTime = null;
        String regTime = null;
        String trueName = null;
        String province = null;
        String city = null;
        String memo = null;
        String signature = null;
        String lastLoginTime = null;
        String birthday = null;
        long appId = 0;
        String appKey = null;
        String code = null;
        int versionCode = 0;
        String machineSN = null;
        String packageName = null;
        // Each key is read only if present, so a missing key keeps the default above; for example,
        // a Bundle holding only userId and accessToken yields a token with both set and user info
        // whose other fields are all null or 0.
        if (bundle.containsKey("userId")) {
            userId = bundle.getLong("userId");
        }
        if (bundle.containsKey("accessToken")) {
            accessToken = bundle.getString("accessToken");
        }
        if (bundle.containsKey("userName")) {
            userName = bundle.getString("userName");
        }
        if (bundle.containsKey("nickName")) {
            nickName = bundle.getString("nickName");
        }
        if (bundle.containsKey("sex")) {
            sex = bundle.getInt("sex");
        }
        if (bundle.containsKey("userPic")) {
            userPic = bundle.getString("userPic");
        }
        if (bundle.containsKey("grade")) {
            grade = bundle.getInt("grade");
        }
        if (bundle.containsKey("vipType")) {
            vipType = bundle.getInt("vipType");
        }
        if (bundle.containsKey("vipBeginTime")) {
            vipBeginTime = bundle.getString("vipBeginTime");
        }
        if (bundle.containsKey("vipEndTime")) {
            vipEndTime = bundle.getString("vipEndTime");
        }
        if (bundle.containsKey("regTime")) {
            regTime = bundle.getString("regTime");
        }
        if (bundle.containsKey("trueName")) {
            trueName = bundle.getString("trueName");
        }
        if (bundle.containsKey("province")) {
            province = bundle.getString("province");
        }
        if (bundle.containsKey("city")) {
            city = bundle.getString("city");
        }
        if (bundle.containsKey("memo")) {
            memo = bundle.getString("memo");
        }
        if (bundle.containsKey("signature")) {
            signature = bundle.getString("signature");
        }
        if (bundle.containsKey("lastLoginTime")) {
            lastLoginTime = bundle.getString("lastLoginTime");
        }
        if (bundle.containsKey("birthday")) {
            birthday = bundle.getString("birthday");
        }
        if (bundle.containsKey("appId")) {
            appId = bundle.getLong("appId");
        }
        if (bundle.containsKey("appKey")) {
            appKey = bundle.getString("appKey");
        }
        if (bundle.containsKey("code")) {
            code = bundle.getString("code");
        }
        if (bundle.containsKey("versionCode")) {
            versionCode = bundle.getInt("versionCode");
        }
        if (bundle.containsKey("machineSN")) {
            machineSN = bundle.getString("machineSN");
        }
        if (bundle.containsKey("packageName")) {
            packageName = bundle.getString("packageName");
        }
        // The same userId goes into both the token and the user info, so the two saved records
        // name the same user.
        final KugouToken token = new KugouToken();
        token.setUserId(userId);
        token.setAccessToken(accessToken);
        final UserInfo userInfo = new UserInfo();
        userInfo.setUserId(userId);
        userInfo.setUserName(userName);
        userInfo.setNickName(nickName);
        userInfo.setSex(sex);
        userInfo.setUserPic(userPic);
        userInfo.setGrade(grade);
        userInfo.setVipType(vipType);
        userInfo.setVipBeginTime(vipBeginTime);
        userInfo.setVipEndTime(vipEndTime);
        userInfo.setRegTime(regTime);
        userInfo.setTrueName(trueName);
        userInfo.setProvince(province);
        userInfo.setCity(city);
        userInfo.setMemo(memo);
        userInfo.setSignature(signature);
        userInfo.setLastLoginTime(lastLoginTime);
        userInfo.setBirthday(birthday);
        // The app identity fields come from the Bundle, not from CommonUtil.createSSOAppInfo as in
        // the login methods.
        final SSOAppInfo ssoAppInfo = new SSOAppInfo();
        ssoAppInfo.setAppId(appId);
        ssoAppInfo.setAppKey(appKey);
        ssoAppInfo.setCode(code);
        ssoAppInfo.setMachineSN(machineSN);
        ssoAppInfo.setPackageName(packageName);
        ssoAppInfo.setVersionCode(versionCode);

        // Saves in the same order as the login paths; if a save throws, the rest are skipped and
        // nothing is reported, because this method takes no listener.
        SSOServiceBinder.bindSSOService(mAppContext, new BindListener() {
            @Override
            public void onSSOServiceBinded(Context context, ISSOService service) {
                try {
                    service.saveKugouToken(token);
                    service.saveUserInfo(userInfo);
                    service.saveSSOAppInfo(ssoAppInfo);
                } catch (Exception e) {
                }
            }
        });
    }
}
