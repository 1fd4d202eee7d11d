/*
 * Runs a four-digit PIN pad laid out in the activity. Twelve buttons feed onClick, which puts
 * digit images into four slots. On the fourth digit it reports the PIN string to the listener and
 * hides the pad 600 ms later. The listener also gets null on every click and an empty string on
 * Clear. dismiss() detaches the listener and hides the pad.
 */
package com.jalmeno.kokotime_recorder.punch_user;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.util.AppUtil;

public class PinPad implements View.OnClickListener {
    public final static String TAG = PinPad.class.getSimpleName();

    public interface PinListener {
        void onPinEntered(String pin);
    }

    /**
     * Indexed like bgDrawableIds: entries 0-9 are the digit images, and entry 10 is the image for
     * an empty slot.
     */
    private Bitmap[] bmps;
    private final int[] bgDrawableIds = {
        R.drawable.b0,
        R.drawable.b1,
        R.drawable.b2,
        R.drawable.b3,
        R.drawable.b4,
        R.drawable.b5,
        R.drawable.b6,
        R.drawable.b7,
        R.drawable.b8,
        R.drawable.b9,
        R.drawable.b_
    };
    /**
     * A button's position in this array is its meaning: 0-9 enter that digit, 10 clears, and 11
     * deletes the last digit.
     */
    private static final int[] BUTTON_IDS = {
        R.id.imgBtn0,
        R.id.imgBtn1,
        R.id.imgBtn2,
        R.id.imgBtn3,
        R.id.imgBtn4,
        R.id.imgBtn5,
        R.id.imgBtn6,
        R.id.imgBtn7,
        R.id.imgBtn8,
        R.id.imgBtn9,
        R.id.imgBtnx,
        R.id.imgBtns
    };
    private View rootView;
    private ImageView[] imgPins;
    private int inputCount = 0;
    private int[] inputDigits = new int[4];
    private PinListener listener;

    public PinPad(Activity activity, int rootLayoutId, int title, PinListener listener) {
        this.listener = listener;
        rootView = activity.findViewById(rootLayoutId);
        bmps = new Bitmap[bgDrawableIds.length];
        Resources res = activity.getResources();
        for (int i = 0; i < bgDrawableIds.length; i++) {
            bmps[i] = BitmapFactory.decodeResource(res, bgDrawableIds[i]);
        }
        TextView pinTitle = rootView.findViewById(R.id.pincode_title);
        pinTitle.setText(title);

        // Slots fill from index 0, which is img04, so the first digit shows in img04 and the
        // fourth in img01.
        imgPins = new ImageView[4];
        imgPins[0] = rootView.findViewById(R.id.img04);
        imgPins[1] = rootView.findViewById(R.id.img03);
        imgPins[2] = rootView.findViewById(R.id.img02);
        imgPins[3] = rootView.findViewById(R.id.img01);

        for (int i = 0; i < imgPins.length; i++) {
            imgPins[i].setImageBitmap(bmps[10]);
            inputDigits[i] = 0;
        }

        for (int i = 0; i < BUTTON_IDS.length; i++) {
            rootView.findViewById(BUTTON_IDS[i]).setOnClickListener(this);
        }

        rootView.setVisibility(View.VISIBLE);
    }

    public void dismiss() {
        listener = null;
        rootView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Every click first reports null to the listener, including clicks that are ignored below.
        if (listener != null) {
            listener.onPinEntered(null);
        }

        int vId = v.getId();

        int buttonIndex = -1;
        for (int i = 0; i < BUTTON_IDS.length; i++) {
            if (BUTTON_IDS[i] == vId) {
                buttonIndex = i;
            }
        }

        AppUtil.logDebug(TAG, "key:" + buttonIndex);
        // Clear reports an empty string and then falls through to hide the pad. The entered digits
        // and slot images are left as they were.
        if (buttonIndex == 10) {
            // Clear
            buttonIndex = -1;
            if (listener != null) {
                // クリアを通知する
                listener.onPinEntered("");
            }
        } else if (buttonIndex == 11) {
            // BS
            if (inputCount > 0) {
                imgPins[inputCount - 1].setImageBitmap(bmps[10]);
                inputDigits[inputCount - 1] = 0;
                inputCount--;
            }
            return;
        } else if (buttonIndex == -1) {
            // not one of the pad buttons
            return;
        }

        if (buttonIndex != -1) {
            // Digits after the fourth are ignored, so inputCount stays within 0..4.
            if (inputCount >= 4) {
                return;
            }
            imgPins[inputCount].setImageBitmap(bmps[buttonIndex]);
            inputDigits[inputCount] = buttonIndex;
            inputCount++;

            if (inputCount != 4) {
                return;
            }
            if (listener != null) {
                // 入力されたPinを通知する
                String inputted = "" + inputDigits[0];
                inputted += inputDigits[1];
                inputted += inputDigits[2];
                inputted += inputDigits[3];

                listener.onPinEntered(inputted);
                rootView.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rootView.setVisibility(View.GONE);
                    }
                }, 300 * 2);
                return;
            }
        }

        // Reached after Clear, or after the fourth digit when no listener is attached. In both
        // cases the pad hides at once.
        rootView.setVisibility(View.GONE);
    }
}
