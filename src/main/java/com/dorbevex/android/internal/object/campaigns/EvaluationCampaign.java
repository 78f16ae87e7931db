/*
 * Holds the texts of an evaluation campaign: a global prompt with positive, negative and dismiss
 * labels, plus follow-up texts for a negative answer and for a positive one, the latter also
 * carrying a rate label and a rate URL. Campaign.createCampaign calls parse when the type matches
 * "evaluation" or "automated_evaluation". Unlike the classic variant, every key is read through
 * get, so a missing key is logged and stored as an empty string instead of aborting the whole
 * campaign.
 */
package com.dorbevex.android.internal.object.campaigns;

import com.dorbevex.android.internal.utils.Ln;

import org.json.JSONException;
import org.json.JSONObject;

public class EvaluationCampaign extends Campaign {
    /**
     * Used only by get to tag the log line written when a key cannot be read.
     */
    private static final String TAG = EvaluationCampaign.class.getName();

    /**
     * Keys for the first prompt shown to the user, before any answer is chosen.
     */
    public static final String KEY_GLOBAL_TITLE             = "global_title";
    public static final String KEY_GLOBAL_CONTENTS          = "global_contents";
    public static final String KEY_GLOBAL_POS               = "global_pos";
    public static final String KEY_GLOBAL_NEG               = "global_neg";
    public static final String KEY_GLOBAL_DISMISS           = "global_dismiss";

    /**
     * Keys for the texts tied to a negative answer.
     */
    public static final String KEY_NEG_TITLE                = "neg_title";
    public static final String KEY_NEG_CONTENTS             = "neg_contents";
    public static final String KEY_NEG_DISMISS              = "neg_dismiss";

    /**
     * Keys for the texts tied to a positive answer, including the rate URL.
     */
    public static final String KEY_POS_TITLE                = "pos_title";
    public static final String KEY_POS_CONTENTS             = "pos_contents";
    public static final String KEY_POS_RATE                 = "pos_rate";
    public static final String KEY_POS_DISMISS              = "pos_dismiss";
    public static final String KEY_POS_RATE_URL             = "pos_rate_url";

    /**
     * Each of these fields is filled only by parse from the constant of matching name, and after
     * parse none is null, because get falls back to an empty string.
     */
    private String globalTitle;
    private String globalContents;
    private String globalPos;
    private String globalNeg;
    private String globalDismiss;

    private String negTitle;
    private String negContents;
    private String negDismiss;

    private String posTitle;
    private String posContents;
    private String posRate;
    private String posDismiss;
    private String posRateUrl;

    /**
     * JSONException from a missing key is caught inside get, so a partial json still yields a
     * campaign; for example {"global_title":"Hi"} gives globalTitle "Hi", while the other twelve
     * fields are empty strings, each with its own logged error. Type and identifier are set here
     * because Campaign.parse does not set them.
     */
    public static EvaluationCampaign parse(String id, JSONObject json) throws JSONException {
        EvaluationCampaign evaluationCampaign = new EvaluationCampaign();
        evaluationCampaign.setType(Type.EVALUATION);
        evaluationCampaign.setIdentifier(id);
        evaluationCampaign.setGlobalTitle(get(json, KEY_GLOBAL_TITLE));
        evaluationCampaign.setGlobalContents(get(json, KEY_GLOBAL_CONTENTS));
        evaluationCampaign.setGlobalPos(get(json, KEY_GLOBAL_POS));
        evaluationCampaign.setGlobalNeg(get(json, KEY_GLOBAL_NEG));
        evaluationCampaign.setGlobalDismiss(get(json, KEY_GLOBAL_DISMISS));
        evaluationCampaign.setNegTitle(get(json, KEY_NEG_TITLE));
        evaluationCampaign.setNegContents(get(json, KEY_NEG_CONTENTS));
        evaluationCampaign.setNegDismiss(get(json, KEY_NEG_DISMISS));
        evaluationCampaign.setPosTitle(get(json, KEY_POS_TITLE));
        evaluationCampaign.setPosContents(get(json, KEY_POS_CONTENTS));
        evaluationCampaign.setPosRate(get(json, KEY_POS_RATE));
        evaluationCampaign.setPosDismiss(get(json, KEY_POS_DISMISS));
        evaluationCampaign.setPosRateUrl(get(json, KEY_POS_RATE_URL));

        return evaluationCampaign;
    }

    /**
     * The value starts as an empty string so that, when getString throws, the caller receives ""
     * rather than null and the failure is only logged with the key name.
     */
    private static String get(JSONObject json, String key) {
        String value = "";
        try {
            value = json.getString(key);
        } catch (JSONException e) {
            Ln.e(TAG, "Cannot parse key : " + key, e);
        }
        return value;
    }

    public String getGlobalTitle() {
        return globalTitle;
    }

    public void setGlobalTitle(String globalTitle) {
        this.globalTitle = globalTitle;
    }

    public String getGlobalContents() {
        return globalContents;
    }

    public void setGlobalContents(String globalContents) {
        this.globalContents = globalContents;
    }

    public String getGlobalPos() {
        return globalPos;
    }

    public void setGlobalPos(String globalPos) {
        this.globalPos = globalPos;
    }

    public String getGlobalNeg() {
        return globalNeg;
    }

    public void setGlobalNeg(String globalNeg) {
        this.globalNeg = globalNeg;
    }

    public String getGlobalDismiss() {
        return globalDismiss;
    }

    public void setGlobalDismiss(String globalDismiss) {
        this.globalDismiss = globalDismiss;
    }

    public String getNegTitle() {
        return negTitle;
    }

    public void setNegTitle(String negTitle) {
        this.negTitle = negTitle;
    }

    public String getNegContents() {
        return negContents;
    }

    public void setNegContents(String negContents) {
        this.negContents = negContents;
    }

    public String getNegDismiss() {
        return negDismiss;
    }

    public void setNegDismiss(String negDismiss) {
        this.negDismiss = negDismiss;
    }

    public String getPosTitle() {
        return posTitle;
    }

    public void setPosTitle(String posTitle) {
        this.posTitle = posTitle;
    }

    public String getPosContents() {
        return posContents;
    }

    public void setPosContents(String posContents) {
        this.posContents = posContents;
    }

    public String getPosRate() {
        return posRate;
    }

    public void setPosRate(String posRate) {
        this.posRate = posRate;
    }

    public String getPosDismiss() {
        return posDismiss;
    }

    public void setPosDismiss(String posDismiss) {
        this.posDismiss = posDismiss;
    }

    public String getPosRateUrl() {
        return posRateUrl;
    }

    public void setPosRateUrl(String posRateUrl) {
        this.posRateUrl = posRateUrl;
    }
}
