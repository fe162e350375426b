/*
 * Runs the SDK from start to finish on Robolectric. The host's server and the SSO binding come
 * first, then an init as app 1001 and a password login. A re-init as app 1002 inside the SSO
 * process then runs single sign-on, and a logout ends it. Each step waits for its callback before
 * the next one starts, and every wait idles the main looper until Outcome's fields or the logout
 * flag are set.
 */
package com.zaltatro.example;

import android.app.Application;

import com.zaltatro.sdk.Host;
import com.zaltatro.sdk.api.KugouSDK;
import com.zaltatro.sdk.api.utils.UserInfoKeeper;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's use of the SDK, on the Robolectric host: signs in with -Duser and -Dpassword, prints
 * the token and profile, has a second app sign on with the shared sign-in, then logs out.
 * Not a test: it runs only with -Pexample and checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the host's part: the sign-in server stand-in, and Android binding the SSO service
        Host.startServer();
        Host.bind(app);

        // the app: init with its registration, then sign the user in
        KugouSDK.init(app, Host.appInfo(1001));
        Host.Outcome login = new Host.Outcome();
        // Missing -Duser or -Dpassword properties become empty strings, not null.
        KugouSDK.login(System.getProperty("user", ""), System.getProperty("password", ""), login);
        login.await();
        // On failure the token stays null, so the prints below would throw; stop here.
        if (login.error != null) {
            System.out.println("login failed: error " + login.error);
            return;
        }
        System.out.println("token: userId=" + login.token.getUserId() + " accessToken=" + login.token.getAccessToken());
        System.out.println("profile: " + UserInfoKeeper.convertBundleToUserInfo(login.data));

        // a second app on the same device signs on with the shared sign-in; the host runs the
        // SSO service in its own process
        Host.runAsSsoProcess(app);
        KugouSDK.init(app, Host.appInfo(1002));
        Host.Outcome sso = new Host.Outcome();
        KugouSDK.startSingleSignOn(sso);
        sso.await();
        System.out.println(sso.error != null ? "single sign-on failed: error " + sso.error
                : "second app's token: userId=" + sso.token.getUserId() + " accessToken=" + sso.token.getAccessToken());

        // logout's callback takes no arguments, so an AtomicBoolean records it for Host.await to
        // poll.
        AtomicBoolean loggedOut = new AtomicBoolean();
        KugouSDK.logout(() -> loggedOut.set(true));
        Host.await(loggedOut::get);
        System.out.println("logged out");
    }
}
