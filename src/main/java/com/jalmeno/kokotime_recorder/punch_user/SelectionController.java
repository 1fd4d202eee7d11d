/*
 * Drives the paged employee grid used for punching. The constructor filters and sorts the
 * employees, picks a grid size from the screen's diagonal and orientation, wires the cell and page
 * buttons, and shows the first page. A tap on a cell checks room presence in subscription app
 * mode, then goes through a PIN pad, the photo dialog or a plain confirm dialog; each path ends by
 * reporting the employee and a punch timestamp to SelectionListener. lastActivity drives the
 * 20-second timeout, and cancel() closes whichever sub-dialog is open and then either returns to
 * the grid or hides it.
 */
package com.jalmeno.kokotime_recorder.punch_user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera.CameraInfo;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmeno.kokotime_recorder.KokotimeRecorderApplication;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.data.Employee;
import com.jalmeno.kokotime_recorder.data.EmployeeComparator;
import com.jalmeno.kokotime_recorder.data.RoomManager;
import com.jalmeno.kokotime_recorder.dialog.Cancellable;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.DialogHelper;
import com.jalmeno.kokotime_recorder.util.SoundThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectionController implements
        View.OnClickListener, Cancellable {
    public static final String TAG = SelectionController.class.getSimpleName();

    /**
     * Ten row ids and four column ids bound the grid, and every size picked in the constructor
     * stays within 10 rows and 4 columns.
     */
    private final int[] rowIds = new int[]{
            R.id.Row0, R.id.Row1 , R.id.Row2, R.id.Row3,
            R.id.Row4, R.id.Row5, R.id.Row6, R.id.Row7, R.id.Row8, R.id.Row9
    };
    private final int[] columnIds = new int[]{
            R.id.Col0, R.id.Col1, R.id.Col2, R.id.Col3
    };
    /**
     * These ten buttons serve two roles: direct page numbers when there are at most ten pages, or
     * relative jumps taken from pageOffsets when there are more.
     */
    private final int[] pageIds = new int[]{
            R.id.PageSelection1, R.id.PageSelection2, R.id.PageSelection3, R.id.PageSelection4,
            R.id.PageSelection5, R.id.PageSelection6, R.id.PageSelection7, R.id.PageSelection8,
            R.id.PageSelection9, R.id.PageSelection10
    };
    /**
     * Parsed as ints when a relative page button is tapped; positive entries get a leading + in
     * the button label.
     */
    private final String[] pageOffsets = new String[]{
            "-5", "-4", "-3", "-2", "-1", "1", "2", "3", "4", "5"
    };


    private final int rowsShown, columnsShown;
    private final Activity activity;
    private final SelectionListener selectionListener;
    private final String actionText;
    final LinearLayout panel;
    private final TextView pageNumberText;
    private final int pageCount;
    private int currentPage = 0;
    /**
     * Modes 0 and 1 only matter in subscription app mode: mode 1 lists only present employees and
     * refuses absent ones, and mode 0 refuses employees who are already present.
     */
    private int mode = -1;

    /**
     * Sorted employees keyed by their 0-based position, so the position string that showPage puts
     * in a cell tag finds the employee directly.
     */
    private final SparseArray<Employee> items = new SparseArray<>();
    private AlertDialog confirmDialog = null;
    private PictureSelectionDialog pictureDialog = null;

    final boolean cameraEnabled;
    /**
     * Non-null while a PIN pad is open; cell taps are ignored until PincodeCallback or cancel()
     * clears it.
     */
    PinPad pincodeView = null;
    /**
     * -1 means the timeout is disarmed; any other value is the time in ms of the last recorded
     * user activity.
     */
    private long lastActivity = -1L;

    /**
     * Receives the chosen employee and the punch timestamp, or null and 0 when the grid's own
     * cancel button is pressed.
     */
    public interface SelectionListener {
        void onSelected(final Employee employee, final long timestamp);
    }

    public SelectionController(Activity activity, DisplayMetrics displayMetrics, List<Employee> list, int mode,
                               String action, boolean cameraEnabled, SelectionListener listener) {
        this.activity = activity;
        this.selectionListener = listener;
        this.actionText = action;
        // In subscription app mode (subscription enabled and app mode set) the camera is always
        // off, whatever the caller passes; in every other case the argument is kept.
        this.cameraEnabled = ! AppPrefs.getInstance().isSubscriptionEnabled() ||
                ! AppPrefs.getInstance().isSubscriptionAppMode() ?
                cameraEnabled : false;
        this.mode = mode;

        final List<Employee> filteredList;
        // In subscription app mode with mode 1, only employees that RoomManager reports as present
        // are listed; otherwise the caller's own list is used and is sorted in place below.
        if (mode == 1 &&
                AppPrefs.getInstance().isSubscriptionEnabled() &&
                AppPrefs.getInstance().isSubscriptionAppMode()) {
            filteredList = new ArrayList<Employee>();
            for (Employee intendedParticipant : list) {
                if (RoomManager.getInstance().isPresent(intendedParticipant.getUuid())) {
                    filteredList.add(intendedParticipant);
                }
            }
        } else {
            filteredList = list;
        }
        Collections.sort(filteredList, new EmployeeComparator(KokotimeRecorderApplication.phaseThree));
        for (int index = 0; index < filteredList.size(); index++) {
            items.append(index, filteredList.get(index));
        }

        double inches = diagonalInches(displayMetrics);
        if (isLandscape(displayMetrics)) {
            AppUtil.logDebug(TAG, "Landscape :: inch:" + String.valueOf(inches));
        } else {
            AppUtil.logDebug(TAG, "Portrait :: inch:" + String.valueOf(inches));
        }

        panel = (LinearLayout) activity.findViewById(R.id.SelectionView);
        pageNumberText = (TextView) panel.findViewById(R.id.txtPageNumber);

        // Reports a null selection and hides the grid; lastActivity is left as it is.
        panel.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectionListener != null) {
                    selectionListener.onSelected(null, 0);
                }
                panel.setVisibility(View.GONE);
            }
        });

        // Grid size table. For example, a 1280x800 screen at 160 dpi is 8 x 5 inches, about 9.43
        // inches diagonal, and landscape, so it gets 6 rows by 4 columns. Below 5.5 inches the
        // numbered page buttons are hidden and only the arrows remain.
        boolean pageDisabled = false;
        if (inches < 5.5) {
            if (isLandscape(displayMetrics)) {
                rowsShown = 2;
                columnsShown = 2;
            } else {
                rowsShown = 4;
                columnsShown = 1;
            }
            pageDisabled = true;
        } else if (inches < 7.0) {
            if (! isLandscape(displayMetrics)) {
                rowsShown = 10;
                columnsShown = 1;
            } else {
                rowsShown = 3;
                columnsShown = 3;
            }
        } else {
            if (isLandscape(displayMetrics)) {
                if (inches < 9.0) {
                    rowsShown = 4;
                    columnsShown = 3;
                } else {
                    rowsShown = 6;
                    columnsShown = 4;
                }
            } else {
                if (inches < 9.0) {
                    rowsShown = 7;
                    columnsShown = 2;
                } else {
                    rowsShown = 8;
                    columnsShown = 2;
                }
            }
        }

        // The table above never leaves rowsShown at 0, so the else branch always runs; the check
        // keeps the cells-per-page division below from dividing by zero.
        if (0 == rowsShown) {
            pageCount = 0;
        } else {

            int count = 0;
            // Visible cells get sequential Integer tags and this click listener, and hidden
            // columns lose both; showPage then replaces the tags with the position strings that
            // onClick parses.
            for (int row = 0; row < rowIds.length; row++) {

                View rowView = panel.findViewById(rowIds[row]);
                if (row < rowsShown) {
                    rowView.setVisibility(View.VISIBLE);
                } else {
                    rowView.setVisibility(View.GONE);
                }

                for (int cl = 0; cl < columnIds.length; cl++) {
                    View columnView = rowView.findViewById(columnIds[cl]);
                    View selectionView = columnView.findViewById(R.id.SelectionCell);
                    if (cl < columnsShown) {
                        columnView.setVisibility(View.VISIBLE);
                        selectionView.setTag(Integer.valueOf(count));
                        selectionView.setOnClickListener(this);
                        ++count;
                    } else {
                        columnView.setVisibility(View.GONE);
                        selectionView.setTag(null);
                        selectionView.setOnClickListener(null);
                    }
                }
            }

            // Page count rounds up: 25 employees on a 4x3 grid give 25 / 12 = 2 with remainder 1,
            // so 3 pages. An empty list gives 0 pages, which takes the at-most-ten branch with
            // every numbered button hidden.
            int items = rowsShown * columnsShown;
            int pc = filteredList.size() / items;
            if (filteredList.size() % items != 0) pc++;

            pageCount = pc;
            currentPage = 0;
            View selectionPage = panel.findViewById(R.id.selectionPage);
            View pageRight = panel.findViewById(R.id.PageRight);
            View pageLeft = panel.findViewById(R.id.PageLeft);

            // A single page hides the page label, the page buttons and both arrows, and removes
            // the arrow listeners.
            if (1 == pageCount) {
                pageNumberText.setText("");
                selectionPage.setVisibility(View.INVISIBLE);
                pageRight.setVisibility(View.INVISIBLE);
                pageLeft.setVisibility(View.INVISIBLE);
                pageRight.setOnClickListener(null);
                pageLeft.setOnClickListener(null);
            } else if (pageCount <= pageIds.length) {
                for (int pg = 0; pg < pageIds.length; pg++) {

                    Button pageView = (Button) panel.findViewById(pageIds[pg]);
                    pageView.setText(String.valueOf(pg + 1));
                    pageView.setTag(null);
                    if (pg < pageCount) {
                        pageView.setVisibility(View.VISIBLE);
                        pageView.setOnClickListener(pageClickListener);
                    } else {
                        pageView.setVisibility(View.GONE);
                        pageView.setOnClickListener(null);
                    }
                }
                if (pageDisabled) {
                    selectionPage.setVisibility(View.INVISIBLE);
                } else {
                    selectionPage.setVisibility(View.VISIBLE);
                }
                pageRight.setVisibility(View.VISIBLE);
                pageLeft.setVisibility(View.VISIBLE);
                pageRight.setOnClickListener(pageClickListener);
                pageLeft.setOnClickListener(pageClickListener);

            } else {

                // More than ten pages: all ten buttons become relative jumps labelled -5..-1 and
                // +1..+5, each with its offset string stored as the tag.
                for (int pg = 0; pg < pageIds.length; pg++) {
                    Button pageView = (Button) panel.findViewById(pageIds[pg]);
                    pageView.setVisibility(View.VISIBLE);
                    pageView.setOnClickListener(pageClickListener);
                    pageView.setTag(pageOffsets[pg]);
                    pageView.setText(Integer.valueOf(pageOffsets[pg]) > 0 ? "+" + pageOffsets[pg] : pageOffsets[pg]);
                }
                if (pageDisabled) {
                    selectionPage.setVisibility(View.INVISIBLE);
                } else {
                    selectionPage.setVisibility(View.VISIBLE);
                }
                pageRight.setVisibility(View.VISIBLE);
                pageLeft.setVisibility(View.VISIBLE);
                pageRight.setOnClickListener(pageClickListener);
                pageLeft.setOnClickListener(pageClickListener);
            }
        }
        // Shows page 0, makes the grid visible and starts the inactivity clock.
        showPage(currentPage);

        this.panel.setVisibility(View.VISIBLE);
        markActivity();
    }

    /**
     * Converts pixels to inches on each axis using the x and y densities and returns the diagonal;
     * for example, 1080x1920 at 420 dpi is about 2.57 x 4.57 inches, roughly 5.25 inches, which in
     * portrait gives 4 rows by 1 column.
     */
    private static double diagonalInches(DisplayMetrics displayMetrics) {
        int w = displayMetrics.widthPixels;
        int h = displayMetrics.heightPixels;
        AppUtil.logDebug(TAG, "width:"+w+" height:"+h);

        float x = displayMetrics.xdpi;
        float y = displayMetrics.ydpi;
        float width = w / x;
        float height = h / y;
        return Math.sqrt(width * width + height * height);
    }

    /**
     * Fills cells in row-major order starting at pageNumber times cells per page, so page 2 of a
     * 4x3 grid starts at item 24. Filled cells get their item position as a String tag and become
     * clickable; the rest get a null tag and empty text and are not clickable. The loop covers all
     * ten rows, so cells in hidden rows are filled too but stay unseen.
     */
    private void showPage(int pageNumber) {

        if (0 == rowsShown) return;

        if (1 == pageCount) {
            pageNumberText.setText("");
        } else {
            pageNumberText.setText(activity.getApplicationContext().getResources().getString(R.string.selection_page) + " " + String.valueOf(pageNumber + 1));
        }

        int startIndex = pageNumber * rowsShown * columnsShown;
        for (int row = 0; row < rowIds.length; row++) {
            View rowView = panel.findViewById(rowIds[row]);
            for (int cl = 0; cl < columnIds.length; cl++) {
                View selectionView = rowView.findViewById(columnIds[cl])
                        .findViewById(R.id.SelectionCell);
                TextView selectionText = (TextView) selectionView.findViewById(R.id.txtSelectionName);
                if (cl < columnsShown && startIndex < items.size()) {
                    Employee itm = items.get(startIndex);
                    selectionView.setTag(String.valueOf(startIndex));
                    selectionText.setText(itm.getName());
                    ++startIndex;
                } else {
                    selectionView.setTag(null);
                }
                if (null == selectionView.getTag()) {
                    selectionText.setText("");
                    selectionView.setClickable(false);
                } else {
                    selectionView.setClickable(true);
                }
            }
        }
    }

    /**
     * Arrow buttons are matched by id first, then relative buttons by their non-null tag, then
     * numbered buttons by their index in pageIds; any exception is logged and not passed on.
     */
    private View.OnClickListener pageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                if (R.id.PageRight == view.getId()) {
                    // Right wraps from the last page to page 0; with 0 pages it also lands on 0.
                    ++currentPage;
                    if (pageCount <= currentPage) currentPage = 0;
                    showPage(currentPage);
                } else if (R.id.PageLeft == view.getId()) {
                    if (currentPage > 0) {
                        --currentPage;
                    } else {
                        // Left from page 0 wraps to the last page, or stays at 0 when there are no
                        // pages.
                        currentPage = Math.max(pageCount - 1, 0);
                    }
                    showPage(currentPage);
                } else if (null != view.getTag()) {
                    int offset = Integer.valueOf((String) view.getTag());
                    AppUtil.logDebug(TAG, "pageMove:" + offset);
                    if (offset != 0) {
                        // The target wraps once around pageCount: page 9 of 12 plus 5 gives 14,
                        // minus 12 gives 2. Relative buttons only have tags when there are more
                        // than ten pages, so one wrap of at most 5 always lands in range.
                        int pageIndex = currentPage + offset;
                        if (pageIndex >= pageCount) {
                            pageIndex -= pageCount;
                        } else if (pageIndex < 0) pageIndex += pageCount;
                        if (pageIndex >= 0 && pageIndex < pageCount) {
                            currentPage = pageIndex;
                            showPage(currentPage);
                        }
                    }
                } else {
                    for (int index = 0; index < pageIds.length; index++) {
                        if (view.getId() == pageIds[index]) {
                            AppUtil.logDebug(TAG, "pageGoto:" + index);
                            if (index < pageCount) {
                                currentPage = index;
                                showPage(currentPage);
                            }
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                AppUtil.logException(ex);
            }
        }
    };

    private static boolean isLandscape(DisplayMetrics displayMetrics) {
        return displayMetrics.widthPixels > displayMetrics.heightPixels;
    }

    /**
     * Builds a new confirm dialog each time, at least half the panel's current width and height,
     * and keeps it in confirmDialog so cancel() can dismiss it. Submit, Cancel and a system cancel
     * all dismiss it and clear the field.
     */
    private void showConfirmDialog(final Employee itm) {

        View selectionDialog = LayoutInflater.from(activity.getApplicationContext())
                .inflate(R.layout.selection_dialog, null);

        ((TextView) selectionDialog.findViewById(R.id.txtName)).setText(itm.getName());
        ((TextView) selectionDialog.findViewById(R.id.txtActtion)).setText(actionText);

        int width = panel.getWidth() / 2;
        int height = panel.getHeight() / 2;
        selectionDialog.setMinimumWidth(width);
        selectionDialog.setMinimumHeight(height);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogCustomTheme);
        builder.setView(selectionDialog);
        this.confirmDialog = builder.create();

        this.confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                confirmDialog.dismiss();
                confirmDialog = null;
            }
        });

        this.confirmDialog.show();

        selectionDialog.findViewById(R.id.SubmitButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Built the same way as in PictureSelectionDialog: wall clock plus the
                        // time offset, with values on a whole second moved up 1 ms.
                        long timestamp = System.currentTimeMillis() +
                                DialogHelper.getInstance().getTimeOffset();
                        if (0 == (timestamp % 1000)) timestamp++;
                        if (null != selectionListener) {
                            selectionListener.onSelected(itm, timestamp);
                        }
                        // The grid is hidden only after the listener has been told; the Cancel
                        // button leaves the grid up for another choice.
                        panel.setVisibility(View.GONE);

                        confirmDialog.dismiss();
                        confirmDialog = null;
                    }
                });

        selectionDialog.findViewById(R.id.CancelButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmDialog.dismiss();
                        confirmDialog = null;
                    }
                });
    }

    /**
     * The photo dialog reuses panel views from the activity layout. A punch hides the grid, and
     * cancelling shows it again, because the caller hid the grid when it opened the dialog;
     * markActivity restarts the 20 s timeout.
     */
    private void showPictureDialog(final Employee employee) {
        pictureDialog = new PictureSelectionDialog(activity, actionText, employee.getName(),
                new PictureSelectionDialog.Listener() {

                    @Override
                    public void onPunched(long timestamp) {
                        if (null != selectionListener) {
                            selectionListener.onSelected(employee, timestamp);
                        }
                        panel.setVisibility(View.GONE);
                    }

                    @Override
                    public void onCancel() {
                        panel.setVisibility(View.VISIBLE);
                    }
                });

        markActivity();
    }


    final void markActivity() {
        lastActivity = System.currentTimeMillis();
    }

    @Override
    public boolean isTimedOut() {
        if (-1 == lastActivity) return false;
        return (System.currentTimeMillis() - lastActivity) > 20000L;
    }

    public void resetActivity() {
        lastActivity = -1;
    }

    @Override
    public boolean cancel(final boolean isCloseAll) {
        AppUtil.logDebug(TAG, "cancel isCloseAll:" + isCloseAll +
                " mPincodeInputView:" + pincodeView +" mSelectionPicturedDialog:" + pictureDialog);
        boolean result = false;
        if (null != confirmDialog) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        if (isCloseAll) {
            if (null != pincodeView) {
                pincodeView.dismiss();
                pincodeView = null;
            }
            if (null != pictureDialog) {
                pictureDialog.hide();
                pictureDialog = null;
            }
        } else if (null != pincodeView || null != pictureDialog) {
            if (null != pincodeView) {
                pincodeView.dismiss();
                pincodeView = null;
            }
            if (null != pictureDialog) {
                pictureDialog.hide();
                pictureDialog = null;
            }
            result = true;
            panel.setVisibility(View.VISIBLE);
            markActivity();
            return result;
        }
        panel.setVisibility(View.GONE);
        resetActivity();
        return result;
    }

    @Override
    public void onClick(View view) {
        try {
            // Only cells filled by showPage carry a tag, so a null tag means an empty cell; any
            // tap on a filled cell refreshes the timeout before anything else is checked.
            if (null != view.getTag()) {
                markActivity();
                if (null != selectionListener) {
                    AppUtil.logDebug(TAG, "Click:" + view.getTag());
                    Employee itm = items.get(Integer.valueOf((String) view.getTag()));
                    if (null != itm) {
                        AppUtil.logDebug(TAG, "itm:" + itm.getName());
                        // 在室処理
                        if( AppPrefs.getInstance().isSubscriptionEnabled()) {
                            // An empty message means the tap passes. A refusal is shown as a long
                            // toast and ends the tap; with the subscription enabled but app mode
                            // off, no presence check applies.
                            String errorMsg = "";
                            if(AppPrefs.getInstance().isSubscriptionAppMode()){
                                if( RoomManager.getInstance().isPresent(itm.getUuid()) ){
                                    if(mode == 0){
                                        errorMsg = AppPrefs.getInstance().
                                                getString2(R.string.main_punch_room_duplicate_entry, new Object[]{itm.getName()});
                                    }
                                }else{
                                    if(mode == 1) {
                                        errorMsg = AppPrefs.getInstance().
                                                getString2(R.string.main_punch_room_skip_entry, new Object[]{itm.getName()});
                                    }
                                }
                            }
                            if(errorMsg.isEmpty() == false) {
                                AppPrefs.getInstance().showToastMessage(errorMsg,Toast.LENGTH_LONG);
                                return;
                            }
                        }
                        // A tap while the PIN pad is open does nothing, so only one pad exists at
                        // a time.
                        if( null != pincodeView) return;
                        // Employees with a PIN go through PinPad first; after a correct entry
                        // PincodeCallback picks the photo or confirm dialog.
                        if (itm.hasPincode()) {
                            pincodeView = new PinPad(activity, R.id.PincodeView,
                                    R.string.pincode_text, new PincodeCallback(this, itm));

                        } else {
                            // The picture dialog needs a front camera and cameraEnabled, and it is
                            // never used for mode 1 in subscription app mode; otherwise the plain
                            // confirm dialog is shown.
                            if (-1 != CameraView.findCameraId(CameraInfo.CAMERA_FACING_FRONT)
                                    && cameraEnabled &&
                                    ! ((mode == 1) &&
                                            AppPrefs.getInstance().isSubscriptionEnabled() &&
                                            AppPrefs.getInstance().isSubscriptionAppMode())
                                    ) {
                                showPictureDialog(itm);
                                // The grid stays hidden while the photo dialog is up; that
                                // dialog's onCancel shows it again.
                                panel.setVisibility(View.GONE);
                            } else {
                                showConfirmDialog(itm);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            AppUtil.logException(ex);
        }
    }

    /**
     * Handles the result of one PIN pad for one employee and holds explicit references to the
     * controller and that employee.
     */
    static class PincodeCallback implements PinPad.PinListener {
        final SelectionController controller;
        final Employee employee;

        PincodeCallback(SelectionController controller, Employee employee) {
            this.controller = controller;
            this.employee = employee;
        }

        @Override
        public void onPinEntered(String pincode) {
            if (null != pincode) {
                controller.pincodeView = null;
                AppUtil.logDebug(TAG, "pincode entered");
                controller.markActivity();
                if (pincode.equals(employee.getPincode())) {
                    SoundThread.getInstance().playLowBeep();
                    controller.panel.postDelayed(new PunchAfterDelay(this), 600);
                } else if (!pincode.isEmpty()) {
                    SoundThread.getInstance().playMidBeep();
                    AppPrefs.getInstance().showToast(R.string.pin_differ_error, Toast.LENGTH_LONG);
                }

            } else {
                controller.markActivity();
            }
        }

        static class PunchAfterDelay implements Runnable {
            final PincodeCallback pincodeCallback;

            PunchAfterDelay(PincodeCallback callback) {
                this.pincodeCallback = callback;
            }

            @Override
            public void run() {
                // Uses the photo dialog, hiding the grid, when a front camera exists and
                // cameraEnabled is true, and the confirm dialog otherwise. No mode condition is
                // checked here, but cameraEnabled is already false in subscription app mode.
                if (-1 != CameraView.findCameraId(CameraInfo.CAMERA_FACING_FRONT) &&
                        pincodeCallback.controller.cameraEnabled) {
                    pincodeCallback.controller.showPictureDialog(pincodeCallback.employee);
                    pincodeCallback.controller.panel.setVisibility(View.GONE);
                } else {
                    pincodeCallback.controller.showConfirmDialog(pincodeCallback.employee);
                }
            }
        }
    };
}
