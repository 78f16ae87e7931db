/*
 * Stand-in for the device's Google Play services, part of the app's Android host: Robolectric has
 * no Play services app, so GooglePlayServicesUtil would find them missing. Here they are present
 * and up to date on every run under the host (src/test/resources/robolectric.properties).
 */
package com.syretia.catalog.host;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtil.class)
public class PlayServicesPresent {

    @Implementation
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
