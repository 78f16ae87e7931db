package com.dorbevex.android.internal.utils;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class ApiVersionChecker {

    private ApiVersionChecker() {

    }

    /**
     * Indicate if the actual device support google play service or not
     *
     * @return true if the device support google play service
     */
    public static boolean supportGooglePlayService() {

        // GooglePlayServicesUtil need api >= 9
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;

    }

    /**
     * Check if google play services is installed or updated in its last version
     *
     * @param context any context
     * @return true if google play services is ok
     */
    public static boolean checkPlayServices(final Context context) {
        // Short-circuits so GooglePlayServicesUtil is called only after the SDK level check
        // passes. Any result other than SUCCESS, such as an update being required, counts as not
        // available.
        return supportGooglePlayService() && GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

}
