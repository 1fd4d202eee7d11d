/*
 * Posted after the password dialog closes: hides the keyboard, then saves the dialog's settings.
 */
package com.jalmeno.kokotime_recorder;

class SaveAndHideRunnable implements Runnable {
    final PasswordConfirmListener listener;
    SaveAndHideRunnable(PasswordConfirmListener listener) {
        this.listener=listener;
    }
    @Override
    public void run() {
        listener.activity.hideSoftKeyboard();
        listener.activity.saveInitialSettings(listener.view);
    }
}
