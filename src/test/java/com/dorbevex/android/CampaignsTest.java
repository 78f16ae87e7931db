/*
 * Drives campaigns through the fake backend, the database and Robolectric shadows. Campaigns come
 * from the backend, from RequestService.loadCampaigns, or are written straight to the database by
 * store() from JSON that base, classic and rich build. They are then shown by logging events or by
 * calling CampaignService, and each started intent is turned into a live activity with
 * Robolectric. showDialog and click act on the resulting dialogs, and once settle has run,
 * backend.logsNamed checks which display and dismissal logs were sent.
 */
package com.dorbevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.activities.RichCampaignActivity;
import com.dorbevex.android.internal.campaign.CancellableHandler;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.service.CampaignService;
import com.dorbevex.android.internal.service.RequestService;
import com.syretia.catalog.host.AndroidHost;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/** Job 9: campaigns from the backend, triggered by logs, shown on their screens. */
public class CampaignsTest extends SdkTestCase {

    @Test
    public void aCampaignFromTheBackendShowsOnceItsEventTriggerIsReached() throws Exception {
        startApp();
        settle();
        DorbeVex.logEvent("OpenCatalog");
        AndroidHost.runStartedServices();
        // After one OpenCatalog log no activity has started; the welcome campaign only shows on
        // the second log below.
        assertNull(shadowOf(app).getNextStartedActivity());

        DorbeVex.logEvent("OpenCatalog");
        AndroidHost.runStartedServices();
        showDialog(shadowOf(app).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Welcome back", shadowOf(dialog).getTitle().toString());
        assertEquals("New items arrived in the catalog since your last visit.", shadowOf(dialog).getMessage().toString());

        // The dialog's custom view is a LinearLayout whose first child is the campaign's first
        // button.
        Button see = (Button) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0);
        assertEquals("See them", see.getText().toString());
        see.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("new", opened.getStringExtra("page"));
        // Clicking the button opens the campaign's page and marks the campaign as viewed.
        assertTrue(Hub.getDatabase().getCampaign("welcome").isViewed());
    }

    @Test
    public void campaignsTheBackendNoLongerHasAreRetiredAndKnownOnesKept() throws Exception {
        startApp();
        settle();
        // "gone" exists only locally, with an every-time trigger, so the reload below must deal
        // with a campaign the backend does not return.
        store(new JSONObject(base("gone", "local_notif")).put("contents", new JSONObject())
                .put("triggers_conf", new JSONObject("{\"every_time\":true,\"triggers\":[{\"events\":[{\"type\":2,\"name\":\"A\"}]}]}")));
        assertTrue(Hub.getDatabase().getCampaign("gone").isEveryTime());
        // The stored row id is kept to prove that the reload updates welcome in place instead of
        // inserting it again.
        long welcome = Hub.getDatabase().getCampaign("welcome").getDatabaseId();

        RequestService.loadCampaigns(app, false);
        AndroidHost.runStartedServices();

        Campaign gone = Hub.getDatabase().getCampaign("gone");
        // A campaign missing from the response is kept, but as viewed and with no trigger
        // configuration.
        assertTrue(gone.isViewed());
        assertNull(gone.getTriggerConf());
        assertEquals(welcome, Hub.getDatabase().getCampaign("welcome").getDatabaseId());
        // Only the three backend campaigns, in this order, count as current; "gone" is left out.
        assertEquals("[welcome, store-visit, deals]", identifiers(Hub.getDatabase().getCurrentCampaigns()));
    }

    @Test
    public void aClassicCampaignIsDismissedAndTheNextOneShows() throws Exception {
        startApp();
        // Neither campaign has a trigger configuration, so campaignsUpdated alone must display
        // them, one at a time.
        store(classic("first"));
        store(classic("second"));
        CampaignService.campaignsUpdated(app);
        AndroidHost.runStartedServices();

        ActivityController<DialogActivity> first = showDialog(shadowOf(app).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title first", shadowOf(dialog).getTitle().toString());
        // The negative button is the dismiss button and finishes the dialog activity.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(first.get().isFinishing());
        // The second campaign starts only after the first activity has been destroyed and the
        // started services have run again.
        first.pause().stop().destroy();
        AndroidHost.runStartedServices();

        showDialog(shadowOf(app).getNextStartedActivity());
        assertEquals("Title second", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        settle();
        // only asserts that there is exactly one such log; its detail is the dismissed campaign's
        // identifier.
        assertEquals("first", EventsTest.only(backend.logsNamed("FALogNameDismissedClassicCampaign")).getString("logDetails"));
    }

    @Test
    public void anEvaluationCampaignLeadsToItsPosAndNegAnswers() throws Exception {
        startApp();
        // An evaluation campaign has three dialogs: the global question, then the positive or the
        // negative follow-up, each with its own texts.
        store(new JSONObject(base("rate", "evaluation")).put("contents", new JSONObject()
                .put("global_title", "Like the catalog?").put("global_contents", "Tell us").put("global_pos", "Yes")
                .put("global_neg", "No").put("global_dismiss", "Later")
                .put("pos_title", "Great").put("pos_contents", "Rate us?").put("pos_rate", "Rate")
                .put("pos_dismiss", "Not now").put("pos_rate_url", "https://store.example/catalog")
                .put("neg_title", "Sorry").put("neg_contents", "We will do better").put("neg_dismiss", "Close")));
        CampaignService.displayCampaign(app, "rate");
        AndroidHost.runStartedServices();
        // The same intent is replayed three times below, and each replay restarts the campaign at
        // its global dialog.
        Intent intent = shadowOf(app).getNextStartedActivity();

        showDialog(intent);
        // Positive on the global dialog leads to the positive follow-up, whose own positive button
        // opens pos_rate_url as the data of the started activity.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog pos = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Great", shadowOf(pos).getTitle().toString());
        click(pos, AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://store.example/catalog", shadowOf(app).getNextStartedActivity().getDataString());

        showDialog(intent);
        // Negative leads to the negative follow-up, which is then closed with its own negative
        // button.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        AlertDialog neg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("We will do better", shadowOf(neg).getMessage().toString());
        click(neg, AlertDialog.BUTTON_NEGATIVE);

        showDialog(intent);
        // Neutral dismisses the global dialog. Only the negative and global dismissals are logged,
        // since the positive path ended by rating rather than dismissing.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        settle();
        assertEquals(1, backend.logsNamed("FALogNameDismissedConversationCampaignNeg").size());
        assertEquals(1, backend.logsNamed("FALogNameDismissedConversationCampaignGlobal").size());
        assertTrue(backend.logsNamed("FALogNameDismissedConversationCampaignPos").isEmpty());
    }

    @Test
    public void aRichCampaignOpensItsPageOrIsBroadcast() throws Exception {
        startApp();
        // Auto display true makes the campaign open its own page; false makes it go out as a
        // broadcast.
        store(rich("page", true));
        store(rich("broadcast", false));
        CampaignService.displayCampaign(app, "page");
        AndroidHost.runStartedServices();

        Intent intent = shadowOf(app).getNextStartedActivity();
        // The rich campaign opens through this action; the activity loads inapp_content_url and
        // takes its title from inapp_content_title.
        assertEquals("com.syretia.catalog.RICH_CAMPAIGN_VIEW", intent.getAction());
        ActivityController<RichCampaignActivity> controller = Robolectric.buildActivity(RichCampaignActivity.class, intent).setup();
        RichCampaignActivity activity = controller.get();
        FAWebView webView = findWebView(activity);
        assertEquals("https://shop.example/page", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Offer page", activity.getTitle().toString());
        controller.pause().stop().destroy();

        CampaignService.displayCampaign(app, "broadcast");
        AndroidHost.runStartedServices();
        // The broadcast checked is the last one sent, and it carries the URL as an extra instead
        // of starting an activity.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.syretia.catalog.BROADCAST_RICH_CAMPAIGNS_ACTION", broadcast.getAction());
        assertEquals("https://shop.example/broadcast", broadcast.getStringExtra(DorbeVex.EXTRA_FA_URL));
        assertNull(shadowOf(app).getNextStartedActivity());
        settle();
        // Exactly one FALogNameDisplayedConversationRichCampaign log is recorded across both
        // displays.
        assertEquals(1, backend.logsNamed("FALogNameDisplayedConversationRichCampaign").size());
    }

    @Test
    public void anUntriggeredLocalNotificationCampaignShowsItsNotificationWhenItsAlarmRings() throws Exception {
        startApp();
        // No triggers_conf, so the notification is not tied to any event.
        store(new JSONObject(base("reminder", "local_notif")).put("contents", new JSONObject(
                "{\"aps\":{\"alert\":\"Your cart is waiting\",\"other\":{\"FA\":{\"i\":\"reminder\",\"d\":1}}}}")));
        CampaignService.campaignsUpdated(app);
        AndroidHost.runStartedServices();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Nothing is posted when the campaigns are updated; the notification appears only once the
        // scheduled alarms fire.
        assertEquals(0, shadowOf(manager).size());

        AndroidHost.fireAlarms();
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Your cart is waiting", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(Hub.getDatabase().getCampaign("reminder").isViewed());
    }

    @Test
    public void anEveryTimeCampaignShowsEachTimeItsEventIsLoggedAndNotOnOtherLogs() throws Exception {
        startApp();
        settle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two rounds prove the campaign shows each time its event is logged, not just once.
        for (int shown = 0; shown < 2; shown++) {
            DorbeVex.logEvent("OpenDeals");
            AndroidHost.runStartedServices();
            AndroidHost.fireAlarms();
            assertEquals("Deals of the day", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
            // Cancelling here lets the zero count below reflect only the logs that follow.
            manager.cancelAll();

            // Another event with a detail and an error log must not fire the OpenDeals campaign.
            DorbeVex.logEvent("Search", "boots");
            DorbeVex.logError("ImageMissing");
            AndroidHost.runStartedServices();
            AndroidHost.fireAlarms();
            assertEquals(0, shadowOf(manager).size());
        }
    }

    @Test
    public void aLogWithoutStringDetailsDoesNotMatchAnEventWithADetail() throws Exception {
        startApp();
        // The trigger requires both the event name and the string detail "boots".
        store(classic("wishlist").put("triggers_conf", new JSONObject(
                "{\"every_time\":false,\"triggers\":[{\"events\":[{\"type\":2,\"name\":\"AddToWishlist\",\"detail_string\":\"boots\"}]}]}")));
        DorbeVex.logEvent("AddToWishlist");
        DorbeVex.logEvent("AddToWishlist", Collections.singletonMap("size", 42));
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Both logs without the string detail reach the backend, yet neither starts the campaign.
        assertEquals(2, backend.logsNamed("AddToWishlist").size());

        // Only this log, with the matching string detail, starts the dialog.
        DorbeVex.logEvent("AddToWishlist", "boots");
        AndroidHost.runStartedServices();
        showDialog(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aFailedCampaignsRequestKeepsTheStoredCampaigns() throws Exception {
        startApp();
        settle();
        // With this id the campaigns request fails, which the backend records as "success false";
        // welcome then keeps its unviewed state and its trigger.
        Configuration.setDorbeVexId("unknown-app");
        RequestService.loadCampaigns(app, false);
        AndroidHost.runStartedServices();

        assertTrue(backend.requests.get(backend.requests.size() - 1).endsWith("/campaigns -> success false"));
        Campaign welcome = Hub.getDatabase().getCampaign("welcome");
        assertFalse(welcome.isViewed());
        assertTrue(welcome.hasTrigger());
    }

    @Test
    public void aCancelledDisplayNeverRuns() {
        // The cancelled runnable adds 10 and the kept one adds 1, so a total of 1 shows that only
        // the kept one ran, while 11 would mean the cancel had no effect.
        final AtomicInteger runs = new AtomicInteger();
        Runnable cancelled = new Runnable() {
            @Override
            public void run() {
                runs.addAndGet(10);
            }
        };
        Runnable kept = new Runnable() {
            @Override
            public void run() {
                runs.incrementAndGet();
            }
        };
        CancellableHandler handler = new CancellableHandler();
        handler.postCancellableDelayed(cancelled, 1000, "cancelled");
        handler.postCancellableDelayed(kept, 1000, "kept");
        handler.cancelDelayed("cancelled");
        // Idling two seconds passes the 1000 ms delay of both posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, runs.get());
    }

    private static FAWebView findWebView(RichCampaignActivity activity) {
        // The web view is the first child of the activity's content view.
        return (FAWebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private ActivityController<DialogActivity> showDialog(Intent intent) {
        assertEquals(DialogActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<DialogActivity> controller = Robolectric.buildActivity(DialogActivity.class, intent).setup();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The dialog must be showing while its activity is not yet finishing; click results are
        // checked against this state.
        assertFalse(controller.get().isFinishing());
        return controller;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper lets the click's posted work, such as the next dialog or
        // finishing, take effect before any checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String identifiers(java.util.List<Campaign> campaigns) {
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (Campaign campaign : campaigns) {
            ids.add(campaign.getIdentifier());
        }
        // List.toString gives the "[a, b, c]" form that the assertions compare against.
        return ids.toString();
    }

    static void store(JSONObject json) throws Exception {
        // insertCampaign must return a positive row id for the stored campaign.
        assertTrue(Hub.getDatabase().insertCampaign(Campaign.parse(json)) > 0);
    }

    static String base(String id, String type) throws Exception {
        return new JSONObject().put("identifier", id).put("type", type).put("name", id)
                .put("start_date", 0).put("end_date", 4102444800L).toString();
    }

    private static JSONObject classic(String id) throws Exception {
        // Titles and texts carry the id, so the tests can tell which classic campaign is showing.
        return new JSONObject(base(id, "classic")).put("contents", new JSONObject().put("message_title", "Title " + id)
                .put("message_contents", "Text " + id).put("dismiss_btn", "Close").put("buttons", new org.json.JSONArray()));
    }

    private static JSONObject rich(String id, boolean autoDisplay) throws Exception {
        return new JSONObject(base(id, "rich")).put("contents", new JSONObject().put("inapp_content_url", "https://shop.example/" + id)
                .put("inapp_content_title", "Offer " + id).put("inapp_content_auto_display", autoDisplay));
    }
}
