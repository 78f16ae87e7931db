/*
 * Builds and shows notifications for remote and local push messages, and handles taps on them. A
 * message arrives as JSON under the "message" extra, is parsed into PushData and, when push is
 * authorized, is posted by showNotification. The content tap and each button tap become one-shot
 * broadcast intents carrying custom params, the campaign id, a notification id and the local flag.
 * processNotificationContentAction reads those extras back, cancels the notification, then either
 * runs the button's stored action or logs the open, calls the message handler and, for remote
 * messages, asks CampaignService to show the campaign.
 */
package com.dorbevex.android.internal.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.object.Details;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.PushData;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.content.CampaignButton;
import com.dorbevex.android.internal.service.CampaignService;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushManager {

    private static final String TAG = PushManager.class.getName();

    public static final String BUNDLE_KEY_MESSAGE = "message";
    public static final String EXTRA_BUTTON_JSON = "com.dorbevex.internal.EXTRA_BUTTON_JSON";



    /**
     * Extra key to retrieve the campaign Id at the other end of the intent.
     */
    public static final String EXTRA_CAMPAIGN_ID = "com.dorbevex.internal.CAMPAIGN_ID";

    /**
     * Extra key to identify the clicked button on the notification.
     */
    public static final String EXTRA_CAMPAIGN_BUTTON_LABEL = "com.dorbevex.internal.button_label";

    /**
     * Extra key to carry the id of the clicked notif.
     */
    public static final String EXTRA_NOTIFICATION_ID = "com.dorbevex.internal.EXTRA_NOTIFICATION_ID";

    /**
     * Extra key to notify whether it was a local notification.
     */
    public static final String EXTRA_IS_LOCAL_NOTIFICATION = "com.dorbevex.internal.IS_LOCAL_NOTIFICATION";

    /**
     * Sorts the tapped intent's extras: the four SDK keys go into locals, and every other key is
     * copied as a string into pushMessageData for the message handler. If no notification id extra
     * is present, the id stays -1 and the campaign id stays null.
     */
    public static void processNotificationContentAction(Context context, Intent intent) {
        Hub.getLogManager().startSessionIfNecessary();
        RequestService.loadCampaigns(context, false);
        boolean isLocalNotification = false;
        int notificationId = -1;
        String campaignId = null;
        CampaignButton jsonButton = null;
        Bundle extras = intent.getExtras();
        Map<String, String> pushMessageData = new HashMap<String, String>();
        for(String key : extras.keySet()) {
            if(EXTRA_NOTIFICATION_ID.equals(key)) {
                notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
            } else if(EXTRA_CAMPAIGN_ID.equals(key)) {
                campaignId = extras.getString(EXTRA_CAMPAIGN_ID);
                Ln.d(TAG, "Campaign to launch : " + campaignId);
            } else if(EXTRA_IS_LOCAL_NOTIFICATION.equals(key)) {
                isLocalNotification = extras.getBoolean(EXTRA_IS_LOCAL_NOTIFICATION);
            } else if(EXTRA_BUTTON_JSON.equals(key)) {
                try {
                    // A parse failure is only logged: jsonButton stays null, so the tap falls
                    // through to the content path below.
                    jsonButton = CampaignButton.parse(new JSONObject(extras.getString(EXTRA_BUTTON_JSON)));
                } catch (JSONException e) {
                    Ln.e(TAG, "Unable to parse button");
                }
            } else {
                pushMessageData.put(key, extras.getString(key));
            }
        }

        NotificationManager notificationManager;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels using the tag and id read from the tapped intent, so they must match what notify
        // was given for the tap to remove the notification.
        notificationManager.cancel(campaignId, notificationId);
        // A button tap runs only the button's own action: no open is logged, the message handler
        // is not called and no campaign is displayed.
        if(jsonButton != null) {
            jsonButton.doAction(context);
        } else {
            Hub.getLogManager().log(Log.Type.AUTOMATIC, "FALogNameApplicationOpenedFromPushMessage", new Details(campaignId));
            Hub.getMessageHandler().onPushMessageClicked(context, pushMessageData);
            // Local notifications skip CampaignService here, so only remote messages lead to a
            // campaign display after the tap.
            if(!isLocalNotification){
                CampaignService.displayCampaign(context, campaignId);
            }
        }
    }

    /**
     * A button's intent carries its JSON under EXTRA_BUTTON_JSON, which the content action runs.
     */
    public static void processNotificationButtonAction(Context context, Intent intent) {
        processNotificationContentAction(context, intent);
    }

    /**
     * Shows a local push notification unless its campaign was canceled,
     * then resets the campaign if it triggers every time or marks it as viewed.
     */
    public static void processLocalNotification(Context context, Intent intent) {
        try {
            PushData pushData = PushData.parse(new JSONObject(intent.getExtras().getString(BUNDLE_KEY_MESSAGE)));
            Database database = Hub.getDatabase();
            Campaign campaign = database.getCampaign(pushData.getIdentifier());
            // Looks up the stored campaign by the identifier inside the JSON payload; with no
            // stored campaign nothing is shown and nothing is updated. Passing true marks the tap
            // as local, so tapping it later does not ask CampaignService to display the campaign.
            if (campaign != null) {
                if (!campaign.isCanceled()) {
                    processPushNotification(context, intent.getExtras(), true);
                }
                if (campaign.isEveryTime()) {
                    campaign.setTriggered(false);
                    database.updateCampaign(campaign);
                } else {
                    database.markCampaignAsViewed(campaign);
                }
            }
        } catch (JSONException e) {
            Ln.e(TAG, "Failed to get push data", e);
        }
    }

    /**
     * Does nothing unless push is authorized. In the foreground, the notification is shown and the
     * received log is written only when the payload forces display. Campaigns are reloaded in
     * every case, with true in the foreground and false in the background. A payload that fails to
     * parse is only logged.
     */
    public static void processPushNotification(Context context, Bundle extras, boolean isLocalNotification) {
        if (Configuration.getPushAuthorization()) {
            try {
                PushData pushData = PushData.parse(new JSONObject(extras.getString(BUNDLE_KEY_MESSAGE)));

                if(Hub.getForegroundStateMonitor().isForeground()) {
                    if(pushData.isShouldForceDisplayWhenForeground()){
                        Hub.getLogManager().log(Log.Type.AUTOMATIC, "FALogNameReceivedRemoteNotification", new Details(pushData.getIdentifier()));
                        showNotification(context, pushData, isLocalNotification);
                    }
                    RequestService.loadCampaigns(context, true);
                } else {
                    showNotification(context, pushData, isLocalNotification);
                    RequestService.loadCampaigns(context, false);
                }
            } catch (JSONException e) {
                Ln.e(TAG, "Failed to get push data", e);
            }
        }
    }

    /**
     * Custom params are written first, so the SDK keys written after them override any custom
     * entry with the same name. FLAG_ONE_SHOT lets the pending intent fire once. The request code
     * keeps it apart from the pending intents of other notifications.
     */
    private static PendingIntent createContentPendingIntent(Context context, Map<String,String> custom, String campaignId, int requestCode,int notificationId, boolean isLocalNotification) {
        Intent notificationIntent = FaSdkReceiver.getBroadCastIntent(context, "com.dorbevex.android.notification.content");
        if(custom != null) {
            for(Map.Entry<String, String> entry : custom.entrySet()) {
                notificationIntent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        notificationIntent.putExtra(EXTRA_CAMPAIGN_ID, campaignId);
        notificationIntent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        notificationIntent.putExtra(EXTRA_IS_LOCAL_NOTIFICATION, isLocalNotification);
        return PendingIntent.getBroadcast(context, requestCode, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Same layout as the content intent, plus the button label. The button's JSON reaches
     * processNotificationContentAction through the custom map under EXTRA_BUTTON_JSON.
     */
    private static PendingIntent createPendingIntent(Context context, String buttonLabel, Map<String,String> custom, String campaignId, int requestCode, int notificationId, boolean isLocalNotification) {
        Intent notificationIntent = FaSdkReceiver.getBroadCastIntent(context, "com.dorbevex.android.notification.button");
        if(custom != null) {
            for(Map.Entry<String, String> entry : custom.entrySet()) {
                notificationIntent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        notificationIntent.putExtra(EXTRA_CAMPAIGN_ID, campaignId);
        notificationIntent.putExtra(EXTRA_CAMPAIGN_BUTTON_LABEL, buttonLabel);
        notificationIntent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        notificationIntent.putExtra(EXTRA_IS_LOCAL_NOTIFICATION, isLocalNotification);
        return PendingIntent.getBroadcast(context, requestCode, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
    }

    private static String getApplicationName(Context context) {
        // The label may be a string resource or a literal string.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The notification id is the payload's hash code and the tag is its identifier. A later
     * payload with the same tag and id replaces this notification instead of adding a second one.
     */
    @SuppressWarnings("deprecation")
    private static void showNotification(Context context, PushData data, boolean isLocalNotification) {
        int notificationId = data.getHashCode();

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle()
                .bigText(data.getMessage());

        // fall back to the application icon when no dedicated drawable exists
        int smallIconId = context.getResources().getIdentifier("ic_fa_notification", "drawable",
                context.getApplicationContext().getPackageName());

        // getIdentifier returns 0 when no drawable with that name exists in the app package.
        if (smallIconId == 0) {
            smallIconId = context.getApplicationInfo().icon;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(smallIconId)
                .setContentTitle(getApplicationName(context))
                .setContentText(data.getMessage())
                .setStyle(style)
                .setAutoCancel(true);

        // A badge of zero or less sets no number on the notification.
        if(data.getBadge() > 0) builder.setNumber(data.getBadge());

        // Request codes come from the notification id, so that each notification keeps its own
        // pending intents.
        builder.setContentIntent(createContentPendingIntent(context, data.getCustomParams(), data.getIdentifier(), notificationId, 0, isLocalNotification));

        // Only the literal value "default" sets a sound, the system notification ringtone; any
        // other value leaves no sound on the builder.
        if(data.getSound() != null && "default".equals(data.getSound())) {
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(defaultSoundUri);
        }

        if (data.getButtons() != null) {
            // Button request codes follow the notification id; three buttons get id + 1, + 2 and + 3.
            int i=notificationId + 1;
            for (CampaignButton button : data.getButtons()) {
                // Each button gets a fresh map holding only its serialized JSON. If serialization
                // fails the map stays empty, so that button's tap has no EXTRA_BUTTON_JSON and
                // takes the content path instead.
                Map<String, String> custom = new HashMap<>();
                try {
                    custom.put(EXTRA_BUTTON_JSON, button.jsonRepresentation());
                } catch (JSONException e) {
                    Ln.e(TAG, "Unable to serialize button " + button.getIdentifier());
                }
                // Icon 0 gives the action no icon. The button text is used both as the action
                // label and as the EXTRA_CAMPAIGN_BUTTON_LABEL extra. Unlike the request code, the
                // notification id passed here is the one used by notify below.
                builder.addAction(0, button.getText(), createPendingIntent(context, button.getText(), custom, data.getIdentifier(), i++, notificationId, isLocalNotification));
            }
        }

        NotificationManager notificationManager;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted with the campaign identifier as tag and the hash-derived id; the tapped intents'
        // extras feed the matching cancel.
        notificationManager.notify(data.getIdentifier(), notificationId, builder.build());
    }

}
