/*
 * Closes the sync screen when the button of the status-check error dialog is tapped, reaching the
 * screen through the stored SyncErrorRunnable and its callback.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.content.DialogInterface;

/**
 * エラーダイアログを閉じたときのコールバック。
 *
 * <p>ボタンタップ後はダイアログの goBack を呼ぶ。</p>
 */
class ErrorDismissListener implements DialogInterface.OnClickListener {
    final SyncErrorRunnable runnable;

    ErrorDismissListener(SyncErrorRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        runnable.callback.dialog.goBack();
    }
}
