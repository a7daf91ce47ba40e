/*
 * Robolectric's Android binds a service only by an explicit intent, as Android 5 and later do for
 * apps that target them. The box's Android lets apps that target an older SDK bind by action, as
 * this SDK does: this shadow (named in robolectric.properties) does the same.
 */
package com.syrevo.box.sdk.server;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ImplicitServiceShadow extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent service) {
        // Below Lollipop, Android only logs a warning here; this shadow logs nothing.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
