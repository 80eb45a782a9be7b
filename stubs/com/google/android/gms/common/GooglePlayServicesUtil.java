package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services, which this device doesn't have: it always answers that the
 * service is missing.
 */
public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        // This answer is always SERVICE_MISSING, whatever the device, unlike the library, which
        // checks the device.
        return ConnectionResult.SERVICE_MISSING;
    }
}
