package com.dorbevex.android;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.dorbevex.android.internal.utils.InstallationChecker;

import org.junit.Test;

/** Job 14, and job 1 without a FAID: the integration check and an SDK that stays uninitialised. */
public class IntegrationCheckTest extends SdkTestCase {

    @Test
    public void thisManifestPassesTheIntegrationCheck() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertNull(InstallationChecker.getErrorMessage(app));
    }

    @Test
    public void withoutAFaidTheCheckSaysSoAndTheSdkStaysUninitialised() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("FAID");
        assertTrue(InstallationChecker.getErrorMessage(app).startsWith("FAID is not correctly define"));

        DorbeVex.init(app);
        DorbeVex.logEvent("OpenCatalog");
        assertNull(DorbeVex.getCurrentIdentifier());
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
