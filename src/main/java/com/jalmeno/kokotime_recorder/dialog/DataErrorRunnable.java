/*
 * Handles a failed data fetch: it hides the processing overlay and shows the server error text in
 * a dialog with no click listener, so unlike SyncErrorRunnable the sync screen stays open
 * afterwards.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.view.View;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.util.DialogHelper;

/**
 * データ取得エラー時のUI処理 Runnable。
 *
 * <p>ProcessingDialog を非表示にしてエラーダイアログを表示する。</p>
 */
class DataErrorRunnable implements Runnable {
    final String message;

    DataErrorRunnable(SubscriptionDataCallback callback, String errorMessage) {
        this.message = errorMessage;
    }

    @Override
    public void run() {
        MainActivity.getInstance().findViewById(R.id.ProcessingDialog).setVisibility(View.GONE);
        DialogHelper.getInstance().showDialog("", message, null);
    }
}
