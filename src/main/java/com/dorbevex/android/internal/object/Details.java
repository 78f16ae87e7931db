/*
 * Holds the payload attached to a log, either a plain string or a JSON object, and converts it to
 * a request value (forRequest) and a storage envelope (forStorage). buildFromFAJSON reads that
 * envelope back, so both sides must agree on the TYPE and DETAILS keys. Whenever jsonData is
 * non-null it takes precedence over the string in every conversion.
 */
package com.dorbevex.android.internal.object;

import com.dorbevex.android.internal.utils.Ln;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Class used to contains details of a log.
 *
 * <p>Details can be in two types : a {@link java.lang.String} or a simple {@link org.json.JSONObject}.
 */
public class Details {

    public static final String DETAILS = "DETAILS";
    public static final String TYPE = "TYPE";
    public static final String TYPE_JSON = "JSON";
    public static final String TYPE_STRING = "STRING";
    public static final String TAG = Details.class.getName();

    private String data;
    private JSONObject jsonData;

    public Details(){
    }
    public Details(JSONObject data) {
        this.jsonData = data;
    }
    /**
     * @param data holds the details if of type String
     */
    public Details(String data) {
        this.data = data;
    }

    /**
     * Accepts only maps whose non-null values are strings, integers, dates, booleans, floats or
     * doubles. On the first other value it logs an error and returns with jsonData left null, so
     * the instance has no payload and getRawDataLength reports -1.
     */
    public Details(Map<String, ?> params) {
        if (params != null) {
            // if we have some Map element
            // check Map type
            for(Object o : params.values()) {
                if (o != null) {
                    if (o instanceof String
                            || o instanceof Integer
                            || o instanceof Date
                            || o instanceof Boolean
                            || o instanceof Float
                            || o instanceof Double) {

                    } else {
                        Ln.e(TAG, "Invalid value in details map, only simples types allowed : " + o + "\n This detail will not be logged.");
                        return;
                    }
                }
            }
        }

        this.jsonData = new JSONObject(params);
    }

    // version for single key value
    public Details(String key, Object value) {
        this.jsonData = new JSONObject();
        try {
            // JSONObject.put rejects a null key or a non-finite number such as NaN; the error is
            // logged and jsonData stays an empty object.
            this.jsonData.put(key, value);
        } catch (JSONException e) {
            // should never happens
            Ln.e(TAG, "error trying to create details for " + key + ":" + value + "\n will drop this detail");
        }
    }


    /**
     * Falls back to an empty Details on a null or empty input, on unparseable text, or on a
     * missing or unknown TYPE. For example, {"TYPE":"STRING","DETAILS":"abc"} yields the string
     * payload abc, while a JSON type whose DETAILS is not an object yields no payload.
     */
    public static Details buildFromFAJSON(String faJson) {
        Details details = new Details();
        if (faJson != null && !"".equals(faJson)) {
            try {
                JSONObject faJsonObject = new JSONObject(faJson);
                if (TYPE_JSON.equals(faJsonObject.getString(TYPE))) {
                    // json case
                    details = new Details(faJsonObject.optJSONObject(DETAILS));
                } else if (TYPE_STRING.equals(faJsonObject.getString(TYPE))){
                    details = new Details(faJsonObject.optString(DETAILS, null));
                } else {
                    Ln.e(TAG, "Unable to deserialize JSON details, unknown type : " + faJson);
                    details = new Details();
                }
            } catch (JSONException e) {
                Ln.e(TAG, "Unable to deserialize JSON details, error during parsing : " + faJson, e);
                details = new Details();
            }
        } else {
            details = new Details();
        }
        return details;
    }

    /**
     * Counts the UTF-8 bytes of the request value, so a string payload of é gives 2, not 1.
     * Returns -1 when there is no payload. Every Java platform must support UTF-8, so the wrapped
     * exception is not expected.
     */
    public int getRawDataLength() {
        if (forRequest() == null) {
            return -1;
        } else {
            try {
                return forRequest().toString().getBytes("UTF-8").length;
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * @return A Json that will be used to stored existing details
     */
    public String forStorage() {
        // Builds an envelope such as {"TYPE":"JSON","DETAILS":{...}}, the shape buildFromFAJSON
        // expects. If serialization fails, the partly filled object is still returned.
        JSONObject storageJsonObject = new JSONObject();
        try {
            if (this.jsonData != null) {
                storageJsonObject.put(TYPE, TYPE_JSON);
                storageJsonObject.put(DETAILS, this.jsonData);
            } else {
                storageJsonObject.put(TYPE, TYPE_STRING);
                storageJsonObject.put(DETAILS, this.data);
            }
        } catch (JSONException e) {
            Ln.e(TAG, "error during detail serialization for will drop this detail : " + this.jsonData + " or " + this.data);
        }
        return storageJsonObject.toString();
    }

    /**
     *
     * @return String or JSONObject
     */
    public Object forRequest() {
        // Returns either a JSONObject or a String, and may return null, so callers must handle all
        // three cases.
        return this.jsonData != null ? this.jsonData : data;
    }

    public String getData() {
        return data;
    }

    public String toString() {
        return this.forStorage();
    }

}
