/*
 * Receives GCM messages and passes them to PushManager as remote push notifications only when
 * Google Play services are supported and the sender matches the configured GCM sender id. Every
 * other message goes to onPushMessageArrived, which does nothing here and can be overridden.
 */
package com.dorbevex.android.internal.service;

import android.os.Bundle;
import android.text.TextUtils;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.push.PushManager;
import com.dorbevex.android.internal.utils.ApiVersionChecker;
import com.dorbevex.android.internal.utils.Ln;
import com.google.android.gms.gcm.GcmListenerService;

public class GcmService extends GcmListenerService {

    private static final String TAG = GcmService.class.getSimpleName();

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);
        Ln.d(TAG, "onReceive(context with senderId:" + from + "Data " + data);
        if(!ApiVersionChecker.supportGooglePlayService()){
            onPushMessageArrived(from, data);
        } else {
            String senderId = Configuration.getGcmSenderId();
            // The emptiness check runs first, so a null or empty sender never matches; equals is
            // called on the configured id, so it must be non-null.
            if(!TextUtils.isEmpty(from) && senderId.equals(from)){
                PushManager.processPushNotification(GcmService.this, data, false);
            } else {
                onPushMessageArrived(from, data);
            }
        }
    }

    public void onPushMessageArrived(String senderId, Bundle data) {

    }
}
