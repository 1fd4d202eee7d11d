/*
 * Colour choices that DialogText.setTextColor maps to fixed ARGB values.
 */
package com.jalmeno.kokotime_recorder.view.punch;

public enum TextColor {
    Black,
    Blue,
    Red,
    Green
}
