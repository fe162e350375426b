/*
 * Checks that saveTicket takes one flat Bundle carrying token, profile and app fields, and that
 * each group lands in its own store, readable through the SSO service. Only Host.bind and an init
 * with made-up app values run here; no server is started.
 */
package com.zaltatro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.kuyou.framework.utils.MD5Util;
import com.zaltatro.sdk.api.KugouSDK;
import com.zaltatro.sdk.api.entity.AppInfo;
import com.zaltatro.sdk.api.entity.KugouToken;
import com.zaltatro.sdk.api.entity.UserInfo;
import com.zaltatro.sdk.internal.entity.SSOAppInfo;
import com.zaltatro.sdk.internal.service.ISSOService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveTicketTest {

    @Test
    public void savedTicketReadsBackThroughTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service is bound before init, in the same order Host.start uses.
        ISSOService service = Host.bind(app);
        KugouSDK.init(app, new AppInfo(1001, "key", "code"));

        // These keys are camelCase, unlike the snake_case keys in the login extras.
        Bundle ticket = new Bundle();
        ticket.putLong("userId", 42);
        ticket.putString("accessToken", "tok-42");
        ticket.putString("userName", "alice");
        ticket.putString("nickName", "Ali");
        ticket.putInt("sex", 1);
        ticket.putString("userPic", "pic.png");
        ticket.putInt("grade", 7);
        ticket.putInt("vipType", 2);
        ticket.putString("vipBeginTime", "2026-01-01");
        ticket.putString("vipEndTime", "2027-01-01");
        ticket.putString("regTime", "2020-05-05");
        ticket.putString("trueName", "Alice A");
        ticket.putString("province", "P");
        ticket.putString("city", "C");
        ticket.putString("memo", "m");
        ticket.putString("signature", "s");
        ticket.putString("lastLoginTime", "2026-12-01");
        ticket.putString("birthday", "1990-02-03");
        ticket.putLong("appId", 1001);
        ticket.putString("appKey", "key");
        ticket.putString("code", "code");
        ticket.putInt("versionCode", 5);
        ticket.putString("machineSN", "sn-1");
        ticket.putString("packageName", "com.example.app");
        KugouSDK.saveTicket(ticket);
        // The main looper is idled before reading, so any work posted to the main thread has run.
        shadowOf(Looper.getMainLooper()).idle();

        KugouToken token = service.readKugouToken();
        assertEquals(42, token.getUserId());
        assertEquals("tok-42", token.getAccessToken());

        UserInfo user = service.readUserInfo();
        // toString lists every profile field except userPic, one per line, which is why the
        // picture is checked separately below.
        assertEquals("UserInfo: userId=42\nuserName=alice\nnickName=Ali\nsex=1\ngrade=7\nvipType=2\n"
                + "vipBeginTime=2026-01-01\nvipEndTime=2027-01-01\nregTime=2020-05-05\ntrueName=Alice A\n"
                + "province=P\ncity=C\nmemo=m\nsignature=s\nlastLoginTime=2026-12-01\nbirthday=1990-02-03\n",
                user.toString());
        assertEquals("pic.png", user.getUserPic());

        SSOAppInfo appInfo = service.readSSOAppInfo();
        // The package name reads back in plain form even though only its encrypted form is stored.
        assertEquals("SSOAppInfo: appId=1001, appKey=key, code=code, versionCode=5, machineSN=sn-1, "
                + "packageName=com.example.app", appInfo.toString());
        // the package name is kept only in its encrypted form
        String stored = app.getSharedPreferences("com_zaltatro_sdk_appinfo", Context.MODE_PRIVATE)
                .getString("key6", "");
        // The value under key6 is hex text, and once decoded to bytes it must not contain the
        // package name in plain form.
        assertFalse(new String(MD5Util.hexStringToByte(stored)).contains("com.example.app"));
    }
}
