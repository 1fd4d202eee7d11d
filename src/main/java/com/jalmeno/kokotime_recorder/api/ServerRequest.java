package com.jalmeno.kokotime_recorder.api;

import android.os.Handler;

import com.jalmeno.kokotime_recorder.KokotimeRecorderApplication;

import java.io.UnsupportedEncodingException;

/**
 * Sends one encrypted request to act.cgi off the calling thread and hands the reply (null when none
 * arrived) to the listener on the given Handler.
 */
public class ServerRequest {

    public interface ResponseListener {
        void onResult(String response);
    }

    private static final String URL = "https://server.example:443/recorder/act.cgi";

    public static void sendRequest(final String json, final Handler handler, final ResponseListener listener) throws UnsupportedEncodingException {
        KokotimeRecorderApplication.backgroundExecutor.submit(new Runnable() {
            @Override
            public void run() {
                String result = new ServerClient().postJson(json, URL);
                final String response = result.length() > 0 ? result : null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(response);
                    }
                });
            }
        });
    }
}
