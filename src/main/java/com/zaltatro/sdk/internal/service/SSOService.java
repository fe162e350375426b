/*
 * A bound service whose binder lets SDK clients read, write and clear the stored token, user info
 * and SSO app info, and start single sign-on. startSingleSignOn runs startSSO on a new thread.
 * startSSO checks the network and the stored token, logs in again with that token through
 * TokenLoginTask and stores the refreshed token and user info. It then trades the refreshed token
 * through ThirdTokenApi for a token meant for the calling third-party app. Every outcome goes back
 * through ISSOListener.
 */
package com.zaltatro.sdk.internal.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.zaltatro.sdk.api.IErrorCode;
import com.zaltatro.sdk.api.KugouSDK;
import com.zaltatro.sdk.api.entity.AppInfo;
import com.zaltatro.sdk.api.entity.KugouToken;
import com.zaltatro.sdk.api.entity.UserInfo;
import com.zaltatro.sdk.api.utils.KugouTokenKeeper;
import com.zaltatro.sdk.api.utils.UserInfoKeeper;
import com.zaltatro.sdk.internal.api.ThirdTokenApi;
import com.zaltatro.sdk.internal.api.TokenLoginTask;
import com.zaltatro.sdk.internal.entity.SSOAppInfo;
import com.zaltatro.sdk.internal.utils.SSOAppInfoStore;
import com.kuyou.framework.common.service.BaseService;
import com.kuyou.framework.http.NetWorkUtil;

import java.lang.ref.WeakReference;

public class SSOService extends BaseService {

    /**
     * 服务实例代理
     */
    private final IBinder mBinder = new ServiceStub(this);

    @Override
    public IBinder onBind(Intent intent) {
        // The same stub is returned for every bind, so all clients share one binder.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("test", "packageName=" + getPackageName() + " pid=" + android.os.Process.myPid());
        // onCreate runs before any binder call can arrive, so the SDK is initialised with the
        // application context before the stub uses the keeper classes.
        KugouSDK.init(getApplicationContext(), null);
    }

    /**
     * 服务实例代理
     */
    static class ServiceStub extends ISSOService.Stub {

        /**
         * A weak reference, so a binder that clients still hold does not keep the service alive;
         * get() returns null once the service has been collected.
         */
        WeakReference<SSOService> mService;

        private ServiceStub(SSOService service) {
            mService = new WeakReference<SSOService>(service);
        }

        /*
         * (non-Javadoc)
         * @see com.zaltatro.sdk.internal.service.ISSOService#startSingleSignOn(com.zaltatro.sdk.api.entity.AppInfo, com.zaltatro.sdk.internal.service.ISSOListener)
         */
        @Override
        public void startSingleSignOn(final AppInfo thirdAppInfo, final ISSOListener listener) throws RemoteException {
            // Sign-on makes network requests, so the work runs on a fresh thread and the binder
            // call returns at once; results arrive only through the listener.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mService.get().startSSO(thirdAppInfo, listener);
                    } catch (Exception e) {
                        // Any exception from startSSO becomes ERROR_SSO_LOGIN_FAILED; if the
                        // listener call itself throws RemoteException, that is only printed.
                        if (listener != null) {
                            try {
                                listener.onError(IErrorCode.ERROR_SSO_LOGIN_FAILED);
                            } catch (RemoteException e1) {
                                e1.printStackTrace();
                            }
                        }
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        @Override
        public void saveKugouToken(KugouToken kugouToken) throws RemoteException {
            // Unlike startSingleSignOn, the save, read and clear methods run synchronously on the
            // calling binder thread.
            KugouTokenKeeper.writeKugouToken(mService.get(), kugouToken);
        }

        @Override
        public void saveUserInfo(UserInfo userInfo) throws RemoteException {
            UserInfoKeeper.writeUserInfo(mService.get(), userInfo);
        }

        @Override
        public void saveSSOAppInfo(SSOAppInfo ssoAppInfo) throws RemoteException {
            SSOAppInfoStore.saveAppInfo(mService.get(), ssoAppInfo);
        }

        @Override
        public void clearAllInfo() throws RemoteException {
            // Wipes all three stores; after this, startSSO stops with ERROR_SSO_NO_TOKEN if the
            // stored token reads back as null or invalid.
            KugouTokenKeeper.clear(mService.get());
            UserInfoKeeper.clear(mService.get());
            SSOAppInfoStore.clearAppInfo(mService.get());
        }

        @Override
        public KugouToken readKugouToken() throws RemoteException {
            return KugouTokenKeeper.readKugouToken(mService.get());
        }

        @Override
        public UserInfo readUserInfo() throws RemoteException {
            return UserInfoKeeper.readUserInfo(mService.get());
        }

        @Override
        public SSOAppInfo readSSOAppInfo() throws RemoteException {
            return SSOAppInfoStore.loadAppInfo(mService.get());
        }
    }

    /**
     * 发起单点登录
     * 
     * @param listener
     *            用于sdk的接口回调
     * @throws Exception
     */
    final void startSSO(AppInfo thirdAppInfo, ISSOListener listener) throws Exception {
        // The checks run in order: network, stored token, token login, returned token, then third
        // token. Each failure reports one error code and returns, so a non-null listener gets
        // exactly one callback; a null listener hears nothing.
        if (!NetWorkUtil.isNetworkAvailable(this)) {
            if (listener != null) {
                listener.onError(IErrorCode.ERROR_NO_NETWORK);
            }
            return;
        }
        KugouToken kugouToken = KugouTokenKeeper.readKugouToken(this);

        if (kugouToken == null || !kugouToken.isValid()) {
            if (listener != null) {
                listener.onError(IErrorCode.ERROR_SSO_NO_TOKEN);
            }
            return;
        }
        // 读取本地保存的ssoappinfo
        SSOAppInfo ssoAppInfo = SSOAppInfoStore.loadAppInfo(this);
        // The stored app info supplies the client credentials for both requests; thirdAppInfo
        // supplies only the target app's id and key.
        Log.d("test", "packageName=" + ssoAppInfo.getPackageName());

        long appId = ssoAppInfo.getAppId();
        String appKey = ssoAppInfo.getAppKey();
        String code = ssoAppInfo.getCode();
        int clientVer = ssoAppInfo.getVersionCode();
        String machineSN = ssoAppInfo.getMachineSN();
        // Seconds since the epoch; it is computed again before the second request so that the time
        // spent on the first request is not carried over.
        String clientTime = String.valueOf(System.currentTimeMillis() / 1000);

        long userId = kugouToken.getUserId();
        String kugouTokenStr = kugouToken.getAccessToken();

        // 使用本地的kugoutoken进行登录，需要更新本地的kugouToken和用户信息
        TokenLoginTask tokenLogin = new TokenLoginTask();
        TokenLoginTask.TokenLoginResponse tokenLoginResp = tokenLogin.requestTokenLogin(appId, clientVer, machineSN, clientTime,
                appKey, userId, kugouTokenStr);

        if (tokenLoginResp == null || !tokenLoginResp.isOk()) {
            if (listener != null) {
                listener.onError(IErrorCode.ERROR_SSO_LOGIN_FAILED);
            }
            return;
        }

        // The token is checked for validity; the user info is stored and converted even if it is
        // null.
        KugouToken tmpKugouToken = tokenLoginResp.getKugouToken();
        UserInfo tmpUserInfo = tokenLoginResp.getUserInfo();

        if (tmpKugouToken == null || !tmpKugouToken.isValid()) {
            if (listener != null) {
                listener.onError(IErrorCode.ERROR_SSO_TOKEN_ILLEGAL);
            }
            return;
        }

        // 保存获取到的tmpKugouToken和tmpUserInfo
        KugouTokenKeeper.writeKugouToken(this, tmpKugouToken);
        UserInfoKeeper.writeUserInfo(this, tmpUserInfo);

        // 获取第三方Token
        clientTime = String.valueOf(System.currentTimeMillis() / 1000);
        // The second request uses the refreshed token, not the one first read from storage.
        userId = tmpKugouToken.getUserId();
        kugouTokenStr = tmpKugouToken.getAccessToken();
        long thirdAppId = thirdAppInfo.getAppId();
        String thirdAppKey = thirdAppInfo.getAppKey();
        ThirdTokenApi thirdTokenApi = new ThirdTokenApi();
        ThirdTokenApi.ThirdTokenResponse thirdTokenResp = thirdTokenApi.requestThirdToken(appId, clientVer, machineSN, clientTime,
                appKey, code, userId, kugouTokenStr, thirdAppId, thirdAppKey);

        if (thirdTokenResp != null && thirdTokenResp.isOk()) {
            // The client gets a new token that carries the user id with the third-party token as
            // its access token; the refreshed token itself is never returned.
            KugouToken publicKugouToken = new KugouToken();
            publicKugouToken.setUserId(userId);
            publicKugouToken.setAccessToken(thirdTokenResp.getThirdToken());
            // The user info is passed as a Bundle because the listener callback takes a Bundle.
            Bundle bundle = UserInfoKeeper.convertUserInfoToBundle(tmpUserInfo);
            if (listener != null) {
                listener.onComplete(publicKugouToken, bundle);
            }
        } else {
            if (listener != null) {
                listener.onError(IErrorCode.ERROR_SSO_GET_THIRD_TOKEN_FAILED);
            }
        }
    }
}
