/*
 * Callback that TextNode calls with itself when a release lands on its text.
 */
package com.jalmeno.kokotime_recorder.view.scene;

public interface NodeListener {
    void onSelected(Node node);
}
