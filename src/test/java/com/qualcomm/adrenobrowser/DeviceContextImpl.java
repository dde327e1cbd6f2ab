package com.qualcomm.adrenobrowser;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Starts services as the device does, registered for the tests in robolectric.properties. The
 * device's ContextImpl refuses an implicit service intent only for apps that target Lollipop (21)
 * or later and lets older ones through with a warning; Robolectric's refuses it whatever the target.
 * This app targets 20 and starts ImageService by action alone.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class DeviceContextImpl extends ShadowContextImpl {
    @Override
    @Implementation
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
