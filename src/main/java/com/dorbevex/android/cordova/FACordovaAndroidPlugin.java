package com.dorbevex.android.cordova;

import com.dorbevex.android.DorbeVex;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova bridge. Returning false for an unknown action lets Cordova report it as invalid. A
 * missing first argument throws JSONException out of execute; a supported action signals success.
 */
public class FACordovaAndroidPlugin extends CordovaPlugin {

    @Override
    public boolean execute(final String action, JSONArray args, CallbackContext cb)
            throws JSONException {
        boolean res = true;
        if ("logEvent".equals(action)) {
            final String eventName = args.getString(0);
            DorbeVex.logEvent(eventName);
        }
        else if ("logError".equals(action)) {
            final String errorName = args.getString(0);
            DorbeVex.logError(errorName);
        }
        else if ("registerForPush".equals(action)) {
            DorbeVex.registerGcm();
        }
        else {
            res = false;
        }
        if (res) {
            cb.success();
        }

        return res;
    }
}
