/*
 * Checks push: the token and push consent reach the backend, incoming messages become
 * notifications, and body and button taps open the app, a URL, a section or the store page, or go
 * to an app-set message handler. Each message test puts the app in the background, delivers the
 * message to a new GcmService as a GCM receive intent, and reads the shown notifications. The test
 * then fires their pending intents and runs the started services or settles. Tap results are
 * checked through the started activity and the open log sent to the backend.
 */
package com.dorbevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorbevex.android.internal.service.GcmService;
import com.google.android.gms.iid.InstanceID;
import com.syretia.catalog.host.AndroidHost;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Jobs 7, 8 and 13: push registration, push messages and the message handler. */
public class PushTest extends SdkTestCase {

    /**
     * Alert text, sound, badge 2, an FA block with campaign id "push-1" and custom key page=sale,
     * and one URL button. Variants are made by text replacement, so replacing "sale" also changes
     * the alert, the page value and the URL.
     */
    static final String MESSAGE = "{\"aps\":{\"alert\":\"Spring sale\",\"sound\":\"default\",\"badge\":2,"
            + "\"other\":{\"FA\":{\"i\":\"push-1\",\"d\":0,\"c\":[{\"k\":\"page\",\"v\":\"sale\"}]}},"
            + "\"buttons\":[{\"identifier\":\"b1\",\"text\":\"Open\",\"action\":\"url\",\"url\":\"https://shop.example/sale\"}]}}";

    @Test
    public void theTokenReachesTheBackendAndIsResentWhenPushIsRefused() throws Exception {
        startApp();
        DorbeVex.registerGcm();
        settle();

        // The token the instance ID gives for the configured sender id is what the backend must
        // hold.
        String token = InstanceID.getInstance(app).getToken(DorbeVex.getGcmSenderId(), "GCM");
        // The device is keyed by the ANDROID_ID set in SdkTestCase.
        JSONObject device = backend.devices.get("device-1");
        assertEquals(token, device.getString("deviceToken"));
        assertTrue(device.getBoolean("acceptAlert"));

        // Refusing push resends the device with acceptAlert false; running the started services is
        // enough, no alarm is needed.
        DorbeVex.setPushAuthorization(false);
        AndroidHost.runStartedServices();
        assertFalse(backend.devices.get("device-1").getBoolean("acceptAlert"));
    }

    @Test
    public void aPushShowsTheNotificationAndABodyTapOpensTheApp() throws Exception {
        Notification notification = receivePushInBackground(MESSAGE);
        // Title is the app label, text the alert, number the badge and the first action the
        // button.
        assertEquals("Catalog", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Spring sale", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, notification.number);
        assertEquals("Open", notification.actions[0].title.toString());

        // A body tap opens the main activity with the custom keys as extras and logs the open with
        // the campaign id.
        notification.contentIntent.send();
        settle();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals("com.syretia.catalog.MainActivity", launch.getComponent().getClassName());
        assertEquals("sale", launch.getStringExtra("page"));
        assertEquals("push-1", EventsTest.only(backend.logsNamed("FALogNameApplicationOpenedFromPushMessage")).getString("logDetails"));
    }

    @Test
    public void aMessageHandlerSetByTheAppGetsTheTap() throws Exception {
        final Map<String, String> clicked = new HashMap<>();
        DorbeVex.setMessageHandler(new MessageHandler() {
            @Override
            public void onPushMessageClicked(Context context, Map<String, String> map) {
                clicked.putAll(map);
            }

            @Override
            public void onInAppMessageClicked(Context context, String url, Map<String, String> map) {
            }
        });
        // With a handler set, the tap's custom map goes to it and no activity starts.
        receivePushInBackground(MESSAGE).contentIntent.send();
        AndroidHost.runStartedServices();

        assertEquals("sale", clicked.get("page"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aButtonTapRunsItsActionAndClearsTheNotification() throws Exception {
        // The URL button opens ACTION_VIEW on its URL and cancels the notification.
        receivePushInBackground(MESSAGE).actions[0].actionIntent.send();
        AndroidHost.runStartedServices();

        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://shop.example/sale", view.getDataString());
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void eachNotificationsTapsCarryItsOwnCampaign() throws Exception {
        receivePushInBackground(MESSAGE);
        // Campaign "flash-2", alert "Spring flash", page "flash" and a URL ending in /flash; the
        // first notification stays shown, so two are expected.
        List<Notification> shown = receivePush(MESSAGE.replace("push-1", "flash-2").replace("sale", "flash"));
        assertEquals(2, shown.size());
        // The order of shown notifications is not relied on; the flash one is picked by its text.
        Notification flash = shown.get(0).extras.getString(Notification.EXTRA_TEXT).equals("Spring flash") ? shown.get(0) : shown.get(1);

        flash.actions[0].actionIntent.send();
        AndroidHost.runStartedServices();
        assertEquals("https://shop.example/flash", shadowOf(app).getNextStartedActivity().getDataString());
        // The button cancels only its own notification, so the sale one is the one left.
        assertEquals("Spring sale", shadowOf(notifications()).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        flash.contentIntent.send();
        settle();
        assertEquals("flash", shadowOf(app).getNextStartedActivity().getStringExtra("page"));
        // The sale notification was never tapped, so the only open log carries flash-2.
        assertEquals("flash-2", EventsTest.only(backend.logsNamed("FALogNameApplicationOpenedFromPushMessage")).getString("logDetails"));
    }

    @Test
    public void aSectionButtonRelaunchesTheAppOnThatSection() throws Exception {
        String message = "{\"aps\":{\"alert\":\"Spring sale: 20% off shoes\",\"other\":{\"FA\":{\"i\":\"welcome-back\",\"d\":0}},"
                + "\"buttons\":[{\"identifier\":\"sec\",\"text\":\"Go to shoes\",\"action\":\"section\",\"section\":7,\"parameters\":{\"cat\":\"shoes\"}}]}}";
        // A section button relaunches the main activity with the section number as a string extra
        // and its parameters as extras.
        receivePushInBackground(message).actions[0].actionIntent.send();
        AndroidHost.runStartedServices();

        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals("com.syretia.catalog.MainActivity", launch.getComponent().getClassName());
        assertEquals("7", launch.getStringExtra("EXTRA_FA_SECTION"));
        assertEquals("shoes", launch.getStringExtra("cat"));
    }

    @Test
    public void aPushWithoutTheFaBlockShowsAndOpensTheApp() throws Exception {
        // A message without an FA block is still shown, and its tap opens the app and is logged.
        Notification notification = receivePushInBackground("{\"aps\":{\"alert\":\"The store closes at 6 pm\",\"sound\":\"default\"}}");
        assertEquals("The store closes at 6 pm", notification.extras.getString(Notification.EXTRA_TEXT));

        notification.contentIntent.send();
        settle();
        assertEquals("com.syretia.catalog.MainActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, backend.logsNamed("FALogNameApplicationOpenedFromPushMessage").size());
    }

    @Test
    public void aRateAppButtonOpensTheAppsStorePage() throws Exception {
        // Only the button's action changes, to rate_app.
        String message = MESSAGE.replace("\"action\":\"url\"", "\"action\":\"rate_app\"");
        receivePushInBackground(message).actions[0].actionIntent.send();
        AndroidHost.runStartedServices();

        // The store page is built from the app's package name.
        assertEquals("market://details?id=com.syretia.catalog", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void anAppLabelGivenAsPlainTextTitlesTheNotification() throws Exception {
        // With labelRes 0 the label comes from nonLocalizedLabel.
        app.getApplicationInfo().labelRes = 0;
        app.getApplicationInfo().nonLocalizedLabel = "Catalog Outlet";
        assertEquals("Catalog Outlet", receivePushInBackground(MESSAGE).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aPushFromAnotherSenderGoesToTheHook() throws Exception {
        startApp();
        Bundle data = new Bundle();
        data.putString("message", MESSAGE);
        RecordingGcmService service = Robolectric.buildService(RecordingGcmService.class).create().get();
        // Called directly with a sender other than the configured one, so the message goes to
        // onPushMessageArrived and nothing is shown.
        service.onMessageReceived("another-sender", data);

        assertEquals("another-sender", service.hookSender);
        assertEquals(0, shadowOf(notifications()).size());
    }

    /**
     * Records the sender passed to the hook instead of doing what GcmService does there.
     */
    public static class RecordingGcmService extends GcmService {
        String hookSender;

        @Override
        public void onPushMessageArrived(String senderId, Bundle data) {
            hookSender = senderId;
        }
    }

    private Notification receivePushInBackground(String message) throws Exception {
        // The activity is paused and stopped, and the services that follow are run, so the message
        // arrives with the app in the background.
        startApp().pause().stop();
        AndroidHost.runStartedServices();
        // Exactly one notification must exist after this push, so this helper only suits a test's
        // first push.
        assertEquals(1, receivePush(message).size());
        return shadowOf(notifications()).getAllNotifications().get(0);
    }

    /** @return the notifications shown once that push has arrived */
    private List<Notification> receivePush(String message) {
        // Builds what a GCM delivery carries: the receive action, the configured sender id as
        // "from" and the payload under "message"; a new service runs create and one start command
        // per push.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", DorbeVex.getGcmSenderId())
                .putExtra("message", message);
        Robolectric.buildService(GcmService.class, push).create().startCommand(0, 1);
        return shadowOf(notifications()).getAllNotifications();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
