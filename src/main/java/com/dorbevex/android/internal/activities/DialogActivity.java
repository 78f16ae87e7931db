/*
 * Shows one stored campaign, found by the row id in its launch intent, as a chain of AlertDialogs:
 * a classic campaign as one dialog with a button per campaign button, an evaluation campaign as a
 * first dialog whose two answers lead to a positive or a negative follow-up. Every dialog is built
 * through show, which makes it the current dialog and sets this activity as its dismiss listener.
 * Dismissing the current dialog finishes the activity, and onDestroy then tells CampaignService
 * that the display has stopped. The dismiss buttons log an automatic event with the campaign's
 * identifier.
 */
package com.dorbevex.android.internal.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.logger.Name;
import com.dorbevex.android.internal.object.Details;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.ClassicCampaign;
import com.dorbevex.android.internal.object.campaigns.EvaluationCampaign;
import com.dorbevex.android.internal.object.campaigns.content.CampaignButton;
import com.dorbevex.android.internal.service.CampaignService;

/**
 * Shows a classic or an evaluation campaign as a dialog over a translucent screen. The screen
 * closes with its last dialog and then lets CampaignService show the next campaign.
 */
public class DialogActivity extends Activity implements DialogInterface.OnDismissListener {

    /**
     * Extra key for the campaign's row id; getIntent writes it and onCreate reads it.
     */
    private static final String EXTRA_CAMPAIGN_DATABASE_ID = "com.dorbevex.internal.CAMPAIGN_DATABASE_ID";

    /**
     * Set once in onCreate; logOnClick reads its identifier when a dismiss button is pressed.
     */
    private Campaign campaign;
    /**
     * The dialog now on screen; show replaces it each time, which is how onDismiss tells the live
     * dialog from one closed on the way to the next.
     */
    private AlertDialog currentDialog;

    /**
     * An overload of Activity.getIntent with other parameters, so onCreate's no-argument
     * getIntent() still returns the launch intent.
     */
    public static Intent getIntent(Context context, long campaignDatabaseId) {
        Intent intent = new Intent(context, DialogActivity.class);
        intent.putExtra(EXTRA_CAMPAIGN_DATABASE_ID, campaignDatabaseId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialises the SDK when the process starts straight into this activity, before Hub is
        // used below.
        DorbeVex.initIfNecessary(getApplicationContext());
        // A missing extra gives -1, which matches no row because autoincrement ids start at 1, so
        // getCampaign returns null and the else branch finishes at once; a campaign of any other
        // kind finishes the same way.
        campaign = Hub.getDatabase().getCampaign(getIntent().getLongExtra(EXTRA_CAMPAIGN_DATABASE_ID, -1));
        if (campaign instanceof ClassicCampaign) {
            showClassic((ClassicCampaign) campaign);
        } else if (campaign instanceof EvaluationCampaign) {
            showGlobal((EvaluationCampaign) campaign);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // isFinishing is false when the system destroys the activity only to recreate it, as on a
        // configuration change, so the next campaign is let through only when this one really
        // ends.
        if (isFinishing()) {
            CampaignService.campaignsStopped(this);
        }
        super.onDestroy();
    }

    /**
     * Only the dialog on screen closes the activity, so moving on to the next dialog does not.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dialog == currentDialog) {
            finish();
        }
    }

    private void showClassic(ClassicCampaign classicCampaign) {
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        for (final CampaignButton campaignButton : classicCampaign.getCampaignButtons()) {
            Button button = new Button(this);
            button.setText(campaignButton.getText());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    campaignButton.doAction(DialogActivity.this);
                    // Buttons in a custom view do not close the dialog themselves; dismissing it
                    // here, after the button's action has run, finishes the activity through
                    // onDismiss.
                    currentDialog.dismiss();
                }
            });
            buttons.addView(button);
        }
        // Only the negative button logs; a press on a campaign button, or closing the dialog
        // another way such as back, finishes the activity without this log.
        show(new AlertDialog.Builder(this)
                .setTitle(classicCampaign.getTitle())
                .setMessage(classicCampaign.getText())
                .setView(buttons)
                .setNegativeButton(classicCampaign.getDismissButtonText(), logOnClick(Name.AUTO_DISMIS_CLASSIC_CAMPAIGN)));
    }

    private void showGlobal(final EvaluationCampaign evaluation) {
        show(new AlertDialog.Builder(this)
                .setTitle(evaluation.getGlobalTitle())
                .setMessage(evaluation.getGlobalContents())
                .setPositiveButton(evaluation.getGlobalPos(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // show makes the follow-up dialog current before AlertDialog dismisses
                        // this one after the click, so that dismissal does not finish the
                        // activity.
                        showPos(evaluation);
                    }
                })
                .setNegativeButton(evaluation.getGlobalNeg(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showNeg(evaluation);
                    }
                })
                .setNeutralButton(evaluation.getGlobalDismiss(), logOnClick(Name.AUTO_DISMIS_CONVER_CAMPAIGN_GLOBAL)));
    }

    private void showPos(final EvaluationCampaign evaluation) {
        show(new AlertDialog.Builder(this)
                .setTitle(evaluation.getPosTitle())
                .setMessage(evaluation.getPosContents())
                .setPositiveButton(evaluation.getPosRate(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After the view intent is started this dialog is dismissed as the current
                        // one, so the activity finishes too.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(evaluation.getPosRateUrl())));
                    }
                })
                .setNegativeButton(evaluation.getPosDismiss(), logOnClick(Name.AUTO_DISMIS_CONVER_CAMPAIGN_POS)));
    }

    private void showNeg(EvaluationCampaign evaluation) {
        show(new AlertDialog.Builder(this)
                .setTitle(evaluation.getNegTitle())
                .setMessage(evaluation.getNegContents())
                .setNegativeButton(evaluation.getNegDismiss(), logOnClick(Name.AUTO_DISMIS_CONVER_CAMPAIGN_NEG)));
    }

    private void show(AlertDialog.Builder builder) {
        // Each dialog gets this activity as its dismiss listener, and currentDialog is replaced
        // before the new dialog shows, so onDismiss compares against the newest dialog.
        currentDialog = builder.setOnDismissListener(this).create();
        currentDialog.show();
    }

    private DialogInterface.OnClickListener logOnClick(final String logName) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // campaign is non-null here, since a dialog is shown only after onCreate found a
                // classic or evaluation campaign.
                Hub.getLogManager().log(Log.Type.AUTOMATIC, logName, new Details(campaign.getIdentifier()));
            }
        };
    }
}
