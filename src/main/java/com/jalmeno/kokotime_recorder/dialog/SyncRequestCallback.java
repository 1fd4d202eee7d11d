/*
 * Receives the PurchaseManager status result for one sync attempt. Code 0 starts the organization
 * fetch; any other code is mapped to a message by PurchaseManager.getErrorMessage and shown
 * through a posted SyncErrorRunnable.
 */
package com.jalmeno.kokotime_recorder.dialog;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.util.DialogHelper;
import com.jalmeno.kokotime_recorder.util.PurchaseManager;

/**
 * PurchaseManager による状態確認のコールバック。
 *
 * <p>成功した場合はデータダウンロードに進み、
 * 失敗した場合はエラーメッセージを表示する。</p>
 */
class SyncRequestCallback implements PurchaseManager.PurchaseStatusCallback {
    final SubscriptionSyncDialog dialog;
    /**
     * The per-request UUID made in requestSync, passed to fetchOrganization and later to
     * processSyncData.
     */
    final String uuid;

    SyncRequestCallback(SubscriptionSyncDialog dialog, String uuid) {
        this.dialog = dialog;
        this.uuid = uuid;
    }

    @Override
    public void onResult(int resultCode, String errorMessage) {
        if(resultCode != 0) {
            String message = PurchaseManager.getErrorMessage(resultCode);
            DialogHelper.getInstance().post(new SyncErrorRunnable(this, message));
        } else {
            MainActivity.getInstance().getAccountChecker().fetchOrganization(uuid, new SubscriptionDataCallback(this));
        }
    }
}
