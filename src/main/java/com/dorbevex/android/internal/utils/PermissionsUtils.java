package com.dorbevex.android.internal.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.PermissionChecker;

public class PermissionsUtils {


    private PermissionsUtils() {
    }

    /**
     * Checks if the app is allowed to access the coarse location.
     *
     * @param context the applicative context.
     * @return true if permission is granted, otherwise false.
     */
    public static boolean hasCoarseLocationPermission(final Context context) {
        // PermissionChecker also reports app-op denials. Comparing against PERMISSION_GRANTED
        // treats every kind of denial as false.
        int coarseCheck = PermissionChecker.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return coarseCheck == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasFineLocationPermission(final Context context) {
        int fineCheck = PermissionChecker.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return fineCheck == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasGrantedLocationPermission(final Context context) {
        // True if either permission is granted. Fine is checked first, and the coarse check is
        // skipped when fine passes.
        return hasFineLocationPermission(context) || hasCoarseLocationPermission(context);
    }
}
