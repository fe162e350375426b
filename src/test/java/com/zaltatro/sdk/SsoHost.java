package com.zaltatro.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.zaltatro.sdk.internal.service.ISSOService;
import com.zaltatro.sdk.internal.service.SSOService;

import org.robolectric.Robolectric;

/** The host's part: builds SSOService and serves its binder for the SSO action, as Android would. */
public final class SsoHost {

    private SsoHost() {
    }

    public static ISSOService bind(Application app) {
        SSOService service = Robolectric.setupService(SSOService.class);
        Intent intent = new Intent("com.zaltatro.sdk.action.sso_service");
        IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, SSOService.class), binder);
        return ISSOService.Stub.asInterface(binder);
    }
}
