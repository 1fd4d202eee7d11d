/*
 * Shows a four-digit PIN as a pin icon with four DigitView2 children in a row below it. Callers
 * write the digits array, and each draw copies its four entries into the digit views, so changes
 * show on the next frame. attach creates the children and must run before draw, which reads them.
 */
package com.jalmeno.kokotime_recorder.view.clock;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.view.scene.BitmapNode;
import com.jalmeno.kokotime_recorder.view.scene.GroupNode;
import com.jalmeno.kokotime_recorder.view.scene.ViewContext;

public class PinView extends GroupNode {


    private DigitView2 firstDigitView;
    private DigitView2 secondDigitView;
    private DigitView2 thirdDigitView;
    private DigitView2 fourthDigitView;
    private BitmapNode pinIcon;

    /**
     * Needs at least four entries; any value outside 0 to 9 shows as a slash.
     */
    public int[] digits = new int[]{0, 0, 0, 0};

    @Override
    public void draw(Canvas canvas) {
        // Re-read every frame, so replacing or editing digits needs no other call.
        firstDigitView.digitValue = digits[0];
        secondDigitView.digitValue = digits[1];
        thirdDigitView.digitValue = digits[2];
        fourthDigitView.digitValue = digits[3];
        super.draw(canvas);
    }

    @Override
    public void attach(final ViewContext context) {
        super.attach(context);

        pinIcon = new BitmapNode(BitmapFactory.decodeResource(context.resources, R.drawable.main_pin));
        firstDigitView = new DigitView2();
        secondDigitView = new DigitView2();
        thirdDigitView = new DigitView2();
        fourthDigitView = new DigitView2();


        // Node-unit layout: the icon sits at x 35, and the digits sit 28 apart at y 31, all scaled
        // by the parent.
        pinIcon.x = 35;

        firstDigitView.x = 0;
        secondDigitView.x = 28;
        thirdDigitView.x = 56;
        fourthDigitView.x = 84;

        firstDigitView.y = 31;
        secondDigitView.y = 31;
        thirdDigitView.y = firstDigitView.y;
        fourthDigitView.y = firstDigitView.y;

        firstDigitView.digitValue = digits[0];
        secondDigitView.digitValue = digits[1];
        thirdDigitView.digitValue = digits[2];
        fourthDigitView.digitValue = digits[3];


        addChild(pinIcon);
        addChild(firstDigitView);
        addChild(secondDigitView);
        addChild(thirdDigitView);
        addChild(fourthDigitView);
    }
}
