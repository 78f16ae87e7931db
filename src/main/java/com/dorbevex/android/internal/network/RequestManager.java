package com.dorbevex.android.internal.network;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.object.Attribute;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.Session;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.utils.Ln;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends data to the server that handles campaigns and sessions information
 */
public class RequestManager {

    /**
     * Log tag shared by every request method of this class.
     */
    private static final String TAG = "RequestManager";

    public RequestManager() {
        super();
    }

    /**
     * Request manager used to get URL that can be used for data exchanging
     *
     * @param faid   the App Id from Follow APPS dashboard
     * @param domain the subdomain to be requested
     * @return domain suffix for campaigns, sessions and configuration requests
     */
    public String getUrlSubdomain(String faid, URL domain) {
        if (faid != null) {
            RequestSender request = new RequestSender();
            request.setUrl(domain);
            // This body is a form-style pair ("FAID=abc"), not JSON like the other requests.
            request.setContent(buildSubdomainContent(faid));
            JSONObject result = request.sendRequest();
            if (result != null) {
                try {
                    // A missing "success" key throws JSONException, which is logged and ends in
                    // null.
                    boolean success = result.getBoolean("success");
                    if (success)
                    //noinspection ConstantConditions
                    {
                        return result.getJSONObject("result").getString("service_domain");
                    }
                } catch (JSONException e) {
                    Ln.e(TAG, "Cannot read JSON for Subdomain request", e);
                }
            }
        }
        return null;
    }


    /**
     * Request manager used to get the sessionId associated to the current connection
     *
     * @param faid the App Id from Follow APPS dashboard
     * @param url  the url used to get session Id
     * @return sessionId for the current user session
     */
    public String getSessionId(String faid, URL url, String jsonConfiguration) {
        if (faid == null || url == null) {
            Ln.e(TAG, "null attribute faid:" + faid + " domain:" + url);
            return null;
        }
        RequestSender request = new RequestSender();
        request.setUrl(url);
        JSONObject content = new JSONObject();
        try {
            JSONObject dataToGetSessionId = new JSONObject(jsonConfiguration);
            content.put("sessionData", dataToGetSessionId);
        } catch (JSONException e) {
            Ln.e(TAG, "Cannot write JSON sessionData");
            return null;
        }
        try {
            content.put("FAID", faid);
        } catch (JSONException e) {
            Ln.e(TAG, "Cannot write JSON for Subdomain request", e);
            return null;
        }
        request.setContent(content.toString());
        JSONObject result = request.sendRequest();
        if (result != null) {
            String sessionId = null;
            try {
                boolean success = result.getBoolean("success");
                // When the server reports failure, sessionId stays null and is returned as such.
                if (success) {
                    sessionId = result.getJSONObject("result").getString("sessionId");
                }
                return sessionId;
            } catch (JSONException e) {
                Ln.e(TAG, "Cannot read JSON for SessionId request", e);
            }
        }
        return null;
    }

    /**
     * Request manager to send attributes stored on device
     *
     * @param faid       the App Id from Follow APPS dashboard
     * @param sort       the sort value sent along with the attributes
     * @param url        full URL where the data will be sent
     * @param attributes content of attributes to be sent
     */
    public boolean upload(String faid, String sort, URL url, List<Attribute> attributes) {
        if (attributes != null && attributes.size() != 0) {
            // faid and sort are checked only when there is something to send, so an empty list
            // never throws.
            if (faid == null || sort == null) {
                throw new IllegalArgumentException("faid or sort cannot be null");
            }
            RequestSender request = new RequestSender();
            request.setUrl(url);
            JSONObject content = new JSONObject();
            JSONArray data = JsonUtils.toJson(attributes);
            try {
                content.put("sort", sort);
                content.put("api_key", faid);
                content.put("customer_attribute_values", data);
                Ln.d(TAG, "User attributes to upload " + content.toString());
            } catch (JSONException e) {
                Ln.e(TAG, "Cannot write JSON for Subdomain request", e);
                return false;
            }
            request.setContent(content.toString());
            JSONObject result = request.sendRequest();
            if (result != null) {
                boolean success = false;
                try {
                    success = result.getBoolean("success");
                    //noinspection ConstantConditions
                    if (success) {
                        return true;
                    }
                } catch (JSONException e) {
                    Ln.e(TAG, "Cannot read JSON for SessionId request", e);
                }
            }
        } else {
            Ln.d(TAG, "No attributes to send, skipping");
            return true;
        }
        return false;
    }


    /**
     * Request manager used to send all logs gathered through sessions to server
     *
     * @param faid     the App Id from Follow APPS dashboard
     * @param url      full URL where session data will be sent
     * @param sessions list of sessions to be sent to server
     */
    public boolean sendLogsToServer(String faid, URL url, List<Session> sessions) {
        if (sessions.size() == 0) {
            Ln.d(TAG, "No session to send, skipping");
            return true;
        }
        if (faid == null) {
            return false;
        }
        RequestSender request = new RequestSender();
        request.setUrl(url);
        JSONObject content = new JSONObject();
        JSONArray sessionsJson = JsonUtils.sessionsToJSON(sessions);
        try {
            content.put("sessions", sessionsJson);
            content.put("FAID", faid);
        } catch (JSONException e) {
            Ln.e(TAG, "Cannot write JSON for Subdomain request", e);
            return false;
        }
        request.setContent(content.toString());
        JSONObject result = request.sendRequest();
        if (result != null) {
            boolean success = false;
            try {
                success = result.getBoolean("success");
                return success;
            } catch (JSONException e) {
                Ln.e(TAG, "Cannot read JSON for SessionId request", e);
            }
        }
        return false;
    }

    /**
     * Sends user device notificationToken to server
     *
     * @param faid        the App Id from Follow APPS dashboard
     * @param deviceId    the device ID
     * @param deviceToken the user device notificationToken
     * @param bundleId    the application bundle Id
     * @param optIn       whether the user wants to receive notifications
     * @return true if the registration to the mobile push server was a success and false otherwise
     */
    public boolean sendNotificationToken(String faid, URL domain, String deviceId,
                                         String deviceToken, String bundleId, boolean optIn) {
        Ln.d(TAG, "sendNotificationToken for (token = " + deviceToken + " : optin =" + optIn + ")");
        RequestSender request = new RequestSender();
        request.setUrl(domain);
        try {
            JSONObject content = new JSONObject();
            content.put("FAID", faid);
            content.put("deviceId", deviceId);
            content.put("deviceToken", deviceToken);
            content.put("bundleId", bundleId);
            content.put("acceptAlert", optIn);
            content.put("acceptSound", optIn);
            content.put("acceptBadge", optIn);
            request.setContent(content.toString());
            JSONObject result = request.sendRequest();
            if (result != null) {
                //noinspection ConstantConditions
                return result.getBoolean("success");
            } else {
                Ln.d(TAG, "No response from sendNotificationToken");
            }
        } catch (JSONException e) {
            Ln.e(TAG, "Cannot read JSON for Campaigns request", e);

        }
        return false;
    }

    /**
     * Request manager to get the JSON object representing all mobile campaigns registered on server
     *
     * @param faid        the App Id from Follow APPS dashboard
     * @param deviceId    the device ID
     * @param bundleId    the application bundle Id
     * @param campaignUrl full URL where campaign data will be gathered
     * @param lang        the code for the current language
     */
    public List<Campaign> getCampaigns(String faid, URL campaignUrl,
                                       String deviceId, String lang, String bundleId) {
        // Stays null, the network error, unless the backend answers with success.
        List<Campaign> campaigns = null;
        RequestSender request = new RequestSender();
        request.setUrl(buildCampaignUrl(faid, campaignUrl, deviceId, lang, bundleId));
        // GET with no content, so RequestSender does not enable output for this request.
        request.setRequestMethod("GET");
        JSONObject result = request.sendRequest();
        if (result != null) {
            boolean success = false;
            try {
                success = result.getBoolean("success");
                if (success) //noinspection ConstantConditions
                {
                    campaigns = Campaign.parseList(result.getJSONObject("result"));
                }
            } catch (JSONException e) {
                Ln.e(TAG, "Cannot read JSON for Campaigns request", e);
            }
        }
        return campaigns;
    }

    /**
     * Builds the request body for the subdomain request
     */
    private String buildSubdomainContent(String faid) {
        return "FAID=" + faid;
    }

    /**
     * Builds the campaign URL with its query parameters
     */
    private URL buildCampaignUrl(String faid, URL campaignUrl,
                                 String deviceId, String lang, String bundleId) {
        try {
            // Values are appended as given, for example "?FAID=a&bundleId=b&deviceId=c&lang=fr".
            campaignUrl = new URL(campaignUrl + "?FAID=" + faid + "&bundleId="
                    + bundleId + "&deviceId=" + deviceId + "&lang=" + lang);
        } catch (MalformedURLException e) {
            Ln.e(TAG, "Impossible to build Campaign url...", e);
        }
        return campaignUrl;
    }

    public static String getJsonConfiguration() {
        JSONObject result = new JSONObject();
        try {
            result.put("deviceId", Configuration.getDeviceId());
            result.put("deviceType", Configuration.getDeviceType());
            result.put("deviceModel", Configuration.getDeviceModel());
            result.put("OS", Configuration.getOs());
            result.put("lang", Configuration.getLang());
            result.put("MCC", Configuration.getMcc());
            result.put("MNC", Configuration.getMnc());
            result.put("jailbroken", Configuration.isJailbroken());
            result.put("bundleId", Configuration.getBundleId());
            result.put("buildNumber", Configuration.getBuildNumber());
            result.put("bundleVersion", Configuration.getBundleVersionName());
            result.put("interfaceIdiom", Configuration.getInterfaceIdiom());
            result.put("sessionTimeout", Configuration.getSessionTimeout());
            result.put("sdkVersion", Configuration.getSdkVersion());
            result.put("sdkPlatform", Configuration.getSdkPlatform());
            result.put("timezone", Configuration.getTimezone());
        } catch (JSONException e) {
            Ln.e(TAG, "cannot format configuration JSon");
        }
        return result.toString();
    }

    public static int getSessionsByteSize(List<Session> sessions) {
        // Uses the same JSON as the upload body, so the size matches what sendLogsToServer sends
        // for this list.
        return JsonUtils.sessionsToJSON(sessions).toString().getBytes().length;
    }

    public static int getSessionByteSize(Session session) {
        return JsonUtils.sessionToJSON(session).toString().getBytes().length;
    }

    public static int getLogByteSize(Log log) {
        return JsonUtils.logToJSON(log).toString().getBytes().length;
    }

}
