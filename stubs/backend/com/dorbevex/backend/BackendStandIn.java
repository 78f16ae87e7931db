/*
 * Stand-in for the DorbeVex backend, which can't be had here: a small HTTP server on this machine
 * serving the six endpoints the SDK calls. The apps it knows, their service domains and their
 * campaigns come from a data file (stubs/backend/campaigns.json); sessions, logs, device tokens
 * and attributes are kept as they arrive. The SDK reaches it through the app's meta-data
 * URL_BUILD_PACK_TEST_PLATFORM, which puts each endpoint's prod host first in the path:
 * /auth.analytics-sdk.example/api/deployment, /<domain>.analytics-sdk.example/api/<endpoint>.
 * Every answer is a JSON object with "success", so the SDK never retries against it.
 */
package com.dorbevex.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendStandIn {

    private static final String HOST_SUFFIX = ".analytics-sdk.example";
    private static final String AUTH_HOST = "auth" + HOST_SUFFIX;

    private final HttpServer server;
    private final JSONObject apps;

    /** Each session id it gave, with the session data it got for it. */
    public final Map<String, JSONObject> sessions = new LinkedHashMap<>();
    /** Each log it got, with its session's id added under "sessionId". */
    public final List<JSONObject> logs = new ArrayList<>();
    /** The last notification registration of each device id. */
    public final Map<String, JSONObject> devices = new HashMap<>();
    /** Each attribute change it got, with the "sort" of its upload added. */
    public final List<JSONObject> attributes = new ArrayList<>();
    /** One line per request: method, path and whether it succeeded. */
    public final List<String> requests = new ArrayList<>();

    public BackendStandIn(int port, String dataFile) throws IOException, JSONException {
        apps = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Forgets all it got; the data file's apps and campaigns stay. */
    public synchronized void clear() {
        sessions.clear();
        logs.clear();
        devices.clear();
        attributes.clear();
        requests.clear();
    }

    /** The logs it got under that name, oldest first. */
    public synchronized List<JSONObject> logsNamed(String name) {
        List<JSONObject> named = new ArrayList<>();
        for (JSONObject log : logs) {
            if (name.equals(log.optString("logName"))) {
                named.add(log);
            }
        }
        return named;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        String[] path = exchange.getRequestURI().getPath().split("/");
        try {
            String body = read(exchange.getRequestBody());
            String host = path.length == 4 && "api".equals(path[2]) ? path[1] : "";
            answer = answer(host, path.length == 4 ? path[3] : "", body, exchange.getRequestURI().getRawQuery());
        } catch (JSONException e) {
            answer = failure();
        }
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> success " + answer.optBoolean("success"));
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String host, String endpoint, String body, String query) throws JSONException {
        if (AUTH_HOST.equals(host) && "deployment".equals(endpoint)) {
            JSONObject app = apps.optJSONObject(form(body).get("FAID"));
            return app == null ? failure() : success(new JSONObject().put("service_domain", app.getString("service_domain")));
        }
        String domain = host.endsWith(HOST_SUFFIX) ? host.substring(0, host.length() - HOST_SUFFIX.length()) : null;
        if ("campaigns".equals(endpoint)) {
            JSONObject app = app(form(query).get("FAID"), domain);
            return app == null ? failure() : success(app.getJSONObject("campaigns"));
        }
        JSONObject request = new JSONObject(body);
        if (app(request.optString("FAID", request.optString("api_key")), domain) == null) {
            return failure();
        }
        switch (endpoint) {
            case "sessionId":
                String sessionId = "session-" + (sessions.size() + 1);
                sessions.put(sessionId, request.getJSONObject("sessionData"));
                return success(new JSONObject().put("sessionId", sessionId));
            case "logs":
                JSONArray sent = request.getJSONArray("sessions");
                for (int i = 0; i < sent.length(); i++) {
                    JSONObject session = sent.getJSONObject(i);
                    JSONArray sessionLogs = session.getJSONArray("logs");
                    for (int j = 0; j < sessionLogs.length(); j++) {
                        logs.add(sessionLogs.getJSONObject(j).put("sessionId", session.opt("sessionId")));
                    }
                }
                return success(null);
            case "notification":
                devices.put(request.getString("deviceId"), request);
                return success(null);
            case "attribute_values":
                JSONArray values = request.getJSONArray("customer_attribute_values");
                for (int i = 0; i < values.length(); i++) {
                    attributes.add(values.getJSONObject(i).put("sort", request.getString("sort")));
                }
                return success(null);
            default:
                return failure();
        }
    }

    /** The app of that FAID, if the request came to its service domain. */
    private JSONObject app(String faid, String domain) throws JSONException {
        JSONObject app = faid == null ? null : apps.optJSONObject(faid);
        return app != null && app.getString("service_domain").equals(domain) ? app : null;
    }

    private static JSONObject success(Object result) throws JSONException {
        return new JSONObject().put("success", true).putOpt("result", result);
    }

    private static JSONObject failure() {
        try {
            return new JSONObject().put("success", false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    try {
                        fields.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                    } catch (java.io.UnsupportedEncodingException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return fields;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
