/*
 * Picks one stored campaign and schedules its display, driven by intents that IntentService
 * handles one at a time on a worker thread. The static helpers start the service with a display,
 * stopped or updated action; display may name a campaign id, while the others pick the first
 * current campaign. Classic, evaluation and rich campaigns are posted as cancellable delayed
 * runnables on the campaign handler, keyed by identifier. Local notification campaigns set an
 * alarm whose broadcast carries the push JSON. While hasCurrentCampaign is true, new display
 * requests are dropped; a stopped action or an unknown campaign type clears it.
 */
package com.dorbevex.android.internal.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.activities.RichCampaignActivity;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.object.Details;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.LocalNotificationCampaign;
import com.dorbevex.android.internal.object.campaigns.RichCampaign;
import com.dorbevex.android.internal.push.PushManager;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;

import java.util.List;

public class CampaignService extends IntentService {

    /**
     * Logging
     */
    private static final String TAG = CampaignService.class.getName();

    /**
     * Action names that onHandleIntent dispatches on; only DISPLAY carries a campaign id extra.
     */
    public static final String ACTION_CAMPAIGNS_UPDATED = "com.dorbevex.internal.campaigns.UPDATED";
    public static final String ACTION_CAMPAIGNS_STOPPED = "com.dorbevex.internal.campaigns.STOPPED";
    public static final String ACTION_DISPLAY_CAMPAIGN = "com.dorbevex.internal.campaigns.DISPLAY";

    /**
     * These hold the same strings as PushManager's extras of the same names.
     */
    public static final String EXTRA_CAMPAIGN_ID = "com.dorbevex.internal.CAMPAIGN_ID";
    public static final String EXTRA_IS_LOCAL_NOTIFICATION = "com.dorbevex.internal.IS_LOCAL_NOTIFICATION";

    private Database database;
    /**
     * Set as soon as a campaign is picked. It is written both on the intent worker thread and from
     * the retry runnable the campaign handler runs, hence volatile.
     */
    private volatile boolean hasCurrentCampaign;

    public CampaignService() {
        super("CampaignService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The SDK is initialized before Hub is read, so the database is fetched only after setup.
        DorbeVex.initIfNecessary(getApplicationContext());
        database = Hub.getDatabase();
    }

    /**
     * The id may be null; the service then picks the first current campaign, as for an updated
     * action.
     */
    public static void displayCampaign(Context context, String campaignId) {
        Intent intent = new Intent(context, CampaignService.class);
        intent.setAction(ACTION_DISPLAY_CAMPAIGN);
        intent.putExtra(EXTRA_CAMPAIGN_ID, campaignId);
        context.startService(intent);

    }

    /**
     * Lets the next current campaign be displayed by clearing the current-campaign flag first.
     */
    public static void campaignsStopped(Context context) {
        Intent intent = new Intent(context, CampaignService.class);
        intent.setAction(ACTION_CAMPAIGNS_STOPPED);
        context.startService(intent);
    }

    /**
     * Looks for a campaign to display only if none is current.
     */
    public static void campaignsUpdated(Context context) {
        Intent intent = new Intent(context, CampaignService.class);
        intent.setAction(ACTION_CAMPAIGNS_UPDATED);
        context.startService(intent);
    }

    /**
     * STOPPED clears the flag before looking for the next campaign; UPDATED looks only if none is
     * current. Any other action is ignored, and extras are read only for DISPLAY, which always has
     * them.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        Ln.d(TAG, "onReceive() - action:" + action + " campaignDisplayed? " + hasCurrentCampaign);
        Bundle extras = intent.getExtras();
        if (ACTION_DISPLAY_CAMPAIGN.equals(action)) {
            String campaignId = extras.getString(EXTRA_CAMPAIGN_ID);
            Ln.d(TAG, "Displaying " + campaignId);
            displayCampaign(campaignId);
        } else if (ACTION_CAMPAIGNS_STOPPED.equals(action)) {
            hasCurrentCampaign = false;
            displayCampaign(null);
        } else if (ACTION_CAMPAIGNS_UPDATED.equals(action)) {
            displayCampaign(null);
        }
    }

    private void displayCampaign(String campaignId) {
        displayCampaign(campaignId, 0);
    }

    /**
     * 1 - Get the campaign to display, retrying later if a requested one is not stored yet.
     * 2 - If it triggers every time, cancel its pending display and mark it as viewed.
     * 3 - Depending on its type go to the relevant process.
     */
    public static final int RETRY_COUNT = 1;
    public static final int RETRY_DELAY = 3000;
    /**
     * Synchronized because it runs both on the intent thread and from the retry runnable. Example
     * with RETRY_COUNT 1 and RETRY_DELAY 3000: a named campaign not yet stored is tried once more
     * after 3 seconds, then dropped. A null id that finds nothing is never retried.
     */
    private synchronized void displayCampaign(String campaignId, final int retry) {
        if (!hasCurrentCampaign) {
            final Campaign campaign = retrieveCampaign(campaignId);
            if (campaign == null) {
                if (campaignId != null && retry < RETRY_COUNT) {
                    Hub.getCampaignHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            displayCampaign(campaignId, retry + 1);
                        }
                    }, RETRY_DELAY);
                }
            } else {
                // A null id picked the first current campaign: the rest goes by its identifier.
                final String identifier = campaign.getIdentifier();
                // Set before scheduling, so requests that arrive during the delay are dropped
                // rather than stacking displays.
                hasCurrentCampaign = true;
                // An every-time campaign first drops any display still pending for it and is
                // marked viewed now; the callbacks below then reset its triggered flag once it has
                // run.
                if (campaign.isEveryTime()) {
                    cancelCampaignDisplay(campaign);
                    database.markCampaignAsViewed(campaign);
                }
                switch (campaign.getType()) {
                    case CLASSIC:
                    case EVALUATION:
                        Runnable classicCallback = new Runnable() {
                            @Override
                            public void run() {
                                Hub.getCampaignHandler().removeReference(identifier);
                                // Re-reads the campaign by identifier, so a cancel recorded during
                                // the delay is respected.
                                Campaign campaign = retrieveCampaign(identifier);
                                if (!campaign.isCanceled()) {
                                    launchDialogActivity(campaign.getDatabaseId());
                                }
                                // Every-time campaigns are reset to untriggered so they can fire
                                // again; others are marked viewed.
                                if (campaign.isEveryTime()) {
                                    campaign.setTriggered(false);
                                    database.updateCampaign(campaign);
                                } else {
                                    database.markCampaignAsViewed(campaign);
                                }
                            }
                        };
                        // The delay is in seconds: 5 becomes 5000 ms. Keyed by identifier so
                        // cancelDelayed can remove it.
                        Hub.getCampaignHandler().postCancellableDelayed(classicCallback, campaign.getDelay() * 1000, identifier);
                        break;

                    case RICH:
                        Runnable richCallback = new Runnable() {
                            @Override
                            public void run() {
                                Hub.getCampaignHandler().removeReference(identifier);
                                Campaign campaign = retrieveCampaign(identifier);
                                if (!campaign.isCanceled()) {
                                    RichCampaign richCampaign = (RichCampaign) campaign;
                                    // Auto-display rich campaigns open an activity; the others are
                                    // broadcast so the app can show them itself.
                                    if (richCampaign.isAutoDisplay())
                                        launchRichActivity(richCampaign);
                                    else
                                        broadcastRichCampaignDataIntent(richCampaign);
                                }
                                if (campaign.isEveryTime()) {
                                    campaign.setTriggered(false);
                                    database.updateCampaign(campaign);
                                } else {
                                    database.markCampaignAsViewed(campaign);
                                }
                            }
                        };
                        Hub.getCampaignHandler().postCancellableDelayed(richCallback, campaign.getDelay() * 1000, identifier);

                        break;

                    case LOCAL_NOTIFICATION:
                        // Without push authorization nothing is scheduled, yet hasCurrentCampaign
                        // stays true.
                        if (Configuration.getPushAuthorization()) {
                            LocalNotificationCampaign localNotificationCampaign = (LocalNotificationCampaign) campaign;
                            Intent notificationIntent = FaSdkReceiver.getBroadCastIntent(this, "com.dorbevex.android.notification.locale");
                            notificationIntent.putExtra(PushManager.BUNDLE_KEY_MESSAGE, localNotificationCampaign.getPushJsonData());
                            // The broadcast carries the push JSON under PushManager's message key,
                            // which processLocalNotification parses. The request code is the
                            // identifier's hash with FLAG_UPDATE_CURRENT, so scheduling the same
                            // campaign again reuses the pending intent and the alarm is replaced.
                            PendingIntent alarmIntent = PendingIntent.getBroadcast(this, identifier.hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            // The delay is in seconds, so 10 sets the alarm for now + 10000 ms on
                            // the wall clock, waking the device.
                            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + campaign.getDelay() * 1000, alarmIntent);
                            // Kept in memory so cancelCampaignDisplay can cancel this exact alarm.
                            Hub.getCampaignPendingIntents().put(identifier, alarmIntent);
                        }
                        break;

                    default:
                        // Unknown types display nothing and release the flag, so later requests
                        // can proceed.
                        hasCurrentCampaign = false;
                }
            }
        }
    }

    /**
     * With an id, reads that campaign directly and returns null if it is absent. With a null id,
     * takes the first entry of getCurrentCampaigns(false) and returns null when the list is empty;
     * the other entries wait for a later request.
     */
    private Campaign retrieveCampaign(String campaignId) {
        Campaign result = null;
        if (campaignId == null) {
            List<Campaign> campaigns = database.getCurrentCampaigns(false);
            if (campaigns.isEmpty()) {
                Ln.d(TAG, "No campaigns");

            } else {
                if (campaigns.size() > 1) {
                    Ln.d(TAG, "More than one campaign ! Will only treat the first one");
                }
                result = campaigns.get(0);
            }
        } else {
            result = database.getCampaign(campaignId);
        }
        return result;
    }

    /**
     * Cancel the display of the sent campaign.
     *
     * @param campaign to cancel
     */
    private void cancelCampaignDisplay(Campaign campaign) {
        switch (campaign.getType()) {
            case CLASSIC:
            case EVALUATION:
            case RICH:
                Hub.getCampaignHandler().cancelDelayed(campaign.getIdentifier());
                break;

            case LOCAL_NOTIFICATION:
                // Cancelling needs the same pending intent that scheduled the alarm. The map entry
                // is removed only when push is authorized. Without one, as in a new process, the
                // next schedule replaces the alarm.
                PendingIntent pendingIntent = Hub.getCampaignPendingIntents().get(campaign.getIdentifier());
                if (Configuration.getPushAuthorization() && pendingIntent != null) {
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    alarmManager.cancel(pendingIntent);
                    Hub.getCampaignPendingIntents().remove(campaign.getIdentifier());
                }
                break;
            default:
                // As in displayCampaign, an unknown type releases the current-campaign flag.
                hasCurrentCampaign = false;
                break;
        }
    }

    private void launchDialogActivity(long faCampaignId) {
        final Intent intent = DialogActivity.getIntent(this, faCampaignId);
        addNeededFlags(intent);
        startActivity(intent);
    }

    /**
     * Resolves the rich campaign intent. If no activity matches, it logs the manifest entry needed
     * and falls back to an explicit intent for RichCampaignActivity. The logged detail is FASDK
     * when the SDK's own activity shows it and FADelegate when another component handles the
     * intent.
     */
    private void launchRichActivity(RichCampaign campaign) {
        Intent intent = RichCampaignActivity.getIntent(this, campaign);
        ComponentName handler = intent.resolveActivity(getPackageManager());
        Ln.d(TAG, "Component found for handling rich campaign: " + handler);
        String displayedBy;
        if (handler == null) {
            Ln.e(TAG, "Unable to resolve handler for " + campaign.getIntentTargetHandlerForDisplay(this) +
                    "\n Please add the following configuration to AndroidManifest.xml : \n\n" +
                    " <activity android:name=\"com.dorbevex.android.internal.activities.RichCampaignActivity\"\n" +
                    "            android:theme=\"@android:style/Theme.Translucent.NoTitleBar\"\n" +
                    "            android:configChanges=\"keyboardHidden|orientation\">\n" +
                    "            <intent-filter>\n" +
                    "                <action android:name=\"%YOUR_APP_PACKAGE_NAME%.RICH_CAMPAIGN_VIEW\"/>\n" +
                    "                <category android:name=\"android.intent.category.BROWSABLE\" />\n" +
                    "                <category android:name=\"android.intent.category.DEFAULT\" />\n" +
                    "            </intent-filter>\n" +
                    "        </activity>\n Trying to use the default handler instead");
            // Try to use the default handler
            intent = new Intent(this, RichCampaignActivity.class);
            RichCampaignActivity.fillIntentExtras(intent, campaign);
            displayedBy = "FASDK";
        } else {
            ComponentName thisComponent = new ComponentName(this, RichCampaignActivity.class);
            displayedBy = thisComponent.equals(handler) ? "FASDK" : "FADelegate";
        }

        Hub.getLogManager().log(Log.Type.AUTOMATIC, "FALogNameDisplayedConversationRichCampaign", new Details(campaign.getIdentifier(), displayedBy));
        addNeededFlags(intent);
        startActivity(intent);
    }

    /**
     * NEW_TASK is needed to start an activity from a service. NO_HISTORY and EXCLUDE_FROM_RECENTS
     * keep the campaign screen out of the back stack and the recents list.
     */
    private static void addNeededFlags(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    }

    /**
     * The action set next replaces the one passed to the constructor, so the broadcast goes out
     * under the campaign's target handler action, with URL, title and custom params as extras.
     */
    public void broadcastRichCampaignDataIntent(RichCampaign richCampaign) {
        Intent intent = new Intent("BROADCAST_RICH_CAMPAIGN_DATA");
        intent.setAction(richCampaign.getIntentTargetHandlerForBroadcast(this));
        intent.putExtra("EXTRA_FA_URL", richCampaign.getUrl());
        intent.putExtra("EXTRA_FA_TITLE", richCampaign.getTitle());
        intent.putExtra("EXTRA_FA_CUSTOM_PARAMS", richCampaign.getCustomParameters());
        this.sendBroadcast(intent);

        Ln.d("BROADCAST_RICH_CAMPAIGN_DATA", "Broadcast sent");
    }
}
