/*
 * Handles a failed status check: it tells MainService the sync failed, hides the processing
 * overlay and shows the error text. Its ErrorDismissListener closes the sync screen when the
 * dialog button is tapped, which is why the runnable keeps the SyncRequestCallback.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.view.View;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.service.MainService;
import com.jalmeno.kokotime_recorder.util.DialogHelper;

/**
 * 状態確認エラー発生時のUI処理 Runnable。
 *
 * <p>ProcessingDialog を非表示にしてエラーダイアログを表示する。
 * ボタンタップ後はダイアログの goBack を呼ぶ。</p>
 */
class SyncErrorRunnable implements Runnable {
    final SyncRequestCallback callback;
    final String message;

    SyncErrorRunnable(SyncRequestCallback callback, String errorMessage) {
        this.callback = callback;
        this.message = errorMessage;
    }

    @Override
    public void run() {
        MainService.getInstance().onSyncFailed();
        MainActivity.getInstance().findViewById(R.id.ProcessingDialog).setVisibility(View.GONE);
        DialogHelper.getInstance().showDialog("", message, new ErrorDismissListener(this));
    }
}
