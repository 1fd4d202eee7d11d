/*
 * Draws one string as two TextNodes: a white copy shifted 2 px down and the main copy. Every
 * setter except setTextColor writes to both nodes, so they keep the same text, size, alignment,
 * centring and width limit.
 */
package com.jalmeno.kokotime_recorder.view.punch;

import android.graphics.Paint;

import com.jalmeno.kokotime_recorder.view.scene.GroupNode;
import com.jalmeno.kokotime_recorder.view.scene.TextNode;
import com.jalmeno.kokotime_recorder.view.scene.ViewContext;

public class DialogText extends GroupNode {
    private TextNode mainText;
    private TextNode shadowText;

    public DialogText() {
        this.mainText = new TextNode();
        this.shadowText = new TextNode();
    }


    public void setTextAlign(Paint.Align align) {
        this.mainText.paint.setTextAlign(align);
        this.shadowText.paint.setTextAlign(align);
    }

    public void setTextSize(float size) {
        this.mainText.paint.setTextSize(size);
        this.shadowText.paint.setTextSize(size);
    }

    /**
     * Only the main text changes colour, so the copy stays white. A null value matches no branch
     * and leaves the colour unchanged.
     */
    public void setTextColor(TextColor color) {
        if (color == TextColor.Black)
            this.mainText.paint.setColor(0xFF555555);
        else if (color == TextColor.Red)
            this.mainText.paint.setColor(0xFFEE201B);
        else if (color == TextColor.Green)
            this.mainText.paint.setColor(0xFF5CAE14);
        else if (color == TextColor.Blue)
            this.mainText.paint.setColor(0xFF1A7EE4);
    }

    public void setText(String text) {
        this.mainText.text = text;
        this.shadowText.text = text;
    }

    public void setCentered(boolean centered) {
        this.mainText.centered = centered;
        this.shadowText.centered = centered;
    }

    public void setMaxWidth(float maxWidth) {
        this.mainText.maxWidth = maxWidth;
        this.shadowText.maxWidth = maxWidth;
    }

    @Override
    public void attach(ViewContext vc) {
        super.attach(vc);

        this.mainText.paint.setAntiAlias(true);

        this.addChild(this.shadowText);
        // The white colour and 2 px offset of the copy are set here, so they apply only once
        // attach has run.
        this.shadowText.paint.setColor(0xFFFFFFFF);
        this.shadowText.paint.setAntiAlias(true);
        this.shadowText.y = 2;
        this.addChild(this.mainText);

    }
}
