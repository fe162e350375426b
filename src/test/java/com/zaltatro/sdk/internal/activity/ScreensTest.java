/*
 * Drives the screens that authorize opens. AuthActivity either answers from a saved sign-in or
 * hands off, either to a companion app whose signature matches or to ValidateActivity.
 * ValidateActivity checks the app's own signature and then opens LoginActivity, whose web page
 * calls back through a JavaScript bridge. Because Robolectric does not launch activities that are
 * only started, each test builds the next screen from the captured intent and feeds its result
 * back by hand. The last test covers downloading a newer login page and unpacking it at init.
 */
package com.zaltatro.sdk.internal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.kuyou.framework.utils.MD5Util;
import com.zaltatro.sdk.Host;
import com.zaltatro.sdk.api.KugouSDK;
import com.zaltatro.sdk.api.entity.KugouToken;
import com.zaltatro.sdk.internal.service.ISSOService;
import com.zaltatro.sdk.internal.utils.ResourceHelper;
import com.zaltatro.sdk.internal.utils.SitePackageStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * installCompanion registers the companion app under this package, and authorize addresses it
     * by this package when its signature matches.
     */
    private static final String COMPANION = "com.zaltatro.android";

    private Application app;
    private ISSOService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = Host.start(app);
    }

    private AuthActivity authorize() {
        // authorize needs a real, started activity, because it starts AuthActivity for a result
        // from it.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        KugouSDK.authorize(caller, 7);
        // Request code 7 is arbitrary; the test builds AuthActivity itself from the captured
        // intent.
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
    }

    private static Intent started(Activity activity) throws InterruptedException {
        // Waits until the activity either finishes or starts another one for a result, then takes
        // that started intent.
        Host.await(() -> activity.isFinishing() || shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static Intent result(Activity activity) throws InterruptedException {
        // Waiting for finish ensures the result intent has already been set.
        Host.await(activity::isFinishing);
        return shadowOf(activity).getResultIntent();
    }

    private void installCompanion(String certificate) {
        PackageInfo info = new PackageInfo();
        info.packageName = COMPANION;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = COMPANION;
        // The signature bytes are just the certificate text, and only the text used in the first
        // companion test is accepted.
        info.signatures = new Signature[] {new Signature(certificate.getBytes())};
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(info);
        ComponentName component = new ComponentName(COMPANION, COMPANION + ".SdkLoginActivity");
        // The activity gets a filter for the login_by_sdk action with the default category, which
        // implicit activity resolution requires.
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter("com.zaltatro.android.action.login_by_sdk");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(component, filter);
    }

    private void signApp(String certificate) {
        // Overwrites the signatures of the package under test in place, which is what
        // ValidateActivity checks.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(certificate.getBytes())};
    }

    @Test
    public void authorizeWithSavedSignInGivesThirdPartyToken() throws Exception {
        // A sign-in saved by a password login lets AuthActivity answer at once, without showing
        // any screen.
        Host.Outcome saved = Host.login("alice", "secret1");
        Intent result = result(authorize());
        // auth_state 1 marks success, while the default 0 would mean the extra is missing.
        assertEquals(1, result.getIntExtra("auth_state", 0));
        KugouToken token = result.getParcelableExtra("token");
        assertEquals(10001, token.getUserId());
        // The caller receives a fresh token for itself, not the saved sign-in's token.
        assertNotEquals(saved.token.getAccessToken(), token.getAccessToken());
        assertEquals("Alice", result.getBundleExtra("data").getString("nick_name"));
    }

    @Test
    public void authorizeWithNothingSavedStartsValidation() throws Exception {
        // With nothing saved and no companion installed, authorize moves on to ValidateActivity.
        Intent next = started(authorize());
        assertEquals(ValidateActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backKeyCancelsAuthorize() throws Exception {
        AuthActivity auth = authorize();
        // The back key finishes the activity with auth_state -2.
        auth.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(-2, result(auth).getIntExtra("auth_state", 0));
    }

    @Test
    public void companionWithTheExpectedSignatureSignsInAndIsTraded() throws Exception {
        installCompanion("zaltatro companion release certificate");
        AuthActivity auth = authorize();
        // The companion is reached by action plus an explicit package, so only the installed one
        // can receive it.
        Intent toCompanion = started(auth);
        assertEquals("com.zaltatro.android.action.login_by_sdk", toCompanion.getAction());
        assertEquals(COMPANION, toCompanion.getPackage());

        // the companion signs the user in, saves the sign-in in the SSO service and answers
        Host.Outcome companion = Host.login("alice", "secret1");
        // The answer mimics the companion's result: login_state 1 with the token and profile data.
        Intent answer = new Intent().putExtra("login_state", 1).putExtra("token", companion.token)
                .putExtra("data", companion.data);
        // Delivers the answer as the result of the intent AuthActivity started.
        shadowOf(auth).receiveResult(toCompanion, Activity.RESULT_OK, answer);

        Intent result = result(auth);
        assertEquals(1, result.getIntExtra("auth_state", 0));
        KugouToken token = result.getParcelableExtra("token");
        assertEquals(10001, token.getUserId());
        // AuthActivity exchanges the companion's token for a new one instead of passing it
        // through.
        assertNotEquals(companion.token.getAccessToken(), token.getAccessToken());
    }

    @Test
    public void companionWithAnotherSignatureIsNotUsed() throws Exception {
        installCompanion("some other certificate");
        // A companion signed differently is skipped as if absent, so the flow falls back to
        // ValidateActivity.
        Intent next = started(authorize());
        assertEquals(ValidateActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void validationRefusesAnAppSignedOtherwise() throws Exception {
        signApp("some other certificate");
        // Built without an intent, ValidateActivity finishes with login_state -1 and error 4006
        // because the app carries another certificate.
        Intent result = result(Robolectric.buildActivity(ValidateActivity.class).setup().get());
        assertEquals(-1, result.getIntExtra("login_state", 0));
        assertEquals(4006, result.getIntExtra("error_code", 0));
    }

    @Test
    public void loginPageSignsInAndTheResultFlowsBackToAuthorize() throws Exception {
        // The app now carries the signature ValidateActivity accepts, so validation goes on to
        // LoginActivity.
        signApp("zaltatro demo app certificate");
        AuthActivity auth = authorize();
        Intent toValidate = started(auth);
        ValidateActivity validate = Robolectric.buildActivity(ValidateActivity.class, toValidate).setup().get();
        Intent toLogin = started(validate);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        WebView webView = login.findViewById(ResourceHelper.getViewId(login, "core_login_webview"));
        // With no downloaded page, the page built into the app's assets is loaded.
        assertEquals("file:///android_asset/android_login/index.html", shadowOf(webView).getLastLoadedUrl());
        // The page reaches the app through an interface registered under KgSuperCall, and the test
        // calls it the way the page's script would.
        LoginActivity.AndroidMethodProvider page =
                (LoginActivity.AndroidMethodProvider) shadowOf(webView).getJavascriptInterface("KgSuperCall");

        // what the page does: start, post login_by_pwd with getAppInfo's fields, hand on the answer
        page.startLogin();
        // startLogin shows a dialog, and the wait confirms it is up before the request is posted.
        Host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        JSONObject answer = postPageLogin(page, "alice", "secret1");
        assertEquals(1, answer.getInt("status"));
        // Handing the success data back saves the sign-in in the SSO service and finishes
        // LoginActivity with login_state 1.
        page.handleLoginSuccess(answer.getJSONObject("data").toString());

        Intent loginResult = result(login);
        assertEquals(1, loginResult.getIntExtra("login_state", 0));
        assertEquals(10001, service.readKugouToken().getUserId());
        assertEquals("alice", service.readUserInfo().getUserName());

        // Results then travel back one screen at a time: from LoginActivity to ValidateActivity,
        // then from ValidateActivity to AuthActivity.
        shadowOf(validate).receiveResult(toLogin, Activity.RESULT_OK, loginResult);
        Intent validateResult = result(validate);
        shadowOf(auth).receiveResult(toValidate, Activity.RESULT_OK, validateResult);
        Intent authResult = result(auth);
        assertEquals(1, authResult.getIntExtra("auth_state", 0));
        // At the end the caller gets the very token now saved in the service.
        assertEquals(service.readKugouToken().getAccessToken(),
                ((KugouToken) authResult.getParcelableExtra("token")).getAccessToken());
    }

    @Test
    public void loginPageFailureReturnsTheServersCode() throws Exception {
        // LoginActivity also starts without an intent, which is enough to test the bridge on its
        // own.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView webView = login.findViewById(ResourceHelper.getViewId(login, "core_login_webview"));
        LoginActivity.AndroidMethodProvider page =
                (LoginActivity.AndroidMethodProvider) shadowOf(webView).getJavascriptInterface("KgSuperCall");
        // a link to an outside page stays out of the WebView that carries the bridge
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.example.com/help");
        // The loaded URL is unchanged, so the outside link did not replace the login page.
        assertEquals("file:///android_asset/android_login/index.html", shadowOf(webView).getLastLoadedUrl());
        // With a wrong password the server answers status 0 with an error_code, and
        // handleLoginFailure passes that code on unchanged.
        JSONObject answer = postPageLogin(page, "alice", "wrong");
        assertEquals(0, answer.getInt("status"));
        page.handleLoginFailure(answer.toString());
        Intent result = result(login);
        assertEquals(-1, result.getIntExtra("login_state", 0));
        assertEquals(answer.getInt("error_code"), result.getIntExtra("error_code", 0));
    }

    @Test
    public void newerLoginPageIsDownloadedThenUnpackedByInit() throws Exception {
        // Starting LoginActivity begins a background download of a newer page package into the
        // app's files directory.
        Robolectric.buildActivity(LoginActivity.class).setup();
        File zip = new File(app.getFilesDir(), "android_login.zip");
        Host.await(() -> SitePackageStore.hasNewZip(app));
        assertTrue(zip.length() > 0);
        // the downloaded file is left closed
        try (DirectoryStream<Path> open = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : open) {
                try {
                    assertNotEquals(zip.toPath().toRealPath(), Files.readSymbolicLink(fd));
                } catch (IOException closedMeanwhile) {
                }
            }
        }

        // Init unpacks a waiting zip, and hasNewZip turning false marks the unpacking as done.
        KugouSDK.init(app, Host.appInfo(1001));
        File page = new File(app.getFilesDir(), "android_login/index.html");
        Host.await(() -> !SitePackageStore.hasNewZip(app));
        assertTrue(page.exists());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView webView = login.findViewById(ResourceHelper.getViewId(login, "core_login_webview"));
        // Once the page is unpacked, LoginActivity loads it from the files directory instead of
        // the assets.
        assertEquals("file://" + page.getAbsolutePath(), shadowOf(webView).getLastLoadedUrl());
    }

    /** Posts login_by_pwd as the login page builds it, through the bridge. */
    private static JSONObject postPageLogin(LoginActivity.AndroidMethodProvider page, String user, String password)
            throws Exception {
        // getAppInfo returns the page's base request as JSON text, including the clienttime that
        // the encrypted part repeats.
        JSONObject request = new JSONObject(page.getAppInfo());
        request.put("username", user);
        JSONObject p = new JSONObject().put("clienttime", request.getString("clienttime"))
                .put("pwd", MD5Util.getMd5(password));
        request.put("p", page.encrypt(p.toString()));
        // Host.start routed HTTPS to SignInServer, so this URL reaches it.
        HttpURLConnection connection =
                (HttpURLConnection) new URL("https://login.user.example/v1/login_by_pwd").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request.toString().getBytes("UTF-8"));
        }
        // Returns the server's JSON answer, with status and then data or error_code, as the page
        // would receive it.
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), "UTF-8"));
    }
}
