/*
 * Receives the result of the organization data fetch started by SyncRequestCallback. A result code
 * of 0 passes the JSON and the request's UUID to processSyncData. Any other code is turned into a
 * localized message and shown through a posted DataErrorRunnable.
 */
package com.jalmeno.kokotime_recorder.dialog;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.api.ApiClient;
import com.jalmeno.kokotime_recorder.api.ServerClient;
import com.jalmeno.kokotime_recorder.util.DialogHelper;

import org.json.JSONObject;

/**
 * 同期データ取得のコールバック。
 *
 * <p>成功した場合は {@link SubscriptionSyncDialog#processSyncData} に委譲し、
 * エラーの場合はエラーメッセージをダイアログで表示する。</p>
 */
class SubscriptionDataCallback implements ApiClient.JsonCallback {
    final SyncRequestCallback callback;

    SubscriptionDataCallback(SyncRequestCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(int resultCode, JSONObject json) {
        if(resultCode == 0) {
            callback.dialog.processSyncData(callback.uuid, json);
        } else {
            String message = ServerClient.errorMessage(MainActivity.getInstance().getApplicationContext(), resultCode);
            DialogHelper.getInstance().post(new DataErrorRunnable(this, message));
        }
    }
}
