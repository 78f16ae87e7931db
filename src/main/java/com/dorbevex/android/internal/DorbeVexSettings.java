/*
 * Compile-time constants read by Configuration: production endpoint templates, of which all but
 * the deployment one carry a %s host placeholder, request timeout and retry values, defaults for
 * session length and the three consent flags, the platform label, the meta-data key that redirects
 * endpoints to a test server, and the push sender id.
 */
package com.dorbevex.android.internal;

class DorbeVexSettings {

    static final String SERVICE_DOMAIN_PROD = "https://auth.analytics-sdk.example/api/deployment";
    static final String SERVICE_ID_PROD = "https://%s.analytics-sdk.example/api/sessionId";
    static final String SEND_LOGS_PROD = "https://%s.analytics-sdk.example/api/logs";
    static final String CAMPAIGNS_PROD = "https://%s.analytics-sdk.example/api/campaigns";
    static final String NOTIFICATION_PROD = "https://%s.analytics-sdk.example/api/notification";
    static final String SEND_ATTRIBUTE_PROD = "https://%s.analytics-sdk.example/api/attribute_values";


    static final int REQUEST_TIMEOUT = 25000;
    static final int REQUEST_RETRY_VALUE = 10;

    /**
     * Seconds; Configuration uses it as the starting background time allowed within a session.
     */
    static final int DEFAULT_SESSION_DURATION = 120; // 2 min
    static final boolean DEFAULT_COLLECT_LOGS_AUTHORIZATION = true;
    static final boolean DEFAULT_COLLECT_LOCATION_LOGS_AUTHORIZATION = false;
    static final boolean DEFAULT_PUSH_AUTHORIZATION = true;

    static final String DORBEVEX_SDK_VERSION = "3.1.0";
    static final String DORBEVEX_SDK_PLATFORM = "Android";

    static final String URL_BUILD_PACK_TEST_PLATFORM = "URL_BUILD_PACK_TEST_PLATFORM";

    static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

}
