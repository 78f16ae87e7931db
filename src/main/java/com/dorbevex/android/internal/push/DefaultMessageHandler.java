/*
 * Opens the host app's launch activity when a push or in-app message is clicked, copying the
 * message's key/value data into the launch intent as string extras. Each click callback
 * initializes the SDK with the application context before the shared launch helper runs.
 */
package com.dorbevex.android.internal.push;

import android.content.Context;
import android.content.Intent;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.MessageHandler;

import java.util.Map;

public class DefaultMessageHandler implements MessageHandler {

    @Override
    public void onPushMessageClicked(Context context, Map<String, String> pushMessageData) {
        DorbeVex.initIfNecessary(context.getApplicationContext());
        launchMainActivity(context, pushMessageData);
    }

    @Override
    public void onInAppMessageClicked(Context context, String buttonText, Map<String, String> customParams) {
        DorbeVex.initIfNecessary(context.getApplicationContext());
        launchMainActivity(context, customParams);
    }



    private void launchMainActivity(Context context, Map<String, String> data) {
        DorbeVex.initIfNecessary(context.getApplicationContext());
        Intent launchAppIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        for(Map.Entry<String, String> entry : data.entrySet()) {
            launchAppIntent.putExtra(entry.getKey(), entry.getValue());
        }
        // NEW_TASK is required because the context given here may not be an activity, and starting
        // an activity from a non-activity context needs a new task.
        launchAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchAppIntent);
    }

}
