package com.jalmeno.kokotime_recorder.view;

/**
 * A panel holding one selected index among labelled slots, plus a text and an enabled state.
 */
public interface ValueHolder {
    int getValue();

    void setValue(int index);

    void setLabel(int index, String value);

    void setText(String text);

    void setEnabled(boolean enabled);
}
