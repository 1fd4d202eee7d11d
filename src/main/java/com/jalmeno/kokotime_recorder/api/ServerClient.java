/*
 * Talks to the recorder server. Each request method builds a small JSON document, and postJson
 * encrypts it, POSTs it over HTTPS and returns the response body as text. postJson returns an
 * empty string on failure. Callers turn that into -999 for integer results or null for JSON
 * results, and errorMessage maps such codes to user-facing strings. Most requests read the account
 * and application UUID from AppPrefs. The connection field holds the request in progress, so
 * cancel2 can abort it.
 */
package com.jalmeno.kokotime_recorder.api;

import android.content.Context;

import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.data.Organization;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.Crypto;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerClient {
    private static final String TAG = "b";
    /**
     * Set while postJson has a request open and reset to null in its finally block; cancel2
     * disconnects whatever it holds.
     */
    HttpURLConnection connection = null;

    /**
     * Returns the server's RESULT value, or -999 when postJson yields an empty body. A body that
     * is not JSON or lacks RESULT throws JSONException to the caller.
     */
    private int postActionResult(String account, String id, int actionCode) throws JSONException {
        String json = "{\"ACTION\":" + actionCode
                + ",\"ACCOUNT\":\"" + account
                + "\",\"UUID\":\"" + id + "\"}";

        String url = "https://server.example:443/recorder/act.cgi";
        String result = postJson(json, url);
        int val = -999;
        if (result.length() > 0) {
            JSONObject rec = new JSONObject(result);
            val = rec.getInt("RESULT");
        }
        return val;
    }

    /**
     * Sends the packed config with the subscription token and returns RESULT under the same -999
     * and JSONException rules as postActionResult.
     */
    private int postConfigResult(String account, String id, JSONArray packedConfig, int actionCode) throws JSONException {
        JSONObject jobj = new JSONObject();
        jobj.put("ACTION", actionCode);
        jobj.put("ACCOUNT", account);
        jobj.put("UUID", id);
        jobj.put("CONFIG", packedConfig);
        jobj.put("TOKEN", AppPrefs.getInstance().getSubscriptionToken());
        String json = jobj.toString();
        String url = "https://server.example:443/recorder/act.cgi";
        // Re-serialize the request with non-ASCII characters escaped
        try {
            ObjectMapper jsonSerializer = new ObjectMapper();
            jsonSerializer.getFactory().configure(JsonGenerator.Feature.ESCAPE_NON_ASCII, true);
            json = jsonSerializer.writeValueAsString(jsonSerializer.readTree(json));
        } catch (Exception ignore) {
        }
        String result = postJson(json, url);
        int val = -999;
        if (result.length() > 0) {
            JSONObject rec = new JSONObject(result);
            val = rec.getInt("RESULT");
        }
        return val;
    }

    /**
     * Action code 1 with only account and UUID; the result follows postActionResult.
     */
    int checkAccount(String account, String id) throws JSONException {
        return postActionResult(account,id,1);
    }
    public int uploadConfig(String account, String id, JSONArray packedConfig) throws JSONException {
         // Action code 400 when subscriptions are enabled, 300 otherwise.
         int actionCode = AppPrefs.getInstance().isSubscriptionEnabled() ? 400 : 300;
        return postConfigResult(account, id, packedConfig, actionCode) ;
    }
    /**
     * Returns the raw response text, or an empty string when the request fails. TIME is written
     * without quotes, so the stored value must render as a JSON number.
     */
    String fetchSubscriptionConfig(String key) {
        AppUtil.logDebug(TAG, "getServerSubscriptionConfig()");

        int actionCode = 401;
        String account = AppPrefs.getInstance().getString3("APPS_MAILADDRESS_KEY", "");
        String id = AppPrefs.getInstance().getApplicationUuid();
        String token =  AppPrefs.getInstance().getSubscriptionToken();
        String json = "{\"ACTION\":" + actionCode
                + ",\"TIME\":" + AppPrefs.getInstance().getLastSubscriptionConfig()
                + ",\"ACCOUNT\":\"" + account
                + "\",\"TOKEN\":\"" + token
                + "\",\"UUID\":\"" + id
                + "\",\"KEY\":\"" + key
                + "\"}";

        String url = "https://server.example:443/recorder/act.cgi";

        String result = postJson(json, url);
        return result ;
    }
    /**
     * Returns the body of a 200 reply. It returns an empty string when encryption, the URL, the
     * connection, the status or the read fails. Each such Exception is logged here and never
     * reaches the caller.
     */
    String postJson(String json, String url2) {
        String res = "";
        InputStream is = null;
        AppUtil.logDebug(TAG, "Start Send");
        try {
            byte[] body;
            java.net.URL url;

            // The request body is encrypted before it is sent
            body = Crypto.rsaEncryptToBase64(json.getBytes("UTF-8"));

            try {
                url = new URL(url2);
            } catch (java.net.MalformedURLException ex) {
                // The outer catch logs this too, so a malformed URL also ends with an empty
                // result.
                throw new IllegalArgumentException("invalid url: " + url2);
            }

            if (connection != null) {
                AppUtil.logDebug(TAG, "mConn not null");
            }
            AppUtil.logDebug(TAG, "Start HttpURLConnection");
            try {
                // The new connection is stored in the field before any I/O, so cancel2 can reach
                // it while the request blocks.
                connection = (HttpURLConnection) url.openConnection();
                // Connecting may take up to 30 seconds and each read up to 60 seconds before a
                // timeout exception ends the request.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(60000);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);

                // The length is fixed up front, so exactly body.length bytes must be written, and
                // the request is streamed without buffering.
                connection.setFixedLengthStreamingMode(body.length);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "plain/text;charset=UTF-8");

                OutputStream os = connection.getOutputStream();
                os.write(body);
                os.close();
                // Reading the status sends the request and waits for the reply; any status other
                // than 200 becomes an IOException and an empty result.
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    is = connection.getInputStream();
                    InputStreamReader reader = new InputStreamReader(is, "UTF-8");
                    char[] buffer = new char[1024];
                    int count;
                    // The loop ends when read returns -1 at end of stream. A short read copies
                    // only the first count characters, so stale characters from an earlier chunk
                    // are not appended.
                    while ((count = reader.read(buffer)) > 0) {
                        if (count == buffer.length) {
                            res += new String(buffer);
                        } else {
                            res += new String(Arrays.copyOfRange(buffer, 0, count));
                        }
                    }
                } else {
                    throw new IOException("Post failed with error code " + responseCode);
                }
            } finally {
                // Runs on success and failure alike: the stream is closed, the connection released
                // and the field cleared, so a later cancel2 finds nothing to disconnect.
                AppUtil.closeQuietly(is);

                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                        AppUtil.logException(e);
                    }
                    connection = null;
                }
                AppUtil.logDebug(TAG, "End HttpURLConnection");

            }

        } catch (Exception e) {
            AppUtil.logException(e);
        }
        return res;
    }

    /**
     * Does nothing when no request is open; otherwise it disconnects the connection postJson is
     * using.
     */
    void cancel2() {
        AppUtil.logDebug(TAG, "cancel()");
        // Copied to a local so that postJson clearing the field between the null check and
        // disconnect cannot cause a NullPointerException here.
        HttpURLConnection conn = connection;
        if (conn != null) {
            try {
                conn.disconnect();
                AppUtil.logDebug(TAG, "disconnect()");
            } catch (Exception ex) {
                AppUtil.logException(ex);
            }
            connection = null;
        }
    }

    /**
     * Returns the parsed reply, or null when the request fails; a reply that is not JSON throws
     * JSONException.
     */
    JSONObject fetchAccountInfo() throws JSONException {

        int actionCode = 20;
        String account = AppPrefs.getInstance().getString3("APPS_MAILADDRESS_KEY", "");
        String id = AppPrefs.getInstance().getApplicationUuid();
        String json = "{\"ACTION\":" + actionCode
                + ",\"ACCOUNT\":\"" + account
                + "\",\"UUID\":\"" + id + "\"}";

        String url = "https://server.example:443/recorder/act.cgi";
        String result = postJson(json, url);
        if (result.length() > 0) {
            return new JSONObject(result);
        }
        return null;
    }
    /**
     * recId is sent as a string and dt as a number. Like fetchAccountInfo, it returns null on
     * failure.
     */
    JSONObject fetchRecord(String recId, int dt) throws JSONException {

        String account = AppPrefs.getInstance().getString3("APPS_MAILADDRESS_KEY", "");
        AppPrefs.getInstance().getApplicationUuid();
        String json = "{\"ACTION\":" + 127
                + ",\"ACCOUNT\":\"" + account
                + "\",\"ID\":\"" + recId
                + "\", \"DT\":" + dt
                + "}";

        String url = "https://server.example:443/recorder/act.cgi";
        String result = postJson(json, url);
        if (result.length() > 0) {
            return new JSONObject(result);
        }
        return null;
    }
    /**
     * FORCE carries isSubscription as a JSON true or false literal; a failed request returns null.
     */
    public JSONObject verifyPurchase(String token, String sku, boolean isSubscription) throws JSONException {

        String account = AppPrefs.getInstance().getString3("APPS_MAILADDRESS_KEY", "");
        String id = AppPrefs.getInstance().getApplicationUuid();
        String json = "{\"ACTION\":" + 123
                + ",\"ACCOUNT\":\"" + account
                + "\",\"UUID\":\"" + id
                + "\",\"TOKEN\":\"" + token
                + "\",\"SKU\":\"" + sku
                + "\",\"FORCE\":" + isSubscription
                + "}";

        String url = "https://server.example:443/recorder/act.cgi";
        String result = postJson(json, url);
        if (result.length() > 0) {
            return new JSONObject(result);
        }
        return null;
    }

    /**
     * Sends the same account and UUID shape as fetchResultCode, but returns the whole reply
     * instead of RESULT.
     */
    public JSONObject fetchStatus() throws JSONException {

        String account = AppPrefs.getInstance().getString3("APPS_MAILADDRESS_KEY", "");
        String uuid = AppPrefs.getInstance().getApplicationUuid();
        String json = "{\"ACTION\":" + 126
                + ",\"ACCOUNT\":\"" + account
                + "\",\"UUID\":\"" + uuid
                + "\"}";

        String url = "https://server.example:443/recorder/act.cgi";
        String result = postJson(json, url);
        if (result.length() > 0) {
            return new JSONObject(result);
        }
        return null;
    }


    /**
     * Returns RESULT from the reply, or -999 when the request fails.
     */
    public int fetchResultCode() throws JSONException {
        String account = AppPrefs.getInstance().getString3("APPS_MAILADDRESS_KEY", "");
        String uuid = AppPrefs.getInstance().getApplicationUuid();
        String json = "{\"ACTION\":" + 124
                + ",\"ACCOUNT\":\"" + account
                + "\",\"UUID\":\"" + uuid
                + "\"}";

        String url = "https://server.example:443/recorder/act.cgi";
        String result = postJson(json, url);
        int val = -999;
        if (result.length() > 0) {
            JSONObject rec = new JSONObject(result);
            val = rec.getInt("RESULT");
        }
        return val;
    }

    /**
     * -999 is the code the integer-returning methods give for a failed request. Codes 98, 10, 11
     * and 12 have their own strings. Any other code is formatted into the unknown-error string, so
     * 42 yields that string with 42 filled in.
     */
    public static String errorMessage(Context context, int errorCode) {
        if (errorCode == -999) {
            return context.getString(R.string.server_error_message_connection);
        }
        if (errorCode == -998) {
            return context.getString(R.string.result_parse_error);
        }
        switch (errorCode) {
            case 98:
                return context.getString(R.string.server_error_on_jndi);
            case 10:
                return context.getString(R.string.server_error_on_param);
            case 11:
                return context.getString(R.string.server_error_on_db);
            case 12:
                return context.getString(R.string.server_parse_error);
            default:
                return context.getString(R.string.server_error_on_unknown, errorCode);
        }
    }

}
