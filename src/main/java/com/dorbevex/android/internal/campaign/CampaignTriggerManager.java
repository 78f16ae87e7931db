package com.dorbevex.android.internal.campaign;

import android.location.Location;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEvent;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEventConf;
import com.dorbevex.android.internal.storage.Database;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;

/**
 * Evaluates the triggers of the current campaigns that have some against each stored log. The
 * state it changes (event counts, unless events reached, triggered, canceled) is written back to
 * the database at once, so it lasts until the next session resets it.
 */
public class CampaignTriggerManager {

    private final Database database;
    private List<Campaign> campaigns = new ArrayList<>();

    public CampaignTriggerManager(Database database) {
        this.database = database;
    }

    public void loadCampaigns() {
        campaigns = database.getCurrentCampaigns(true);
        for (Campaign campaign : campaigns) {
            // An event needs its campaign to know whether an IsInArea condition disables it.
            for (CampaignTriggerEventConf eventConf : campaign.getAllTriggerEventConfs()) {
                eventConf.getEvent().setCampaign(campaign);
            }
            for (CampaignTriggerEvent unlessEvent : campaign.getAllUnlessEvents()) {
                unlessEvent.setCampaign(campaign);
            }
        }
    }

    public List<Geofence> getAllGeofencingAreas() {
        List<Geofence> geofences = new ArrayList<>();
        for (Campaign campaign : campaigns) {
            geofences.addAll(campaign.getAllGeofences());
        }
        return geofences;
    }

    public void incrementEventCountForLog(Log log, Location location) {
        for (Campaign campaign : campaigns) {
            boolean changed = false;
            for (CampaignTriggerEventConf eventConf : campaign.getAllTriggerEventConfs()) {
                if (eventConf.getEvent().isTriggeredByLog(log, location)) {
                    eventConf.incrementCurrentCount();
                    changed = true;
                }
            }
            if (changed) {
                database.updateCampaign(campaign);
            }
        }
    }

    /**
     * @return the campaigns that trigger now; those already triggered or canceled do not again.
     * An every-time campaign uses up the event counts that triggered it, so that it triggers again
     * only when its events are logged again.
     */
    public List<Campaign> processTriggeredCampaigns(Location location) {
        List<Campaign> triggered = new ArrayList<>();
        int appLaunchCount = Configuration.getAppLaunchCount();
        for (Campaign campaign : campaigns) {
            if (!campaign.isTriggered() && !campaign.isCanceled() && campaign.shouldTrigger(location, appLaunchCount)) {
                campaign.setTriggered(true);
                if (campaign.isEveryTime()) {
                    for (CampaignTriggerEventConf eventConf : campaign.getAllTriggerEventConfs()) {
                        eventConf.setCurrentCount(0);
                    }
                }
                database.updateCampaign(campaign);
                triggered.add(campaign);
            }
        }
        return triggered;
    }

    public void trigUnlessEventForLog(Log log, Location location) {
        for (Campaign campaign : campaigns) {
            boolean changed = false;
            for (CampaignTriggerEvent unlessEvent : campaign.getAllUnlessEvents()) {
                if (!unlessEvent.isUnlessEventTriggered() && unlessEvent.isTriggeredByLog(log, location)) {
                    unlessEvent.setUnlessEventTriggered(true);
                    changed = true;
                }
            }
            if (changed) {
                database.updateCampaign(campaign);
            }
        }
    }

    /**
     * @return the campaigns that cancel now
     */
    public List<Campaign> processCanceledCampaigns() {
        List<Campaign> canceled = new ArrayList<>();
        for (Campaign campaign : campaigns) {
            if (!campaign.isCanceled() && campaign.shouldCancel()) {
                campaign.setCanceled(true);
                database.updateCampaign(campaign);
                canceled.add(campaign);
            }
        }
        return canceled;
    }
}
