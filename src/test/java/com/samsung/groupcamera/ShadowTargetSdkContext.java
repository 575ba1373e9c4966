package com.samsung.groupcamera;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Part of the host: Android refuses implicit service intents only for apps that target API 21 or later; the app
 * targets 19, where the platform takes them. Robolectric refuses them always; this follows the platform.
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowTargetSdkContext extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
