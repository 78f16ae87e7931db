/*
 * Performs one HTTP exchange against a set URL and returns the reply body parsed as a JSON object,
 * retrying with growing pauses when an attempt yields nothing. Callers set the URL, an optional
 * body and the method (POST unless changed) on the instance before calling sendRequest, which
 * calls handleRequest up to the configured retry count. handleRequest opens and configures the
 * connection, writes the body if there is one, and reads the reply through readStream. It turns
 * every I/O or JSON failure into null, so null is the only failure signal sendRequest sees.
 */
package com.dorbevex.android.internal.network;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.utils.Ln;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Sends request through internet to Follow APPS API
 */
class RequestSender {

    private static final String TAG = RequestSender.class.getName();
    /**
     * The pause grows with the square of the attempt number in steps of this many milliseconds,
     * capped by the five-minute maximum below.
     */
    private static final int STEP_WAIT_TIME_BETWEEN_RETRY = 5 * 1000;
    private static final int MAX_WAIT_TIME_BETWEEN_RETRY = 5 * 60 * 1000;

    private URL url;
    private String content;
    /**
     * Default method used when setRequestMethod is not called.
     */
    private String requestMethod = "POST";

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    /**
     * Sends a request via HTTP on server with URL provided and content in parameter
     *
     * @return the JSON object returned by server
     */
    JSONObject sendRequest() {
        JSONObject result = null;

        // With a retry count of zero or less the loop never runs and null is returned without any
        // request.
        for (int i = 0; i < Configuration.getRequestRetryCount(); i++) {
            Ln.d(TAG, "Launch request " + i);
            result = handleRequest();

            if (result != null) {
                Ln.d(TAG, "Successful request " + i);
                break;
            } else {
                // Attempt i waits (i+1)² × 5000 ms: i=0 gives 5 s, i=1 gives 20 s and i=2 gives 45
                // s; from i=7 onward, 320 s or more is cut to the 300 s cap.
                int sleepTime = Math.min((i + 1) * STEP_WAIT_TIME_BETWEEN_RETRY * (i + 1), MAX_WAIT_TIME_BETWEEN_RETRY);
                Ln.d(TAG, "Request attempt n°" + i + " failed. Will retry in " + sleepTime * 1.0 / 1000 + " seconds");

                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    Ln.e(TAG, "Exception while waiting for next retry", e);
                    // Interrupted: the flag is kept and no further attempt is made.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

        }

        return result;
    }


    private JSONObject handleRequest() {
        Ln.d(TAG, "sendRequest(" + url + ", " + content);
        HttpURLConnection connection = null;
        try {
            // A failure here leaves connection null, so the method skips straight to returning
            // null.
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(Configuration.getRequestTimeout());
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("APIContext", Configuration.isApplicationInDebug() ? "DEV" : "PROD");
            // Output is enabled only when there is a body to write, so a request without content
            // sends no body.
            if (content != null) {
                connection.setDoOutput(true);
            }
            connection.setDoInput(true);
            connection.setRequestMethod(getRequestMethod());
        } catch (IOException e) {
            Ln.e(TAG, "Cannot open connection to URL in sendRequest()", e);
        }
        if (connection != null) {
            try {
                // A connect failure is only logged here; the later steps decide whether the
                // attempt fails.
                connection.connect();
            } catch (IOException e) {
                Ln.e(TAG, "Cannot connect to server", e);
            }
            if (content != null) {
                try {
                    OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                    out.write(content.getBytes());
                    out.flush();
                } catch (IOException e) {
                    Ln.e(TAG, "Cannot write content in input stream", e);
                    connection.disconnect();
                    return null;
                }
            } else {
                Ln.d(TAG, "No content for this request : " + url.toString());
            }
            try {
                // For an error status, HttpURLConnection.getInputStream throws IOException, so
                // unsuccessful replies become null and are retried.
                int statusCode = connection.getResponseCode();
                Ln.d(TAG, "Server response code : " + statusCode);
                InputStream in = new BufferedInputStream(connection.getInputStream());
                return readStream(in);
            } catch (IOException e) {
                Ln.e(TAG, "Cannot read input stream from URL in sendRequest()", e);
            } catch (JSONException e) {
                Ln.e(TAG, "Cannot read input stream from URL in sendRequest()", e);
            } finally {
                // Disconnects after a successful read and after every read or parse failure alike.
                connection.disconnect();
            }
        }
        return null;
    }

    private JSONObject readStream(InputStream is) throws IOException, JSONException {
        StringWriter writer = new StringWriter();
        // Decodes the bytes with the platform default charset.
        Reader reader = new InputStreamReader(is);
        char[] buffer = new char[256];
        int n;
        while (-1 != (n = reader.read(buffer))) {
            writer.write(buffer, 0, n);
        }
        Ln.d(TAG, "Response received :" + writer.toString());
        // A body that is not a single JSON object raises JSONException, which handleRequest turns
        // into null.
        return new JSONObject(new JSONTokener(writer.toString()));
    }
}
