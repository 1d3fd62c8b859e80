/*
 * Stand-in for Google Play services' LocationServices (play-services-location), which needs
 * Google Play services on the device. Only what the app calls.
 */
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
