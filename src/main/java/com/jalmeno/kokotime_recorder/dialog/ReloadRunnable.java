/*
 * Refreshes the sync screen after a successful database write: the last sync date every time, and
 * the punch button labels only when organization data was applied.
 */
package com.jalmeno.kokotime_recorder.dialog;

/**
 * 画面を更新する Runnable。
 *
 * <p>最終同期日時を更新し、組織設定が読み込まれた場合はボタンラベルを再設定する。</p>
 */
class ReloadRunnable implements Runnable {
    final ConfigLoadCallback callback;

    ReloadRunnable(ConfigLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.dialog.showLastSyncDate();
        if(callback.organizationLoaded) {
            callback.dialog.refreshPunchButtons();
        }
    }
}
