/*
 * Pairs an integer id with a label, which toString returns for display.
 */
package com.jalmeno.kokotime_recorder.dialog;

class LabeledItem {
    public int id = -1;
    public String label = null;
    
    public LabeledItem(final int id, final String label) {
        super();
        this.id = id;
        this.label = new String(label);
    }
    
    @Override
    public String toString() {
        return label;
    }
}
