/*
 * Checks the installation checker against this app's manifest and against other installed packages
 * built to lack a FAID, services or receivers, and that init with a context lacking a FAID leaves
 * the SDK uninitialised. The helper registers a PackageInfo with the shadow package manager and
 * returns a context that reports that package name. Each case reads the first problem reported, so
 * the order in which the checker tests things matters.
 */
package com.dorbevex.android;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dorbevex.android.internal.utils.InstallationChecker;

import org.junit.Test;

/** Job 14, and job 1 without a FAID: the integration check and an SDK that stays uninitialised. */
public class IntegrationCheckTest extends SdkTestCase {

    @Test
    public void thisManifestPassesTheIntegrationCheck() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Null means no problem was found in the app's own manifest.
        assertNull(InstallationChecker.getErrorMessage(app));
        Activity activity = startApp().get();
        // The validator text for a running activity marks the FAID check as passed.
        assertTrue(InstallationChecker.createValidatorMessage(activity).toString().contains("✅ FAID is defined"));
    }

    @Test
    public void withoutAFaidTheCheckSaysSoAndTheSdkStaysUninitialised() throws Exception {
        // An empty PackageInfo has no meta-data, so no FAID.
        Context withoutFaid = installedPackage("com.example.nofaid", new PackageInfo());
        assertTrue(InstallationChecker.getErrorMessage(withoutFaid).startsWith("FAID is not correctly define"));

        // Init with this context must leave the SDK uninitialised: the event is dropped, there is
        // no identifier and no service starts.
        DorbeVex.init(withoutFaid);
        DorbeVex.logEvent("OpenCatalog");
        assertNull(DorbeVex.getCurrentIdentifier());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aManifestWithoutServicesOrReceiversGetsTheLinesToAdd() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        PackageInfo bare = new PackageInfo();
        bare.applicationInfo = new ApplicationInfo();
        bare.applicationInfo.metaData = new Bundle();
        bare.applicationInfo.metaData.putString("FAID", "bare-app");
        // This package declares a FAID but no services or receivers, and missing services are
        // reported first.
        String message = InstallationChecker.getErrorMessage(installedPackage("com.example.bare", bare));
        assertTrue(message, message.startsWith("These services"));

        // Copying the app's own service declarations leaves the receivers as the first missing
        // part.
        bare.services = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        message = InstallationChecker.getErrorMessage(installedPackage("com.example.bare", bare));
        assertTrue(message, message.startsWith("This receivers"));
    }

    /** A context for another installed package, with only what info gives. */
    private Context installedPackage(final String packageName, PackageInfo info) {
        // The given info is changed in place: both package names are set and an ApplicationInfo is
        // added when missing, before it is installed.
        info.packageName = packageName;
        if (info.applicationInfo == null) {
            info.applicationInfo = new ApplicationInfo();
        }
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Only the package name is overridden; everything else, the package manager included,
        // comes from app, so checks look up the package installed above.
        return new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        };
    }
}
