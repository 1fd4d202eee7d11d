/*
 * Group that owns one TextNode and adds it as a child once attach has stored the context.
 */
package com.jalmeno.kokotime_recorder.view.scene;

public class TextGroupNode extends GroupNode {
    public TextNode text = new TextNode();

    @Override
    public void attach(ViewContext context) {
        super.attach(context);
        addChild(text);
    }
}
