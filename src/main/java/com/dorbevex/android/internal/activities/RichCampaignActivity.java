package com.dorbevex.android.internal.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebViewClient;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.FAWebView;
import com.dorbevex.android.internal.object.campaigns.RichCampaign;
import com.dorbevex.android.internal.service.CampaignService;

/**
 * Shows a rich campaign's page under its title, in an FAWebView so that the page reaches
 * window.DorbeVex. Closing it lets CampaignService show the next campaign.
 */
public class RichCampaignActivity extends Activity {

    /**
     * The app's own handler of the display action: this activity, or one the app declares for it.
     */
    public static Intent getIntent(Context context, RichCampaign richCampaign) {
        Intent intent = new Intent(richCampaign.getIntentTargetHandlerForDisplay(context));
        intent.setPackage(context.getPackageName());
        fillIntentExtras(intent, richCampaign);
        return intent;
    }

    public static void fillIntentExtras(Intent intent, RichCampaign richCampaign) {
        intent.putExtra(DorbeVex.EXTRA_FA_URL, richCampaign.getUrl());
        intent.putExtra(DorbeVex.EXTRA_FA_TITLE, richCampaign.getTitle());
        intent.putExtra(DorbeVex.EXTRA_FA_CUSTOM_PARAMS, richCampaign.getCustomParameters());
        intent.putExtra(DorbeVex.EXTRA_FA_CAMPAIGN_ID, richCampaign.getIdentifier());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DorbeVex.initIfNecessary(getApplicationContext());
        setTitle(getIntent().getStringExtra(DorbeVex.EXTRA_FA_TITLE));
        FAWebView webView = new FAWebView(this);
        // Links open in the same view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(DorbeVex.EXTRA_FA_URL));
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            CampaignService.campaignsStopped(this);
        }
        super.onDestroy();
    }
}
