/*
 * Lists the room entries from RoomManager and lets the user exit everyone at once, guarded by the
 * subscription PIN. show() resolves each entry's employee id to a name, starts the idle clock, and
 * wires the exit-all and back buttons. Exit-all opens either a notice that no PIN is set or a
 * PinPad. A correct PIN resets the room after a short delay, then calls closeRoomList, which
 * reports false, and then reports true. isTimedOut compares elapsed time with a 10-second limit,
 * measured from the last PIN activity while the pad is open and from the last list touch
 * otherwise.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.data.Employee;
import com.jalmeno.kokotime_recorder.data.RoomEntry;
import com.jalmeno.kokotime_recorder.data.RoomManager;
import com.jalmeno.kokotime_recorder.punch_user.PinPad;
import com.jalmeno.kokotime_recorder.service.MainService;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.DialogHelper;

@SuppressLint("DefaultLocale")
public class RoomEntryDialog implements Dialog2, Cancellable {

    private static final String LOG_TAG = "m";
    /**
     * Idle limit of 10 * 1000 ms, i.e. 10 seconds, used for both the list and the PIN pad.
     */
    private static final long MAX_ACTIVITY_TIME = 10 * (1000);

    /**
     * Assigned in show(); the negative button in showConfirmDialog and the row adapter both read
     * it, so they depend on show() having run.
     */
    private Context context = null;
    private AlertDialog alertDialog = null;
    private PinPad pincodePopup = null;

    /**
     * -1 means the list idle clock is not running. show() starts it, and list touches refresh it
     * only after that.
     */
    private long lastActivityTime = -1;
    /**
     * Start of the current PIN idle window, or -1 when no pad is open or it has just closed.
     */
    private long pincodeStartTime = -1;

    private ResultCallback resultListener = null;

    public RoomEntryDialog(ResultCallback listener) {
        resultListener = listener;
    }

    private void showPincodeDialog(final View anchor) {
        // Only one pad at a time: tapping exit-all again while the pad is open does nothing.
        if (pincodePopup != null) {
            return;
        }

        pincodePopup = new PinPad(MainActivity.getInstance(), R.id.RoomPincodeView, R.string.system_pincode_text, new PinPad.PinListener() {

            @Override
            public void onPinEntered(String text) {
                // A null text only restarts the PIN timer; any non-null text is checked as a
                // finished entry.
                if (text != null) {

                    AppUtil.logDebug(LOG_TAG, "pincode:" + text);

                    if (text.equals(AppPrefs.getInstance().getSubscriptionPinCode())) {
                        // The reset runs 600 ms later on the anchor view. pincodePopup stays set
                        // until then, so a second exit-all tap is ignored in the meantime.
                        anchor.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                RoomManager.getInstance().resetRoom();

                                pincodeStartTime = -1;
                                pincodePopup = null;

                                closeRoomList();
                                // closeRoomList has just reported false, so after a successful
                                // reset the listener receives false and then true.
                                resultListener.onResult(true);
                            }
                        }, 600);

                    } else {
                        pincodePopup.dismiss();
                        pincodeStartTime = -1;
                        pincodePopup = null;

                        // A wrong or empty PIN restarts the list idle clock, which gives a full 10
                        // seconds back on the list.
                        lastActivityTime = System.currentTimeMillis();

                        // An empty entry closes the pad silently; only a non-empty wrong PIN shows
                        // the error toast.
                        if (!text.isEmpty()) {
                            AppPrefs.getInstance().showToast(R.string.system_pincode_error, Toast.LENGTH_SHORT);
                        }
                    }

                } else {
                    pincodeStartTime = System.currentTimeMillis();
                }
            }
        });

        pincodeStartTime = System.currentTimeMillis();
    }

    /**
     * With a null yesAction this is a plain notice with only an OK button. With an action, OK
     * posts it through DialogHelper and a negative button is added. Every path clears alertDialog.
     */
    private void showConfirmDialog(View view, String message, final Runnable yesAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
        builder.setPositiveButton(MainActivity.getInstance().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (yesAction != null) {
                    try {
                        DialogHelper.getInstance().post(yesAction);
                    } catch (Exception e) {
                        AppUtil.logException(e);
                    }
                }

                try {
                    // cancel() also fires the cancel listener below, which dismisses the dialog
                    // and clears alertDialog as well.
                    dialog.cancel();
                } catch (Throwable th) {
                    AppUtil.logException(th);
                }

                alertDialog = null;
            }
        });

        if (yesAction != null) {
            builder.setNegativeButton(context.getString(R.string.dialog_button_negative), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.cancel();
                    } catch (Throwable th) {
                        AppUtil.logException(th);
                    }

                    alertDialog = null;
                }
            });
        }

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    dialog.dismiss();
                } catch (Throwable th) {
                    AppUtil.logException(th);
                }

                alertDialog = null;
            }
        });

        builder.setMessage(message);
        builder.setTitle(MainActivity.getInstance().getString(R.string.dialog_title_confirmation));
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * While the pad is open, only the PIN timer counts. On expiry the pad is dismissed, a toast is
     * shown and true is returned. Example: last key at t=0 and a check at t=10.5 s gives 10500 >
     * 10000, so it has timed out; at exactly 10000 ms it has not.
     */
    @Override
    public boolean isTimedOut() {
        if (pincodePopup != null) {

            // Expiry is measured from pincodeStartTime, which each key press refreshes.
            if (pincodeStartTime > 0 && (System.currentTimeMillis() - pincodeStartTime) > MAX_ACTIVITY_TIME) {
                pincodeStartTime = -1;
                pincodePopup.dismiss();
                pincodePopup = null;

                AppPrefs.getInstance().showToast(R.string.operation_timeout, Toast.LENGTH_SHORT);

                return true;
            }

            return false;
        }

        // -1 means show() has not started the clock yet, so nothing can time out.
        if (lastActivityTime == -1) {
            return false;
        }

        return (System.currentTimeMillis() - lastActivityTime) > MAX_ACTIVITY_TIME;
    }

    /**
     * Closes any confirm dialog and PIN pad that is open, but returns false even after closing
     * something.
     */
    @Override
    public boolean onBackPressed() {
        if (alertDialog != null) {
            try {
                alertDialog.dismiss();
            } catch (Throwable th) {
                AppUtil.logException(th);
            }

            alertDialog = null;
        }

        if (pincodePopup != null) {
            try {
                pincodePopup.dismiss();
            } catch (Throwable th) {
                AppUtil.logException(th);
            }

            pincodePopup = null;
        }

        return false;
    }

    /**
     * Order: leave the modal through MainActivity, hide the list, then report false to the
     * listener.
     */
    public void closeRoomList() {
        MainActivity.getInstance().cancelModal2();
        onCancel();
        resultListener.onResult(false);
    }

    /**
     * saveRecord is not read. The popups are closed before the list, and the result is always
     * false (closed).
     */
    @Override
    public boolean cancel(boolean saveRecord) {
        onBackPressed();
        closeRoomList();
        return false;
    }

    /**
     * Only hides the view; the result callback is reported from closeRoomList, not from here.
     */
    @Override
    public void onCancel() {
        MainActivity.getInstance().findViewById(R.id.RoomEntryList).setVisibility(View.GONE);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void show() {
        AppUtil.logDebug(LOG_TAG, "InRoomList onShow");

        context = AppPrefs.getInstance().getContext();

        final View entryList = MainActivity.getInstance().findViewById(R.id.RoomEntryList);
        entryList.setVisibility(View.VISIBLE);

        View exitAll = entryList.findViewById(R.id.exit_all);
        exitAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no PIN configured, exit-all cannot proceed, and a notice with only an OK
                // button is shown instead.
                if (AppPrefs.getInstance().getSubscriptionPinCode().isEmpty()) {
                    String message = AppPrefs.getInstance().getStringById(R.string.room_pincode_empty);

                    showConfirmDialog(entryList, message, null);
                } else {
                    showPincodeDialog(entryList);
                }
            }
        });

        if (AppPrefs.getInstance().isSubscriptionModeTwo()) {
            entryList.findViewById(R.id.txtRoomListHeaderNumber).setVisibility(View.VISIBLE);
        } else {
            entryList.findViewById(R.id.txtRoomListHeaderNumber).setVisibility(View.GONE);
        }

        ImageButton imgBtnBack = (ImageButton) entryList.findViewById(R.id.imgBtnBack);
        imgBtnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeRoomList();
            }
        });

        final ListView roomList = (ListView) entryList.findViewById(R.id.lstInRoom);
        ArrayAdapter<RoomEntry> adapter = new RoomEntryAdapter(context);
        roomList.setAdapter(adapter);

        // Each entry's employee id is overwritten with the resolved name, or with an empty string
        // when no record matches. The adapter later reads the name back through getEmployeeId.
        for (RoomEntry entry : RoomManager.getInstance().getEntries()) {
            String employeeID = entry.getEmployeeId();

            Employee employee = MainService.getInstance().findRecordById(employeeID);
            entry.setEmployeeId(employee == null ? "" : employee.getName());
            adapter.add(entry);
        }

        roomList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches extend the idle window only once show() has started the clock. Returning
                // false leaves the touch unconsumed, so the list still scrolls.
                if (lastActivityTime != -1) {
                    lastActivityTime = System.currentTimeMillis();
                }

                return false;
            }
        });

        // Starting the clock last makes the 10-second limit count from the moment the list is
        // fully built.
        lastActivityTime = System.currentTimeMillis();
    }

    /**
     * Adapter for RoomEntry rows. The name column shows whatever getEmployeeId returns, which
     * show() has replaced with the employee name.
     */
    private class RoomEntryAdapter extends ArrayAdapter<RoomEntry> {

        private LayoutInflater inflater;

        private int firstLineColor;
        private int secondLineColor;

        RoomEntryAdapter(Context context) {
            super(context, R.layout.room_entry_list_item);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            firstLineColor = MainActivity.getInstance().getResources().getColor(R.color.listview_first_line_bgcolor);
            secondLineColor = MainActivity.getInstance().getResources().getColor(R.color.listview_secound_line_bgcolor);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View row = view;
            // Column visibility is set only when a row is first inflated; recycled rows keep it,
            // so the seat column follows the mode that applied at inflation time.
            if (row == null) {
                row = inflater.inflate(R.layout.room_entry_list_item, null);

                View txt = row.findViewById(R.id.txt_room_out);
                txt.setVisibility(View.GONE);

                txt = row.findViewById(R.id.txt_number);
                txt.setVisibility(AppPrefs.getInstance().isSubscriptionModeTwo()
                                ? View.VISIBLE : View.GONE);
            }

            RoomEntry entry = getItem(position);
            if (entry != null) {
                TextView txt = (TextView) row.findViewById(R.id.txt_name);
                final TextView inLabel = (TextView) row.findViewById(R.id.txt_room_in);
                final TextView numberView = (TextView) row.findViewById(R.id.txt_number);

                long punchInTime = entry.getPunchInTime();
                int seatNumber = entry.getSeatNumber();

                txt.setText(entry.getEmployeeId());

                // A punch-in time of zero shows as blank. Otherwise the date and time are shown in
                // numeric, abbreviated form without the year.
                String punchInText = punchInTime == 0 ? "" : DateUtils.formatDateTime(context, punchInTime, (DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_ALL));
                inLabel.setText(punchInText);
                // A seat number of 0 shows as blank.
                numberView.setText(seatNumber == 0 ? "" : String.valueOf(seatNumber));
            }

            // Even rows get the first color and odd rows the second, reset on every call because
            // recycled rows keep their old background.
            row.setBackgroundColor(position % 2 == 0 ? firstLineColor : secondLineColor);
            return row;
        }
    }

    /**
     * Receives true only after a correct-PIN reset, and false from every call to closeRoomList.
     */
    public interface ResultCallback {
        void onResult(boolean closedSuccessfully);
    }
}
