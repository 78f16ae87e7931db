/*
 * Checks whether the host app is set up for the SDK and reports the result. It looks for a FAID
 * value, the location permissions, and the SDK services, receiver and activities declared in the
 * manifest. Each manifest check asks PackageManager for this package's components and matches
 * their class names against constants built from the SDK classes. The results are shown three
 * ways: as an HTML checklist in a dialog, as a single first-found error string plus a warning
 * string, or as error and warning log lines. Nothing is cached, so every call queries the package
 * and resources again.
 */
package com.dorbevex.android.internal.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.text.Html;
import android.text.Spanned;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.activities.RichCampaignActivity;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.service.CampaignService;
import com.dorbevex.android.internal.service.GcmService;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.service.StorageService;

import java.util.List;

public class InstallationChecker {

    private static final String GCM_RECEIVE_FILTER = "com.google.android.c2dm.intent.RECEIVE";
    private static final String IID_RECEIVE_FILTER = "com.google.android.gms.iid.InstanceID";

    /**
     * getName gives the fully qualified class name, which is the form ServiceInfo.name and
     * ActivityInfo.name hold, so these constants match manifest entries whether they were written
     * relative or in full.
     */
    private static final String SIGNATURE_CAMPAIGN_SERVICE = CampaignService.class.getName();
    private static final String SIGNATURE_REQUEST_SERVICE = RequestService.class.getName();
    private static final String SIGNATURE_STORAGE_SERVICE = StorageService.class.getName();
    private static final String SIGNATURE_GCM_SERVICE = GcmService.class.getName();

    private static final String SIGNATURE_FASDK_RECEIVER = FaSdkReceiver.class.getName();

    private static final String SIGNATURE_RICH_CAMPAIGN_ACTIVITY = RichCampaignActivity.class.getName();
    private static final String SIGNATURE_DIALOG_ACTIVITY = DialogActivity.class.getName();

    /**
     * Only static helpers live here, so the private constructor stops anyone from creating an
     * instance.
     */
    private InstallationChecker() {
    }

    /**
     * All checks run first, then one HTML string is built, section by section, with a mark per
     * line. The Activity is used only to reach its application context.
     */
    public static Spanned createValidatorMessage(Activity activity) {

        Context context = activity.getApplicationContext();
        // A failing FAID, coarse permission or component check gets the ko mark. Only fine
        // location gets the softer warn mark, because without it geofencing is lost but the rest
        // still works.
        String ok = "✅";
        String ko = "❎";
        String warn = "❕";
        String br = "<br/>"; // line return

        boolean faIdOk = hasFAID(context);
        boolean coarseLocOk = PermissionsUtils.hasCoarseLocationPermission(context);
        boolean fineLocOk = PermissionsUtils.hasFineLocationPermission(context);
        boolean sdkServicesOk = hasDeclaredSDKServices(context);
        boolean sdkReceiversOk = hasDeclaredSDKReceivers(context);
        boolean sdkActivitiesOk = hasDeclaredSDKActivities(context);

        StringBuilder message = new StringBuilder();

        // CONFIG

        message.append("<b>Configuration</b>").append(br);

        // This line reflects hasFAID, which reads only the "faid" string resource. An app that
        // supplies FAID only as manifest meta-data shows the ko mark here, even though
        // getErrorMessage accepts that case.
        message.append(faIdOk ? ok : ko).append(" FAID is defined").append(br);

        // MANIFEST

        message.append(br).append("<b>Manifest</b>").append(br);

        message.append(coarseLocOk ? ok : ko).append(" Coarse location permission").append(br);
        message.append(fineLocOk ? ok : warn).append(" Fine location permission");
        if (!fineLocOk) {
            message.append(" (geofencing features won't work)");
        }
        message.append(br);

        message.append(sdkServicesOk ? ok : ko).append(" SDK services are all declared");
        if (!sdkServicesOk) {
            message.append(" (please check the documentation)");
        }
        message.append(br);

        message.append(sdkReceiversOk ? ok : ko).append(" SDK receivers are all declared");
        if (!sdkReceiversOk) {
            message.append(" (please check the documentation)");
        }
        message.append(br);

        message.append(sdkActivitiesOk ? ok : ko).append(" SDK activities are all declared");
        if (!sdkActivitiesOk) {
            message.append(" (please check the documentation)");
        }
        message.append(br);

        // The builder uses <b> and <br/> tags, so the string must go through Html.fromHtml to show
        // as bold headings and line breaks rather than raw tags.
        return Html.fromHtml(message.toString());
    }

    /**
     * Returns true only when a string resource named "faid" exists in the app's package and its
     * value is not empty.
     */
    public static boolean hasFAID(Context context) {

        boolean faIdOk = false;

        // getIdentifier returns 0 when no resource with that name and type exists, so a zero id
        // skips the lookup instead of calling getString on an id that is not there.
        int faidId = context.getResources().getIdentifier("faid", "string", context.getPackageName());
        if (faidId != 0) {
            String faidValue = context.getString(faidId);
            if (faidValue.length() > 0) {
                faIdOk = true;
            }
        }
        return faIdOk;
    }

    private static boolean hasDeclaredCustomInstanceIDListener(Context context) {
        boolean hasService = false;
        final List<ResolveInfo> infoList = context.getPackageManager()
                .queryIntentServices(new Intent(IID_RECEIVE_FILTER), PackageManager.GET_SERVICES);
        for (final ResolveInfo info : infoList) {
            if (context.getPackageName().equals(info.serviceInfo.packageName)) {
                hasService = true;
                break;
            }
        }
        return hasService;
    }

    /**
     * Verify if the SDK services are correctly declared in the manifest
     *
     * @param context Current context
     * @return Boolean
     */
    private static boolean hasDeclaredSDKServices(Context context) {
        boolean campaignServiceOK = false;
        boolean requestServiceOK = false;
        boolean storageServiceOK = false;
        boolean gcmServiceOK = false;

        try {
            // If the package's own name cannot be resolved, the NameNotFoundException is swallowed
            // and every flag stays false, so the method returns false.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            // services is null when the manifest declares none.
            ServiceInfo[] services = packageInfo.services != null ? packageInfo.services : new ServiceInfo[0];
            for (ServiceInfo service : services) {
                if (service.name.equals(SIGNATURE_CAMPAIGN_SERVICE)) {
                    campaignServiceOK = true;
                } else if (service.name.equals(SIGNATURE_REQUEST_SERVICE)) {
                    requestServiceOK = true;
                } else if (service.name.equals(SIGNATURE_STORAGE_SERVICE)) {
                    storageServiceOK = true;
                } else if (service.name.equals(SIGNATURE_GCM_SERVICE)) {
                    gcmServiceOK = true;
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // All four services must appear. For example, a manifest that declares the campaign,
        // request and storage services but not GcmService leaves gcmServiceOK false, so the result
        // is false.
        return campaignServiceOK && requestServiceOK && storageServiceOK && gcmServiceOK;
    }

    /**
     * Verify if the SDK receiver is correctly declared in the manifest
     *
     * @param context Current context
     * @return Boolean
     */
    private static boolean hasDeclaredSDKReceivers(Context context) {

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
            ActivityInfo[] receivers = packageInfo.receivers != null ? packageInfo.receivers : new ActivityInfo[0];
            // The method returns true at the first receiver whose name matches. An empty or null
            // receivers array, or a lookup failure, falls through to false.
            for (ActivityInfo receiver : receivers) {
                if (receiver.name.equals(SIGNATURE_FASDK_RECEIVER)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return false;
    }

    /**
     * Verify if the SDK activities are correctly declared in the manifest
     *
     * @param context Current context
     * @return Boolean
     */
    private static boolean hasDeclaredSDKActivities(Context context) {
        boolean richCampaignActivityOK = false;
        boolean dialogActivityOK = false;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            ActivityInfo[] activities = packageInfo.activities != null ? packageInfo.activities : new ActivityInfo[0];
            for (ActivityInfo activityInfo : activities) {
                if (activityInfo.name.equals(SIGNATURE_RICH_CAMPAIGN_ACTIVITY)) {
                    richCampaignActivityOK = true;
                } else if (activityInfo.name.equals(SIGNATURE_DIALOG_ACTIVITY)) {
                    dialogActivityOK = true;
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // Both activities must be declared. Extra activities in the app are ignored, and so are
        // duplicates of these two.
        return richCampaignActivityOK && dialogActivityOK;
    }

    /**
     * Builds the error message in case of an incorrect integration.
     *
     * @param context the application context.
     * @return the first integration error found, or null if there is none.
     */
    public static String getErrorMessage(Context context) {

        // The checks form a chain that stops at the first failure: FAID, coarse location,
        // services, receivers, activities. Later checks run only when every earlier one passed, so
        // the caller sees at most one error, and null means all five passed.
        String errorMessage = null;

        // Presence here means loadFaid returned non-null, from either manifest meta-data or the
        // string resource. An empty string still counts as present, unlike hasFAID, which needs a
        // non-empty value.
        boolean hasFaid = loadFaid(context) != null;
        if (!hasFaid) {
            errorMessage = "FAID is not correctly define in a string. Please check documentation";
        } else {
            // Checks if location permission is granted
            final boolean hasCoarseLocationPermission = PermissionsUtils.hasCoarseLocationPermission(context);
            if (!hasCoarseLocationPermission) {

                String locationPermString = "<uses-permission android:name=\"android.permission.ACCESS_COARSE_LOCATION\"/>";
                errorMessage = "Permission android.permission.ACCESS_COARSE_LOCATION is required by fa sdk. Add " + locationPermString + "in your manifest";

            } else {

                // Checks if the sdk services are correctly declared
                final boolean hasDeclaredSDKServices = hasDeclaredSDKServices(context);
                if (!hasDeclaredSDKServices) {

                    // These manifest snippets are fixed text. Unlike the name constants above,
                    // they do not follow the classes if those are renamed or moved.
                    String text = "<service android:name=\"com.dorbevex.android.internal.service.StorageService\"/>" +
                            "\n        <service android:name=\"com.dorbevex.android.internal.service.CampaignService\"/>" +
                            "\n        <service android:name=\"com.dorbevex.android.internal.service.RequestService\"/>";
                    text += "  <service android:name=\"com.dorbevex.android.internal.service.GcmService\" android:exported=\"false\">\n" +
                            "            <intent-filter>\n" +
                            "                <action android:name=\"com.google.android.c2dm.intent.RECEIVE\" />\n" +
                            "            </intent-filter>\n" +
                            "        </service>";

                    errorMessage = "These services \n" + " " + text + "  are required by fa-sdk. Check the documentation to add them in your manifest";

                } else {

                    // Checks if the sdk receivers are correctly declared
                    final boolean hasDeclaredSDKReceivers = hasDeclaredSDKReceivers(context);

                    if (!hasDeclaredSDKReceivers) {
                        String text = "<receiver android:name=\"com.dorbevex.android.internal.listener.FaSdkReceiver\">\n" +
                                "            <intent-filter>\n" +
                                "                <action android:name=\"android.net.conn.CONNECTIVITY_CHANGE\" />\n" +
                                "            </intent-filter>\n" +
                                "        </receiver>";
                        errorMessage = "This receivers \n" + " " + text + "  and these actions are required by fa-sdk. Check the documentation to add them in your manifest";
                    } else {

                        // Checks if the sdk activities are correctly declared
                        final boolean hasDeclaredActivities = hasDeclaredSDKActivities(context);

                        if (!hasDeclaredActivities) {
                            String text = "  <!-- FOLLOW SDK ACTIVITIES -->\n" +
                                    "        <activity\n" +
                                    "                android:name=\"com.dorbevex.android.internal.activities.RichCampaignActivity\"\n" +
                                    "                android:configChanges=\"keyboardHidden|orientation\"/>\n" +
                                    "        <activity\n" +
                                    "                android:name=\"com.dorbevex.android.internal.activities.DialogActivity\"\n" +
                                    "                android:theme=\"@android:style/Theme.Translucent.NoTitleBar\"\n" +
                                    "                android:configChanges=\"keyboardHidden|orientation\"/>";

                            errorMessage = "These activities \n" + " " + text + "  are required by fa-sdk. Check the documentation to add  theme in your manifest";
                        }
                    }
                }
            }
        }

        return errorMessage;
    }

    /**
     * Tries the application's "FAID" meta-data first and falls back to the "faid" string resource.
     * It returns null only when neither source gives a value.
     */
    private static String loadFaid(final Context context) {

        String faid = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // When the application has no meta-data, metaData is null and this call throws. The
            // broad catch turns that, or a missing package, into faid staying null so the fallback
            // runs.
            faid = ai.metaData.getString("FAID");
        } catch (Exception ignored) {
        }

        if (faid == null) {
            // Fall back to the "faid" string resource
            try {
                // A missing resource gives id 0, and getString(0) throws a resource-not-found
                // exception. That lands in the catch below, which logs a hint showing the manifest
                // meta-data line to add.
                int id = context.getResources().getIdentifier("faid", "string", context.getPackageName());
                faid = context.getString(id);
            } catch (Exception e) {

                String manifestText = "  <meta-data android:name=\"FAID\" android:value=\"FAID VALUE\" />";
                Ln.e(DorbeVex.class.getSimpleName(), "Please insert this line in your manifest inside application tag : " + manifestText);
                faid = null;
            }
        }

        return faid;

    }

    /**
     * Returns a warning if geofencing can't work, otherwise null.
     */
    public static String getWarningMessage(final Context context) {
        // This is separate from getErrorMessage because a missing fine location permission only
        // disables geofencing. The result is null when the permission is granted.
        String warningMessage = null;
        final boolean hasFineLocationPermission = PermissionsUtils.hasFineLocationPermission(context);
        if (!hasFineLocationPermission) {
            String locationPermString = "<uses-permission android:name=\"android.permission.ACCESS_FINE_LOCATION\"/>";
            warningMessage = "Geofencing need permission android.permission.ACCESS_FINE_LOCATION to work. Add  " + locationPermString + "in your manifest if you use geofencing";
        }

        return warningMessage;
    }

    /**
     * Displays the SDK configuration errors and warning in Logcat with W and E mode
     *
     * @param context Context of application
     */
    public static void showSDKConfigurationInLog(final Context context) {

        // Display errors
        final String errorMessage = getErrorMessage(context);
        // The error and the warning are checked independently, so one call can log both, one or
        // neither. Errors go to the error level and the warning to the warning level, under
        // DorbeVex's simple class name as the tag.
        if (errorMessage != null) {
            Ln.e(DorbeVex.class.getSimpleName(), errorMessage);
        }

        // Display warning
        final String warningMessage = getWarningMessage(context);
        if (warningMessage != null) {
            Ln.w(DorbeVex.class.getSimpleName(), warningMessage);
        }
    }

    public static void displaySDKConfigurationCheckingInDialog(Activity activity) {
        // The builder needs an Activity rather than the application context, because the dialog
        // attaches to that activity's window. The message is the Spanned checklist from
        // createValidatorMessage.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("FA SDK Integration Check");
        builder.setMessage(createValidatorMessage(activity));
        builder.create().show();
    }
}
