/*
 * Starts the Cordova activity: it initializes DorbeVex, fixes the orientation by the is_tablet
 * flag, then loads the launch page.
 */
package com.syretia.catalog;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.dorbevex.android.DorbeVex;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // If no FAID is found in meta-data or a faid string, init only logs an error.
        DorbeVex.init(getApplicationContext());
        super.init();

        if (!getResources().getBoolean(R.bool.is_tablet))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        loadUrl(launchUrl);
    }
}
