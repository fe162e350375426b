/*
 * Exercises the public SDK calls against the server's data file. Each test gets a fresh server, a
 * bound SSO service and an init as app 1001 from Host.start. Each test checks the listener outcome
 * and also what the SSO service then reads back. The error codes asserted pair with the cases in
 * the test names: 4003 for no network, 4004 for rejected credentials and 4007 for single sign-on
 * with nothing saved.
 */
package com.zaltatro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.zaltatro.sdk.api.KugouSDK;
import com.zaltatro.sdk.internal.service.ISSOService;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KugouSDKTest {

    private Application app;
    private ISSOService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The service handle lets tests read the saved token, profile and SSO app info directly.
        service = Host.start(app);
    }

    @Test
    public void guardedCallsThrowAfterExit() {
        // After exit every guarded entry point throws IllegalStateException at once. Null
        // listeners and activities are fine here because the state check fires before they are
        // used.
        KugouSDK.exit();
        Host.Outcome outcome = new Host.Outcome();
        assertThrows(IllegalStateException.class, () -> KugouSDK.login("alice", "secret1", outcome));
        assertThrows(IllegalStateException.class, () -> KugouSDK.loginByOpenplat(1, "o", "t", outcome));
        assertThrows(IllegalStateException.class, () -> KugouSDK.loginByToken(1, "t", outcome));
        assertThrows(IllegalStateException.class, () -> KugouSDK.logout(null));
        assertThrows(IllegalStateException.class, () -> KugouSDK.startSingleSignOn(outcome));
        assertThrows(IllegalStateException.class, () -> KugouSDK.authorize(null, 1));
    }

    @Test
    public void passwordLoginGivesTokenAndProfileAndSavesThem() throws Exception {
        // The profile of user 10001 comes back in the extras Bundle under snake_case keys such as
        // nick_name and grade.
        Host.Outcome outcome = Host.login("alice", "secret1");
        assertNull(outcome.error);
        assertEquals(10001, outcome.token.getUserId());
        assertEquals("Alice", outcome.data.getString("nick_name"));
        assertEquals(12, outcome.data.getInt("grade"));
        // Login also saves its result: the stored token equals the one given to the listener, and
        // the SSO app info records app 1001 with the running package.
        assertEquals(outcome.token.getAccessToken(), service.readKugouToken().getAccessToken());
        assertEquals("alice", service.readUserInfo().getUserName());
        assertEquals(1001, service.readSSOAppInfo().getAppId());
        assertEquals("com.zaltatro.sdk", service.readSSOAppInfo().getPackageName());
    }

    @Test
    public void wrongPasswordIsRejected() throws Exception {
        // Rejected credentials report 4004 and save nothing, so the stored user id reads back as
        // 0.
        assertEquals(Integer.valueOf(4004), Host.login("alice", "wrong").error);
        assertEquals(0, service.readKugouToken().getUserId());
    }

    @Test
    public void noNetworkIsReported() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes login report 4003.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(Integer.valueOf(4003), Host.login("alice", "secret1").error);
    }

    @Test
    public void openPlatformLogin() throws Exception {
        Host.Outcome outcome = new Host.Outcome();
        // The open-platform id and token pair maps to user 10001 in the server data.
        KugouSDK.loginByOpenplat(1, "open-alice", "open-access-alice", outcome);
        outcome.await();
        assertEquals(10001, outcome.token.getUserId());
        assertEquals("alice", service.readUserInfo().getUserName());
    }

    @Test
    public void tokenLoginTakesIssuedTokensOnly() throws Exception {
        // A password login comes first, to get a token the server has really issued.
        Host.Outcome first = Host.login("bob", "hunter2");
        Host.Outcome again = new Host.Outcome();
        // Logging in again with that token succeeds and saves the token it returns.
        KugouSDK.loginByToken(10002, first.token.getAccessToken(), again);
        again.await();
        assertEquals(10002, again.token.getUserId());
        assertEquals("Bob", again.data.getString("nick_name"));
        assertEquals(again.token.getAccessToken(), service.readKugouToken().getAccessToken());

        Host.Outcome forged = new Host.Outcome();
        // A token the server never issued is rejected with the same 4004 as a wrong password.
        KugouSDK.loginByToken(10002, "never-issued", forged);
        assertEquals(Integer.valueOf(4004), forged.await().error);
    }

    @Test
    public void logoutClearsTheSavedSignIn() throws Exception {
        Host.login("alice", "secret1");
        AtomicBoolean loggedOut = new AtomicBoolean();
        // logout's callback is plain, so an AtomicBoolean that Host.await polls tracks when it has
        // run.
        KugouSDK.logout(() -> loggedOut.set(true));
        Host.await(loggedOut::get);
        // All three stores are cleared back to their defaults: id 0, an empty user name and app id
        // 0.
        assertEquals(0, service.readKugouToken().getUserId());
        assertEquals("", service.readUserInfo().getUserName());
        assertEquals(0, service.readSSOAppInfo().getAppId());
    }

    @Test
    public void singleSignOnWithNothingSaved() throws Exception {
        Host.Outcome outcome = new Host.Outcome();
        // setUp saves no sign-in, so single sign-on fails with 4007.
        KugouSDK.startSingleSignOn(outcome);
        assertEquals(Integer.valueOf(4007), outcome.await().error);
    }

    @Test
    public void singleSignOnGivesASecondAppItsOwnToken() throws Exception {
        Host.Outcome first = Host.login("alice", "secret1");
        // from here the service works for a second app, in its own process
        Host.runAsSsoProcess(app);
        // Re-init switches the SDK to app 1002 before single sign-on starts.
        KugouSDK.init(app, Host.appInfo(1002));

        Host.Outcome outcome = new Host.Outcome();
        KugouSDK.startSingleSignOn(outcome);
        outcome.await();
        assertNull(outcome.error);
        assertEquals(10001, outcome.token.getUserId());
        assertEquals("Alice", outcome.data.getString("nick_name"));
        // Three tokens differ: the first login's, the one now saved and the second app's own, so
        // the saved token is no longer the first login's.
        String saved = service.readKugouToken().getAccessToken();
        assertNotEquals(first.token.getAccessToken(), saved);
        assertTrue(outcome.token.getAccessToken().length() > 0);
        assertNotEquals(saved, outcome.token.getAccessToken());
    }
}
