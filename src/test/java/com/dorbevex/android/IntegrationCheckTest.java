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

import com.dorbevex.android.internal.utils.InstallationChecker;

import org.junit.Test;

/** Job 14, and job 1 without a FAID: the integration check and an SDK that stays uninitialised. */
public class IntegrationCheckTest extends SdkTestCase {

    @Test
    public void thisManifestPassesTheIntegrationCheck() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertNull(InstallationChecker.getErrorMessage(app));
        Activity activity = startApp().get();
        assertTrue(InstallationChecker.createValidatorMessage(activity).toString().contains("✅ FAID is defined"));
    }

    @Test
    public void withoutAFaidTheCheckSaysSoAndTheSdkStaysUninitialised() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.nofaid";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(app.getPackageManager()).installPackage(other);
        Context withoutFaid = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.example.nofaid";
            }
        };
        assertTrue(InstallationChecker.getErrorMessage(withoutFaid).startsWith("FAID is not correctly define"));

        DorbeVex.init(withoutFaid);
        DorbeVex.logEvent("OpenCatalog");
        assertNull(DorbeVex.getCurrentIdentifier());
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
