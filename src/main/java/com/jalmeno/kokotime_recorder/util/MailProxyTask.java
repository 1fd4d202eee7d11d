/*
 * Sends a mail body to a fixed proxy endpoint over HTTPS. The UTF-8 text is passed through
 * Crypto.aes128Fixed, Base64-encoded and POSTed, and the response text or the exception is handed
 * to MailResponseCallback. call() does blocking network I/O with 30 s connect and 60 s read
 * timeouts.
 */
package com.jalmeno.kokotime_recorder.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

public class MailProxyTask implements Callable<Void> {
    public interface MailResponseCallback {
        void onResponse(Exception error, String body);
    }

    private final String mailBody;
    private final MailResponseCallback callback;

    public MailProxyTask(String body, MailResponseCallback callback) {
        this.mailBody = body;
        this.callback = callback;
    }

    @Override
    public Void call() {
        HttpURLConnection con = null;
        InputStream is = null;
        String result = "";
        Exception error = null;
        try {
            byte[] requestBytes = Crypto.aes128Fixed(mailBody.getBytes("UTF-8"));
            // NO_WRAP keeps the Base64 text on one line, and its byte length becomes the fixed
            // streaming length set below.
            byte[] data = Base64.encodeToString(requestBytes, Base64.NO_WRAP).getBytes();

            URL url = new URL("https://mailproxy.example:443/proxy/mailProxy");
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(30000);
            con.setReadTimeout(60000);
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setUseCaches(false);
            // Fixed-length streaming sends the body without buffering it in the connection and
            // requires exactly data.length bytes to be written.
            con.setFixedLengthStreamingMode(data.length);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "plain/text;charset=UTF-8");

            OutputStream out = con.getOutputStream();
            out.write(data);
            out.close();

            int status = con.getResponseCode();
            // Non-200 statuses become an IOException, so they reach the callback as an error with
            // an empty body.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Unexpected HTTP status " + status);
            }
            is = con.getInputStream();
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            int read;
            byte[] buf = new byte[1024];
            // Copies the response in 1024-byte reads until read returns -1 at end of stream.
            while((read = is.read(buf)) > 0) {
                o.write(buf, 0, read);
            }

            // The bytes are decoded with the platform default charset.
            result = new String(o.toByteArray());

        } catch (Exception e) {
            error = e;
            AppUtil.logException(e);
        } finally {
            // The callback always runs, with an empty body on failure
            AppUtil.closeQuietly(is);
            if (con != null) {
                con.disconnect();
            }
            // An exception thrown by the callback is only logged, so call() still returns
            // normally.
            try {
                if (callback != null) {
                    callback.onResponse(error, result);
                }
            } catch (Exception e) {
                AppUtil.logException(e);
            }
        }
        return null;
    }
}
