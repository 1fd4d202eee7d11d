/*
 * Base for dialogs built with an employee and an optional close listener; close() notifies the
 * listener only when one was given, and subclasses supply execute().
 */
package com.jalmeno.kokotime_recorder.dialog;

import com.jalmeno.kokotime_recorder.data.Employee;

abstract class CloseableDialog {
    protected final Employee user;
    protected final CloseListener listener;

    CloseableDialog(Employee user, CloseListener listener) {
        this.user = user;
        this.listener = listener;
    }

    void close() {
        if (listener != null) {
            listener.onClose();
        }
    }

    abstract void execute();

    public interface CloseListener {
        void onClose();
    }
}
