/*
 * Gives the tests and the example one place to bring up what the SDK expects. SignInServer reads
 * the shared data file, and app registrations come from that same file. An SSOService built by
 * Robolectric is registered so that binding the SSO intent resolves to it. start runs these in the
 * order server, bind, init, while login and Outcome turn listener callbacks into blocking waits
 * that idle the main looper. The static running field holds the single service instance, and each
 * bind replaces it.
 */
package com.zaltatro.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.zaltatro.sdk.api.KugouSDK;
import com.zaltatro.sdk.api.entity.AppInfo;
import com.zaltatro.sdk.api.entity.KugouToken;
import com.zaltatro.sdk.api.interfaces.OnLoginListener;
import com.zaltatro.sdk.api.interfaces.OnSSOListener;
import com.zaltatro.sdk.internal.service.ISSOService;
import com.zaltatro.sdk.internal.service.SSOService;
import com.zaltatro.stubs.SignInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** The host's part in the tests: the SSO service bound as Android would, and the sign-in server. */
public final class Host {

    /**
     * Both startServer and appInfo read this file, so the app ids 1001 and 1002 used by the tests
     * must be listed in it.
     */
    static final File DATA = new File("stubs/server/signin-data.json");

    /** Android keeps a bound service alive; its binder holds it only weakly. */
    private static SSOService running;

    private Host() {
    }

    /** Builds SSOService and serves its binder for the SSO action, bound explicitly as the SDK does. */
    public static ISSOService bind(Application app) {
        running = Robolectric.setupService(SSOService.class);
        // Robolectric matches a later bindService against this intent, so its action and component
        // must equal the ones the SDK binds with.
        Intent intent = new Intent("com.zaltatro.sdk.action.sso_service").setClassName(app, SSOService.class.getName());
        IBinder binder = running.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, SSOService.class), binder);
        // Tests read saved state straight through this same binder, without going through the SDK.
        return ISSOService.Stub.asInterface(binder);
    }

    /** Starts the sign-in server stand-in (once) and routes HTTPS to it. */
    public static void startServer() throws Exception {
        SignInServer.startAsProxy(DATA);
    }

    /** A registered app of the server's data file, as the app's developer would get it. */
    public static AppInfo appInfo(long appId) throws Exception {
        // Rereads the whole file on each call, and each entry in apps carries appid, appkey and
        // code.
        JSONArray apps = new JSONObject(new String(Files.readAllBytes(DATA.toPath()), "UTF-8")).getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            if (app.getLong("appid") == appId) {
                return new AppInfo(appId, app.getString("appkey"), app.getString("code"));
            }
        }
        // An unknown id fails at once instead of returning null.
        throw new IllegalArgumentException("no app " + appId);
    }

    /** The usual start: the server, the SSO service, then the app's init as app 1001. */
    public static ISSOService start(Application app) throws Exception {
        startServer();
        ISSOService service = bind(app);
        KugouSDK.init(app, appInfo(1001));
        return service;
    }

    /** Password login through the SDK, waited for. */
    public static Outcome login(String user, String password) throws Exception {
        Outcome outcome = new Outcome();
        KugouSDK.login(user, password, outcome);
        return outcome.await();
    }

    /** Names the current process as the SSO service's own, as on a device while it works for a second app. */
    public static void runAsSsoProcess(Application app) {
        // Replaces the process list with one entry under the current pid, so looking up this
        // process's name finds the SSO process name.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(
                Collections.singletonList(new ActivityManager.RunningAppProcessInfo("com.zaltatro.sdk.sso",
                        android.os.Process.myPid(), null)));
    }

    /** Runs the main looper until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Uses a twenty-second deadline, and the AssertionError fails the test instead of letting
        // it hang.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling runs the messages queued on the main looper so that callbacks posted there
            // can fire, and the short sleep lets other threads move on between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Records a login or SSO outcome. */
    public static class Outcome implements OnLoginListener, OnSSOListener {
        /**
         * These fields are volatile because a callback may set them on another thread than the one
         * polling in await.
         */
        public volatile KugouToken token;
        public volatile Bundle data;
        public volatile Integer error;

        @Override
        public void onComplete(KugouToken kugouToken, Bundle extras) {
            // A completion with a null token leaves await waiting until the timeout, because only
            // a token or an error ends the wait.
            token = kugouToken;
            data = extras;
        }

        @Override
        public void onError(int retCode) {
            // The code is boxed so that null means no error, and any code, even 0, ends the wait.
            error = retCode;
        }

        public Outcome await() throws InterruptedException {
            Host.await(() -> token != null || error != null);
            return this;
        }
    }
}
