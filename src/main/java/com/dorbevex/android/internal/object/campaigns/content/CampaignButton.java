/*
 * Parses campaign button definitions from JSON, writes them back as JSON, and carries out a tapped
 * button's action on Android. parse fills the fields and calls setAction to turn the action string
 * into the Action enum. doAction then switches on that enum to open a URL, open the store rating
 * page, relaunch the app at a section, or pass the parameters to the message handler from Hub.
 * jsonRepresentation writes the same keys that parse reads.
 */
package com.dorbevex.android.internal.object.campaigns.content;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.network.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignButton {

    public static final String KEY_SECTION = "section";
    public static final String KEY_PARAMETERS = "parameters";
    public static final String KEY_ACTION = "action";
    public static final String KEY_URL = "url";
    public static final String KEY_TEXT = "text";
    public static final String KEY_IDENTIFIER = "identifier";

    /**
     * Elements are parsed in array order, and an empty array gives an empty list. If any element
     * is not an object or lacks a required key, the JSONException propagates and no list is
     * returned.
     */
    public static List<CampaignButton> parseList(JSONArray buttonsConf) throws JSONException {
        List<CampaignButton> buttons = new ArrayList<>();
        for (int i = 0; i < buttonsConf.length(); ++i) {
            final CampaignButton button = parse(buttonsConf.getJSONObject(i));
            buttons.add(button);
        }
        return buttons;
    }

    public static CampaignButton parse(JSONObject buttonConf) throws JSONException {
        CampaignButton button = new CampaignButton();
        // getString throws when the key is absent, so identifier, text and action are required,
        // while the other three keys are optional.
        button.identifier = buttonConf.getString(KEY_IDENTIFIER);
        button.text = buttonConf.getString(KEY_TEXT);
        button.setAction(buttonConf.getString(KEY_ACTION));

        // url is read whenever the key exists, but section and parameters are read only when
        // JsonUtils.isValuePresentForKey accepts their value.
        if (buttonConf.has(KEY_URL)) {
            button.url = buttonConf.getString(KEY_URL);
        }
        if (JsonUtils.isValuePresentForKey(buttonConf, KEY_SECTION)) {
            // The section is read as an int and kept as its decimal text: 3 becomes "3". A value
            // that isn't numeric makes getInt throw.
            button.section = String.valueOf(buttonConf.getInt(KEY_SECTION));
        }
        if (JsonUtils.isValuePresentForKey(buttonConf, KEY_PARAMETERS)) {
            final JSONObject parameters = buttonConf.getJSONObject(KEY_PARAMETERS);
            final Iterator<String> iterator = parameters.keys();
            while (iterator.hasNext()) {
                final String key = iterator.next();
                // Keys whose value JsonUtils rejects are skipped. getString turns numbers into
                // text, so 5 is stored as "5".
                if (JsonUtils.isValuePresentForKey(parameters, key)) {
                    button.parameters.put(key, parameters.getString(key));
                }
            }
        }
        return button;
    }

    private String identifier;
    private String text;
    private String url;
    private String section;
    /**
     * The map starts out empty and is never replaced here, so startSection can call isEmpty and
     * doAction can pass it on without a null check.
     */
    private Map<String, String> parameters = new HashMap<>();
    /**
     * Set only through setAction. doAction switches on it, so it must be set before doAction is
     * called.
     */
    private Action action;

    public enum Action {
        NEGATIVE,
        POSITIVE,
        URL,
        SECTION,
        RATE_APP,
        PARAMETERS
    }

    public String jsonRepresentation() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put(KEY_IDENTIFIER, identifier);
        jsonObject.put(KEY_TEXT, text);
        jsonObject.put(KEY_ACTION, action);

        // Only optional values that are set are written, which matches parse treating those keys
        // as optional.
        if (url != null) {
            jsonObject.put(KEY_URL, url);
        }
        if (section != null) {
            jsonObject.put(KEY_SECTION, section);
        }
        // The parameters are written as the object that parse reads back.
        if (parameters != null) {
            JSONObject parametersJsonObject = new JSONObject();
            final Iterator<String> iterator = parameters.keySet().iterator();
            while (iterator.hasNext()) {
                final String key = iterator.next();
                parametersJsonObject.put(key, parameters.get(key));
            }
            jsonObject.put(KEY_PARAMETERS, parametersJsonObject);
        }
        return jsonObject.toString();
    }

    public boolean isPositive() {
        return action == Action.POSITIVE;
    }

    public boolean isNegative() {
        return action == Action.NEGATIVE;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public String getSection() {
        return section;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public Action getAction() {
        return action;
    }

    /**
     * Matching ignores case. Any string other than url, section, parameters, negative or rate_app,
     * including positive, becomes POSITIVE.
     */
    public void setAction(String action) {
        if ("url".equalsIgnoreCase(action)) {
            this.action = Action.URL;
        } else if ("section".equalsIgnoreCase(action)) {
            this.action = Action.SECTION;
        } else if ("parameters".equalsIgnoreCase(action)) {
            this.action = Action.PARAMETERS;
        } else if ("negative".equalsIgnoreCase(action)) {
            this.action = Action.NEGATIVE;
        } else if ("rate_app".equalsIgnoreCase(action)) {
            this.action = Action.RATE_APP;
        } else {
            this.action = Action.POSITIVE;
        }
    }

    /**
     * NEGATIVE and POSITIVE reach the default branch and start nothing here.
     */
    public void doAction(Context context) {
        switch (action) {
            case URL:
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK lets the view intent start from a context that is not an Activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                break;
            case RATE_APP:
                startStoreRatePage(context);
                break;
            case SECTION:
                startSection(context);
                break;
            case PARAMETERS:
                // The button text and the whole parameters map go to the message handler supplied
                // by Hub.
                Hub.getMessageHandler().onInAppMessageClicked(context, text, parameters);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the store page of this app's own package. If no app handles the market scheme, the web
     * store page is opened instead. NEW_TASK lets either start from a context that is not an
     * Activity, as from a notification button.
     */
    private static void startStoreRatePage(Context context) {
        final String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public void startSection(Context context) {
        // getLaunchIntentForPackage returns null when the package has no launcher activity, so
        // this step needs one to exist.
        final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launchIntent.putExtra("EXTRA_FA_SECTION", section);
        // setFlags replaces any flags already on the launch intent. REORDER_TO_FRONT brings an
        // existing instance forward instead of stacking a new one; outside an Activity, as from a
        // notification button, NEW_TASK is added, which Android requires there.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (!(context instanceof Activity)) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Parameter extras are added after the section extra, so a parameter named
        // EXTRA_FA_SECTION would replace the section value.
        if (!parameters.isEmpty()) {
            final Iterator<String> iterator = parameters.keySet().iterator();
            while (iterator.hasNext()) {
                final String key = iterator.next();
                launchIntent.putExtra(key, parameters.get(key));
            }
        }
        context.startActivity(launchIntent);
    }

}
