package com.syretia.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.FAWebView;
import com.dorbevex.android.SdkTestCase;
import com.dorbevex.android.internal.service.RequestService;
import com.google.android.gms.iid.InstanceID;
import com.syretia.catalog.host.AndroidHost;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 16: the Cordova plugin reached from the app's page, and FAWebView's window.DorbeVex. */
public class WebBridgeTest extends SdkTestCase {

    @Test
    public void thePluginsActionsReachTheSdk() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            CordovaWebView cordova = ((SystemWebView) controller.get().findViewById(100)).getCordovaWebView();
            PluginManager plugins = cordova.getPluginManager();
            // Runs what activity setup started before any plugin call, so services started later
            // come only from these calls.
            AndroidHost.runStartedServices();

            // Each exec names the plugin, the action, a callback id and the arguments as JSON
            // array text.
            plugins.exec("DorbeVex", "logEvent", "cb1", "[\"AddToCart\"]");
            plugins.exec("DorbeVex", "logError", "cb2", "[\"OutOfStock\"]");
            // Runs the log services now, so the next started service after registerForPush is the
            // registration one.
            AndroidHost.runStartedServices();
            plugins.exec("DorbeVex", "registerForPush", "cb3", "[]");
            // peekNextStartedService leaves the intent queued, so the registration still runs
            // later.
            assertEquals(RequestService.ACTION_REGISTER_GCM, shadowOf(app).peekNextStartedService().getAction());
            // An action the plugin does not handle makes execute return false rather than throw.
            assertFalse(plugins.getPlugin("DorbeVex").execute("share", new JSONArray(), new CallbackContext("cb4", cordova)));

            settle();
            // logEvent arrives as logType 2 and logError as logType 1.
            assertEquals(2, backend.logsNamed("AddToCart").get(0).getInt("logType"));
            assertEquals(1, backend.logsNamed("OutOfStock").get(0).getInt("logType"));
            assertEquals(InstanceID.getInstance(app).getToken(DorbeVex.getGcmSenderId(), "GCM"),
                    backend.devices.get("device-1").getString("deviceToken"));
        }
    }

    @Test
    public void faWebViewExposesItselfAsWindowDorbeVex() throws Exception {
        startApp();
        FAWebView webView = new FAWebView(app);
        // The view registers itself as the JavaScript object window.DorbeVex.
        assertSame(webView, shadowOf(webView).getJavascriptInterface("DorbeVex"));
        webView.logEvent("FromPage");
        webView.logError("PageError", "timeout");
        settle();
        assertEquals(1, backend.logsNamed("FromPage").size());
        // logError's second argument reaches the backend as the log's logDetails string.
        assertEquals("timeout", backend.logsNamed("PageError").get(0).getString("logDetails"));
    }
}
