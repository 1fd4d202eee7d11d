/*
 * Contract for a screen that can report an idle timeout and be cancelled on request.
 */
package com.jalmeno.kokotime_recorder.dialog;

public interface Cancellable {
    boolean isTimedOut();

    boolean cancel(boolean saveRecord);
}
