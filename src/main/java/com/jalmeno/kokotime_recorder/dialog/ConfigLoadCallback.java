/*
 * Finishes a sync once the database has written the new employee lists: on success it stores the
 * sync time, clears the service data cache, reports success, posts a screen refresh and queues a
 * sync request item, and on failure it reports a write error. The three fields carry what
 * SubscriptionSyncDialog.applyEmployeeChanges knew when it started the write.
 */
package com.jalmeno.kokotime_recorder.dialog;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.data.AsyncDatabase;
import com.jalmeno.kokotime_recorder.data.DataItem;
import com.jalmeno.kokotime_recorder.data.SyncRequestBuilder;
import com.jalmeno.kokotime_recorder.service.MainService;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.DialogHelper;

/**
 * 従業員データの DB 書き込み完了コールバック。
 *
 * <p>成功した場合は同期時刻を保存して表示を更新し、
 * 失敗した場合はエラーメッセージを表示する。</p>
 */
class ConfigLoadCallback implements AsyncDatabase.BooleanCallback {
    final SubscriptionSyncDialog dialog;
    /**
     * Value of the response's TIME field, or -1 when that field was absent; it is saved as the
     * last sync time.
     */
    final long syncTime;
    final boolean organizationLoaded;

    ConfigLoadCallback(SubscriptionSyncDialog dialog, long syncTime, boolean orgLoaded) {
        this.dialog = dialog;
        this.syncTime = syncTime;
        this.organizationLoaded = orgLoaded;
    }

    @Override
    public void onResult(boolean success) {
        if(success) {
            // Saved before the ReloadRunnable is posted, so that runnable's showLastSyncDate call
            // reads this new value.
            AppPrefs.getInstance().setLastSubscriptionConfig(syncTime);
            MainService.resetDataCache();
            dialog.showErrorMessage(R.string.load_new_config);
            DialogHelper.getInstance().post(new ReloadRunnable(this));
            // Queues a sync request item. scheduleRegisterCheck runs whether or not the save succeeded.
            DataItem request = new SyncRequestBuilder().buildRequest();
            AsyncDatabase.getInstance().saveDataItem(request, new AsyncDatabase.BooleanCallback() {

                @Override
                public void onResult(boolean result) {
                    MainActivity.scheduleRegisterCheck();
                }
            });
        } else {
            dialog.showErrorMessage(R.string.db_write_error);
        }
    }
}
