package com.zaltatro.sdk;

import android.content.Intent;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part: Android lets an app that targets SDK 19 (as the manifest does) bind a service
 * by an implicit intent, as SSOServiceBinder does; Robolectric refuses that for every target.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowLegacyContextImpl extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
    }
}
