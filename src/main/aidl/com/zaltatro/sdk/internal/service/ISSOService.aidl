package com.zaltatro.sdk.internal.service;

import com.zaltatro.sdk.api.entity.AppInfo;
import com.zaltatro.sdk.api.entity.KugouToken;
import com.zaltatro.sdk.api.entity.UserInfo;
import com.zaltatro.sdk.internal.entity.SSOAppInfo;
import com.zaltatro.sdk.internal.service.ISSOListener;

/** SSO服务接口 */
interface ISSOService {
    void startSingleSignOn(in AppInfo thirdAppInfo, ISSOListener listener);
    void saveKugouToken(in KugouToken kugouToken);
    void saveUserInfo(in UserInfo userInfo);
    void saveSSOAppInfo(in SSOAppInfo ssoAppInfo);
    void clearAllInfo();
    KugouToken readKugouToken();
    UserInfo readUserInfo();
    SSOAppInfo readSSOAppInfo();
}
