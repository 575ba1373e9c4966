package com.samsung.groupcamera;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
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

    /** A bind the host carries out as the platform does (see Host.bindOwn, Host.bind), else Robolectric's. */
    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return Host.current != null && (Host.current.bindOwn(service, conn) || Host.current.bind(service, conn))
                || super.bindService(service, conn, flags);
    }

    /** An unbind of a bind the host carried out (see Host.unbind), else Robolectric's. */
    @Implementation
    @Override
    protected void unbindService(ServiceConnection conn) {
        if (Host.current == null || !Host.current.unbind(conn)) super.unbindService(conn);
    }
}
