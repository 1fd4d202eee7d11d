/*
 * Assembles a dialog from a background bitmap, a ClockNode sprite, a ClockDisplay and two centred
 * DialogText lines at fixed positions. attach keeps the ViewContext. onTouch uses that context's
 * handler to post the click listener call, so onClick runs later on the handler's thread instead
 * of inside touch dispatch.
 */
package com.jalmeno.kokotime_recorder.view.punch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.view.scene.BitmapNode;
import com.jalmeno.kokotime_recorder.view.scene.GroupNode;
import com.jalmeno.kokotime_recorder.view.scene.ViewContext;

public class PunchDialog extends GroupNode {
    private final ClockNode dialogSprite;
    /**
     * Read once in attach; changing actionLabel or userName afterwards does not update the shown
     * text.
     */
    public String actionLabel;
    public String userName;
    public ClockDisplay clockDisplay;
    public DialogText actionText;
    public DialogText nameText;
    private ViewContext host;
    private View.OnClickListener clickListener;

    public PunchDialog() {
        actionLabel = "出社";
        userName = "サンプル花子";
        clockDisplay = new ClockDisplay();
        actionText = new DialogText();
        nameText = new DialogText();
        host = null;
        clickListener = null;
        dialogSprite = new ClockNode();
    }
    @Override
    public void onTouch(MotionEvent ev) {
        super.onTouch(ev);
        // host is set only in attach, so a touch with a listener set needs attach to have run.
        if (this.clickListener != null)
            host.handler.post(new Runnable() {
                @Override
                public void run() {
                    clickListener.onClick(host.view);
                }
            });

    }

    @Override
    public void attach(ViewContext vc) {
        super.attach(vc);

        host = vc;
        Bitmap b = BitmapFactory.decodeResource(vc.resources, R.drawable.main_dialog_background);
        this.addChild(new BitmapNode(b));


        this.dialogSprite.x = 20;
        this.dialogSprite.y = 20;
        this.addChild(this.dialogSprite);

        this.clockDisplay.x = 231;
        this.clockDisplay.y = 192.5f;
        this.addChild(this.clockDisplay);

        this.addChild(this.actionText);
        this.actionText.setText(this.actionLabel);
        // Both lines are centred on x = 383.5 and may be up to 707 wide.
        this.actionText.x = 767 / 2f;
        // With the clock at y = 192.5 this puts the action line at 106.25 and the name line below
        // it at 192.5 + 179 = 371.5.
        this.actionText.y = this.clockDisplay.y / 2f + 10;
        this.actionText.setTextSize(72);
        this.actionText.setTextAlign(Paint.Align.CENTER);
        this.actionText.setCentered(true);
        this.actionText.setMaxWidth(707);


        this.addChild(this.nameText);
        this.nameText.setText(this.userName);
        this.nameText.x = 767 / 2f;
        this.nameText.y = this.clockDisplay.y + 89 + 90;
        this.nameText.setTextSize(72);
        this.nameText.setTextAlign(Paint.Align.CENTER);
        this.nameText.setCentered(true);
        this.nameText.setMaxWidth(707);


    }

    /**
     * Passes mode straight to the ClockNode sprite.
     */
    public void setValue(int mode) {
        dialogSprite.setMode(mode);
    }
}
