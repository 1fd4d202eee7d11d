/*
 * Runs MailBuilder.sendMail on the application's background executor and reduces its reply to a
 * code: 0 when the reply begins with {"RESULT":0}, -1 otherwise. The code is posted through
 * DialogHelper to a MailSendCallback.
 */
package com.jalmeno.kokotime_recorder.util;

import android.content.res.Resources;

import com.jalmeno.kokotime_recorder.KokotimeRecorderApplication;

import org.json.JSONException;

public class MailSender {

    private MailBuilder mailBuilder;

    public MailSender(MailBuilder mailBuilder) {
        this.mailBuilder = mailBuilder;
    }

    public void sendMail(Resources resources, int mailOptions, MailSendCallback callback) {
        KokotimeRecorderApplication.backgroundExecutor.submit(
                new Runnable() {
                    @Override
                    public void run() {
                        int result = 0;
                        String ret = "";
                        try {
                            // On a JSONException ret stays empty, which fails the prefix check
                            // below and yields -1.
                            ret = mailBuilder.sendMail(resources, mailOptions);
                        } catch (JSONException e) {
                            AppUtil.logException(e);
                        }
                        AppUtil.logDebug("SendMailFunction", ret + " len=" + ret.length());
                        // Only this exact prefix counts as success, so added whitespace or a
                        // different key order in the reply gives -1.
                        if (!ret.startsWith("{\"RESULT\":0}")) {
                            result = -1;
                        }

                        final int retCode = result;
                        DialogHelper.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                // A null callback is allowed, and the result is then dropped.
                                if (callback != null) {
                                    callback.onResult(retCode);
                                };
                            }
                        });
                    }
                }
        );
    }

    public interface MailSendCallback {
        public void onResult(int resultCode);
    }
}
