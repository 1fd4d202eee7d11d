/*
 * Main clock screen: a scene-graph group that lays out its controls on a 1280 by 736 design grid,
 * changes a four-digit PIN and its QR code each minute, and tracks which control is selected.
 * attach builds and places every child and wires their listeners; most listeners run the outside
 * View.OnClickListener callbacks in a posted Runnable rather than inline. draw rebuilds the clock
 * from system time plus timeOffset. When a new minute starts, it sets fresh digits at once and
 * builds the QR bitmap on a one-thread executor. selectedIndex is the shared selection state, and
 * previousIndex holds a selection that restoreSelection can return to.
 */
package com.jalmeno.kokotime_recorder.view.clock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.data.RoomManager;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.ByteWriter;
import com.jalmeno.kokotime_recorder.util.DialogHelper;
import com.jalmeno.kokotime_recorder.util.HexUtil;
import com.jalmeno.kokotime_recorder.util.QrCodeGenerator;
import com.jalmeno.kokotime_recorder.view.ValueHolder;
import com.jalmeno.kokotime_recorder.view.punch.AboutScene;
import com.jalmeno.kokotime_recorder.view.punch.FlashDialog;
import com.jalmeno.kokotime_recorder.view.punch.PunchDialog;
import com.jalmeno.kokotime_recorder.view.punch.TextColor;
import com.jalmeno.kokotime_recorder.view.scene.BitmapNode;
import com.jalmeno.kokotime_recorder.view.scene.GroupNode;
import com.jalmeno.kokotime_recorder.view.scene.Node;
import com.jalmeno.kokotime_recorder.view.scene.NodeListener;
import com.jalmeno.kokotime_recorder.view.scene.TextNode;
import com.jalmeno.kokotime_recorder.view.scene.ViewContext;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MainView extends GroupNode implements ValueHolder {

    private static final String TAG = "m";

    private BitmapNode syncIcon;

    private TouchButton mailButton;
    private InfoButton clockButton;

    private PinSelector pinSelector;
    private TouchButton activeButton;
    private TouchButton logButton;
    /**
     * Milliseconds added to the system time in draw; set through setTimeOffset.
     */
    private long timeOffset = 0;

    /**
     * Uniform design-to-screen factor computed in attach; it also sizes the dialogs built by
     * createDialog and createPopup.
     */
    private float scale;
    /**
     * Set only at the end of attach; setValue and setActive check it to wait until all child nodes
     * exist.
     */
    private boolean initialized = false;
    private View.OnClickListener onCenterClickListener;
    private View.OnClickListener onTimeClickListener = null;
    private View.OnClickListener onSettingsClickListener = null;
    private View.OnClickListener onEnterClickListener;
    private View.OnClickListener onLogClickListener;
    private View.OnClickListener onMailClickListener;
    private View.OnClickListener onSyncClickListener = null;

    private final QrCodePanel qrView;
    private final DateDisplay dateView;
    private final TimerBar timerBar;
    private TextNode enterRoomLabel;

    private Handler handler = null;

    /**
     * -1 means the active button (no selector index), -2 the log button, -3 the mail button, and 0
     * or more a value passed to setValue, which the pinSelector listener uses.
     */
    private int selectedIndex = -1;
    private int previousIndex = -1;
    /**
     * Packs four decimal digits into one number, most significant first: {0,4,2,7} gives 427. The
     * largest result, 9999, fits in a short.
     */
    private short packPin(int[] digits) {
        return (short) (digits[0] * 1000 + digits[1] * 100 + digits[2] * 10 + digits[3]);
    }
    private Random random = new SecureRandom();

    /**
     * Draws four random digits until the packed value is neither 0 nor 9999, so 0000 and 9999
     * never come out. When a handler is set, a result such as {3,0,5,1} is also sent as message
     * what 10 with arg1 3051. The digit array is returned for display.
     */
    private int[] generatePin() {
        int[] digits = null;
        short pinInt = 0;
        while (pinInt == 0 || 9999 == pinInt) {
            digits = new int[]{random.nextInt(10), random.nextInt(10), random.nextInt(10), random.nextInt(10)};
            pinInt = packPin(digits);
            AppUtil.logDebug("MainViewTime", "pin:"+pinInt);
        }
        if (handler != null) {
            AppUtil.logDebug("MainViewTime", "send pin:"+pinInt);
            Message msg = Message.obtain();
            msg.what = 10;
            msg.arg1 = pinInt;
            handler.sendMessage(msg);
        }
        return digits;
    }

    @Override
    public int getValue() {
        return selectedIndex;
    }

    private ViewContext canvasContext = null;

    /**
     * Builds a punch dialog at the screen's scale. It gets dateFormatIndex, so its date follows
     * the order picked by initDateFormat, and its clock shows timeInMS. canvasContext is set in
     * attach, so attach must have run; the dialog is 767 by 474 design units, e.g. 767 by 474 px
     * at scale 1.
     */
    public FlashDialog createDialog(String action, TextColor actionColor, String name, TextColor nameColor, long timeInMS) {
        PunchDialog result = new PunchDialog();
        result.setValue(dateFormatIndex);
        result.scaleY = result.scaleX = scale;
        result.actionText.setTextColor(actionColor);
        result.nameText.setTextColor(nameColor);
        result.clockDisplay.calendar.setTimeInMillis(timeInMS);
        result.actionLabel = action;
        result.userName = name;

        return new FlashDialog(canvasContext.activity, result, 767f * scale, scale * 474f);
    }

    /**
     * Before attach the buttons are null, so the call is dropped. Otherwise all three buttons are
     * released and the old index moves to previousIndex, even when that index is negative.
     */
    @Override
    public void setValue(int index) {
        if (!initialized) {
            return;
        }
        activeButton.pressed = false;
        mailButton.pressed = false;
        logButton.pressed = false;

        previousIndex = selectedIndex;
        selectedIndex = index;
        pinSelector.setValue(index);
    }

    @Override
    public void setLabel(int index, String value) {
        pinSelector.setLabel(index, value);
    }

    /**
     * A single worker thread, so QR bitmaps are built one at a time, in request order, off the
     * drawing thread.
     */
    private Executor executor = Executors.newFixedThreadPool(1);
    /**
     * Wall-clock time of the last PIN change in milliseconds; 0 means none yet, which forces a
     * change on the first draw.
     */
    private long lastQrTime = 0;
    /**
     * Reused by draw each frame to hold the offset-adjusted time; attach passes it to
     * qrView.setTime.
     */
    private Calendar calendar = Calendar.getInstance();

    public void setTimeOffset(long timeOffsetInMS) {
        this.timeOffset = timeOffsetInMS;
    }

    /**
     * 0 is year first, 1 month first, 2 day first. Set by initDateFormat and used by dateView and
     * createDialog.
     */
    private int dateFormatIndex  = 0;

    public void initDateFormat(Context context) {
        // 22 November 1970 in local time gives a two-digit month "11" and a distinct two-digit
        // day. Where "11" appears tells the field order. Example: "11/22/1970" gives index 0.
        Calendar sample = Calendar.getInstance();
        sample.set(1970, Calendar.NOVEMBER, 22);
        String str = DateFormat.getDateFormat(context).format(sample.getTime());
        AppUtil.logDebug(TAG, "date="+str);
        int index = str.indexOf("11");
        // Index 0 means month first and 3 means day first. Anything else, including -1 when the
        // format has no "11", falls back to year first.
        if (index == 0) {
            AppUtil.logDebug(TAG, "date=mm/dd/yyyy");
            dateFormatIndex = 1;
        } else if (3 == index) {
            AppUtil.logDebug(TAG, "date=dd/mm/yyyy");
            dateFormatIndex = 2;
        } else {
            AppUtil.logDebug(TAG, "date=yyyy/mm/dd");
            dateFormatIndex = 0;
        }
        // The chosen order also reaches every dialog built later, through createDialog.
        dateView.setLayoutMode(dateFormatIndex);
    }

    @Override
    public void draw(Canvas canvas) {
        // timeOffset is narrowed to int here, so only offsets within int milliseconds (about ±24.8
        // days) are applied as given.
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.MILLISECOND, (int) timeOffset);

        // a new PIN and QR code at the start of every minute
        if ((calendar.get(Calendar.SECOND) == 0) && ((System.currentTimeMillis() - lastQrTime) >= (60 * 1000)) || (lastQrTime == 0)) {

            // The test above groups as (second is 0 and 60 s have passed) or first run. The 60 s
            // check stops every frame drawn during second 0 from regenerating. lastQrTime uses the
            // real clock, while the second comes from the offset clock. The digits change here at
            // once; the QR bitmap follows when the executor job ends.
            qrView.overlay.digits = generatePin();

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The QR payload is the application UUID followed by the PIN, packed into
                        // two bytes and written as hex. The job reads overlay.digits when it runs,
                        // not when it is queued.
                        byte[] bytes = new byte[2];
                        ByteWriter.writeShort(bytes, 0, packPin(qrView.overlay.digits));

                        String sbytes = HexUtil.toHex(bytes);

                        String code = AppPrefs.getInstance().getApplicationUuid() + sbytes;
                        try {
                            // If creation throws, the failure is logged and the previous QR bitmap
                            // stays in place, because recycle is not reached.
                            Bitmap result = QrCodeGenerator.createQrBitmap(200, 200, code, 1, 0);
                            qrView.qrCode.recycle();
                            qrView.qrCode.bitmap = result;
                        } catch (Throwable e) {
                            AppUtil.logException(e);
                        }
                    } catch (Throwable e) {
                        AppUtil.logException(e);
                    }

                }
            });

            // Stamped right after queueing, not when the bitmap is ready.
            lastQrTime = System.currentTimeMillis();
        }
        // Children draw after the PIN may have changed, so this same frame already shows the new
        // digits.
        super.draw(canvas);
    }

    public MainView() {
        super();

        qrView = new QrCodePanel();
        dateView = new DateDisplay();
        timerBar = new TimerBar();
        pinSelector = new PinSelector();
        enterRoomLabel = new TextNode();
    }

    @Override
    public void onTouch(MotionEvent ev) {
        super.onTouch(ev);
        try {
            AppUtil.logDebug(TAG, "onTouchEvent Action:"+ev.getAction());
            // Each touch-down asks the activity, through a posted task, to refresh its
            // keep-screen-on state. Any failure is logged and the touch goes on normally.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {

                DialogHelper.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.getInstance().updateKeepScreenOn();
                    }
                });
            }
        } catch (Throwable e) {
            AppUtil.logException(e);
        }
    }

    public void setSettingsClickListener(View.OnClickListener clickListener) {
        this.onSettingsClickListener = clickListener;
    }

    @Override
    public void attach(final ViewContext context) {
        super.attach(context);
        canvasContext = context;
        AppUtil.logDebug(TAG, "context: width: "+context.scaleX+" height: "+context.scaleY);
        // The background is stretched on each axis separately to fill the whole context, so its
        // aspect may change; the other children share one uniform scale.
        BitmapNode backgroundBitmapDraw = new BitmapNode(BitmapFactory.decodeResource(context.resources, R.drawable.main_background));
        backgroundBitmapDraw.scaleX = context.scaleX / backgroundBitmapDraw.bitmap.getWidth();
        backgroundBitmapDraw.scaleY = context.scaleY / backgroundBitmapDraw.bitmap.getHeight();
        AppUtil.logDebug(TAG, "backgroundBitmapDraw.scaleX: "+backgroundBitmapDraw.scaleX+" scaleY: "+backgroundBitmapDraw.scaleY);

        addChild(backgroundBitmapDraw);

        // Fits the 1280 by 736 design into the view, and the smaller ratio wins. Example: 1920 by
        // 1080 gives 1.5 and about 1.467, so scale is about 1.467. The design is then about 1878
        // px wide, and centerOffset of about 20.9 px centers it horizontally. Spare vertical space
        // is not split, and content starts at the top.
        float scaleW = (float) context.scaleX / 1280f;
        float scaleH = (float) context.scaleY / 736f;
        scale = (scaleW > scaleH) ? scaleH : scaleW;

        float centerOffset = (context.scaleX - (1280 * scale)) / 2;
        if (centerOffset < 0) {
            centerOffset = 0;
        }

        AppUtil.logDebug(TAG, "centerOffset:" + centerOffset);
        LogoButton btnLogo = new LogoButton();
        btnLogo.x = 20 * scale + centerOffset;
        btnLogo.y = 20 * scale;
        btnLogo.scaleX = btnLogo.scaleY = scale;
        addChild(btnLogo);

        activeButton = new TouchButton();
        // Button x values are design offsets from the center at 640: active at 540, log at 290,
        // mail at 790, each times scale plus centerOffset.
        activeButton.x = (float) (1280 * scale) / 2f - 200 * scale / 2f + centerOffset;
        activeButton.y = 40 * scale;
        // Starts pressed, matching the initial selectedIndex of -1.
        activeButton.pressed = true;
        activeButton.scaleX = activeButton.scaleY = scale;
        addChild(activeButton);

        clockButton = new InfoButton();
        clockButton.x = (float) (1280 * scale) / 10f - 52 * scale + centerOffset;
        clockButton.y = 100 * scale;
        clockButton.scaleX = clockButton.scaleY = scale;
        // Hidden until setClockEnabled(true).
        clockButton.visible = false;

        addChild(clockButton);

        logButton = new TouchButton();
        logButton.x = (float) (1280 * scale) / 2f - 150 * scale - 200 * scale + centerOffset;
        logButton.y = 40 * scale;
        logButton.scaleX = logButton.scaleY = scale;
        logButton.label = AppPrefs.getInstance().getStringById(R.string.view_main_show_log);
        addChild(logButton);

        MenuButton btnMenu = new MenuButton();
        btnMenu.x = 1280*scale - 52 * scale - 20 * scale + centerOffset;
        btnMenu.y = 20 * scale;
        btnMenu.scaleX = btnMenu.scaleY = scale;
        addChild(btnMenu);

        mailButton = new TouchButton();
        mailButton.x = (float) (1280 * scale) / 2f + 150 * scale + centerOffset;
        mailButton.y = 40 * scale;
        mailButton.scaleX = mailButton.scaleY = scale;
        mailButton.label = AppPrefs.getInstance().getStringById(R.string.view_main_mail_config);
        addChild(mailButton);

        // With subscriptions on, app mode shows room occupancy from the count at attach time, and
        // any other mode hides the button. With subscriptions off it keeps the mail-settings
        // label. Later changes come through setText and setEnabled.
        if (AppPrefs.getInstance().isSubscriptionEnabled()) {
            if (AppPrefs.getInstance().isSubscriptionAppMode()) {
                int count = RoomManager.getInstance().getPresentCount();
                if (count == 0) {
                    mailButton.label = AppPrefs.getInstance().getStringById(R.string.room_empty);
                } else {
                    mailButton.label = AppPrefs.getInstance().getFormattedString(R.string.in_room_people, new Object[]{Integer.valueOf(count)});
                }
            } else {
                mailButton.visible = false;
            }
        }

        syncIcon = new BitmapNode(BitmapFactory.decodeResource(context.resources, R.drawable.main_stat_notify_sync));
        syncIcon.x = (btnMenu.x - syncIcon.bitmap.getWidth()) - 20 * scale + centerOffset;
        syncIcon.y = (float) btnMenu.y + 10 * scale;
        syncIcon.scaleX = syncIcon.scaleY = scale;
        syncIcon.visible = false;
        addChild(syncIcon);

        qrView.x = centerOffset;
        // Design y is 368 minus half of 170 minus 50, so qrView.y is 233 at scale 1.
        qrView.y = ((float) (736 * scale) / 2f) - 170 * scale / 2f - 50 * scale;
        qrView.scaleX = qrView.scaleY = scale;
        qrView.setTime(calendar);

        addChild(qrView);
        addChild(dateView);

        // Centered horizontally by its content width. y is half of qrView.y plus 30 units, e.g.
        // 146.5 at scale 1.
        dateView.x = ((float) (1280 * scale) / 2f) - dateView.getContentWidth() * scale / 2f + centerOffset;
        dateView.y = qrView.y / 2 + 30 * scale;
        dateView.scaleX = dateView.scaleY = scale;

        pinSelector.x = centerOffset;
        pinSelector.scaleX = pinSelector.scaleY = scale;
        // Bottom-anchored: 159 units tall and 40 from the bottom, so y is 537 at scale 1.
        pinSelector.y = (736 * scale) - 159 * scale - 40 * scale;

        addChild(pinSelector);

        float pinY = qrView.y + 170 * scale;
        float pinHeight = pinSelector.y - pinY;

        timerBar.x = ((float) (1280 * scale) / 2f) + centerOffset;

        // Centers a 33-unit bar in the gap from 170 units below qrView.y down to pinSelector. At
        // scale 1: pinY 403, gap 134, y 453.5.
        timerBar.y = pinY + (pinHeight - 33 * scale) / 2f;
        timerBar.scaleX = timerBar.scaleY = scale;
        timerBar.barNode.active = true;

        addChild(timerBar);

        enterRoomLabel.x = ((float) (1280 * scale) / 2f) + centerOffset;
        enterRoomLabel.paint.setAntiAlias(true);
        enterRoomLabel.paint.setTextAlign(Paint.Align.CENTER);
        enterRoomLabel.paint.setTextSize(48 * scale);
        enterRoomLabel.paint.setColor(0xffcc3333);
        enterRoomLabel.y = timerBar.y + 48 * scale;
        enterRoomLabel.text = "入室";
        enterRoomLabel.visible = false;
        // Hidden until setEnterText; a tap runs onEnterClickListener in a posted task.
        enterRoomLabel.clickListener = new NodeListener() {
            @Override
            public void onSelected(Node node) {
                if (onEnterClickListener != null) {
                    DialogHelper.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            onEnterClickListener.onClick(context.view);
                        }
                    });
                }
            }
        };
        addChild(enterRoomLabel);

        // Saves any selector index for restoreSelection, then selects -1 and releases the log and
        // mail buttons.
        activeButton.setListener(new NodeListener() {
            @Override
            public void onSelected(Node node) {
                if (selectedIndex >=0) {
                    previousIndex = selectedIndex;
                }
                selectedIndex = -1;
                pinSelector.setValue(-1);
                logButton.pressed = false;
                mailButton.pressed = false;
            }
        });
        logButton.setListener(new NodeListener() {
            @Override
            public void onSelected(Node node) {
                // Outside the default key mode the selector index is saved and the log button can
                // stay pressed. In default mode the button is released at once and nothing is
                // saved. Either way the selection becomes -2.
                if (!AppPrefs.getInstance().isKeyModeDefault()) {
                    if (selectedIndex >= 0) {
                        previousIndex = selectedIndex;
                    }
                } else {
                    logButton.pressed = false;
                }
                selectedIndex = -2;
                pinSelector.setValue(-1);
                activeButton.pressed = false;
                mailButton.pressed = false;

                if (onLogClickListener != null) {
                    DialogHelper.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            onLogClickListener.onClick(context.view);
                        }
                    });
                }
            }
        });
        mailButton.setListener(new NodeListener() {
            @Override
            public void onSelected(Node node) {
                // Follows the log pattern with -3; in default key mode the previous index is not
                // saved and the button is released.
                if (!AppPrefs.getInstance().isKeyModeDefault()) {
                    if (selectedIndex >= 0) {
                        previousIndex = selectedIndex;
                    }
                    selectedIndex = -3;
                    pinSelector.setValue(-1);
                } else {
                    selectedIndex = -3;
                    pinSelector.setValue(-1);
                    mailButton.pressed = false;
                }
                activeButton.pressed = false;
                logButton.pressed = false;

                if (onMailClickListener != null) {
                    DialogHelper.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            onMailClickListener.onClick(context.view);
                        }
                    });
                }
            }
        });
        pinSelector.setListener(new NodeListener() {
            @Override
            public void onSelected(Node node) {
                // Goes through setValue, so the buttons are released and previousIndex records the
                // old selection before the callback is posted.
                setValue(pinSelector.value);
                if (onCenterClickListener != null) {
                    DialogHelper.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            onCenterClickListener.onClick(context.view);
                        }
                    });
                }
            }
        });
        btnMenu.setListener(new NodeListener() {
            @Override
            public void onSelected(Node node) {
                if (onSettingsClickListener != null) {
                    // The menu, logo and clock callbacks are posted to context.handler; the enter,
                    // log, mail and selector callbacks go to DialogHelper.
                    context.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onSettingsClickListener.onClick(context.view);
                        }
                    });
                }
            }
        });

        btnLogo.setListener(new NodeListener() {
            @Override
            public void onSelected(Node node) {
                context.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        createPopup().show();
                    }
                });
            }
        });

        timerBar.setListener(new NodeListener() {
            @Override
            public void onSelected(Node node) {
                // This is the only listener that calls its callback directly on the touch path
                // instead of posting it.
                if (onSyncClickListener != null) {
                    onSyncClickListener.onClick(context.view);
                }
            }
        });

        clockButton.setListener(new NodeListener() {
            @Override
            public void onSelected(Node node) {
                if (onTimeClickListener != null) {
                    context.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onTimeClickListener.onClick(context.view);
                        }
                    });
                }
            }
        });

        // Set last, so setValue and setActive never act on half-built children.
        initialized = true;
    }

    @Override
    public void setText(String text) {
        // The mail button does not exist before attach, so label and visibility changes made
        // earlier are dropped.
        if (mailButton != null) {
            mailButton.label = text;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (mailButton != null) {
            mailButton.visible = enabled;
        }
    }

    public void setEnterClickListener(View.OnClickListener lsr) {
        this.onEnterClickListener = lsr;
    }

    public void setEnterText(String text) {
        // Makes the label visible; clearEnterText hides it again.
        enterRoomLabel.text = text;
        enterRoomLabel.visible = true;
    }

    public void setClockEnabled(boolean enabled) {
        clockButton.visible = enabled;
    }

    public void setTimeClickListener(View.OnClickListener clockClickListener) {
        this.onTimeClickListener = clockClickListener;
    }

    public void setActive(final boolean active) {
        // Before attach, this retries every 100 ms until initialized is set. Both branches reset
        // the selection to -1 and release log and mail; active only decides whether the active
        // button is pressed and visible.
        if (!initialized) {
            DialogHelper.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setActive(active);
                }
            }, 100);
            return;
        }
        if (active) {
            activeButton.pressed = true;
            mailButton.pressed = false;
            logButton.pressed = false;
            selectedIndex = -1;
            pinSelector.setValue(-1);
            activeButton.visible = true;
        } else {
            activeButton.pressed = false;
            mailButton.pressed = false;
            logButton.pressed = false;
            selectedIndex = -1;
            pinSelector.setValue(-1);
            activeButton.visible = false;
        }
    }

    public FlashDialog createPopup() {
        AboutScene aboutScene = new AboutScene();
        aboutScene.scaleY = aboutScene.scaleX = scale;

        return new FlashDialog(canvasContext.activity, aboutScene, 767f * scale, scale * 474f);
    }

    public void setLogClickListener(View.OnClickListener onLogClickListener) {
        this.onLogClickListener = onLogClickListener;
    }

    public void clearEnterText() {
        enterRoomLabel.text = "";
        enterRoomLabel.visible = false;
    }

    public void setMailClickListener(View.OnClickListener lsr) {
        this.onMailClickListener = lsr;
    }

    public void restoreSelection() {
        // Returns once to the last non-negative selection. Example: select 2, then tap log
        // (selection -2, previous 2); restore gives 2 and sets previous to -1. Nothing happens
        // while a selector index is already selected.
        if ((selectedIndex < 0)) {
            if (previousIndex >= 0) {
                selectedIndex = previousIndex;
                pinSelector.setValue(selectedIndex);
                if (selectedIndex >= 0) {
                    activeButton.pressed = false;
                    logButton.pressed = false;
                    mailButton.pressed = false;
                }
                previousIndex = -1;
            }
        }
    }

    public void setCenterClickListener(View.OnClickListener centerClickListener) {
        this.onCenterClickListener = centerClickListener;
    }

    public void hideProgress() {
        // Hides the timer bar; no method in this class shows it again.
        timerBar.visible = false;

    }

    public boolean isInitialized() {
        return initialized;
    }
}
