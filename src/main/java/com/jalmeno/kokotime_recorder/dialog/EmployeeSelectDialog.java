/*
 * Shows the employee-selection screen. show() splits MainService's records into new, enabled and
 * disabled lists, fills three ListViews and wires three toggle buttons so one list is visible at a
 * time. Tapping a row hides the screen and opens a follow-up: an EmployeeEditor, or, for a new
 * employee when subscription mode is off, a yes/no dialog that deletes or registers the record.
 * The open follow-up is held in activeDialog or alertDialog so onBackPressed can close it, and
 * each follow-up calls show() again when it ends, which rebuilds the lists. onCancel clears both
 * fields, hides both screens and returns to the admin menu.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmeno.kokotime_recorder.KokotimeRecorderApplication;
import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.data.AsyncDatabase;
import com.jalmeno.kokotime_recorder.data.Employee;
import com.jalmeno.kokotime_recorder.data.EmployeeComparator;
import com.jalmeno.kokotime_recorder.service.MainService;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.DialogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class EmployeeSelectDialog implements Dialog2 {

    /**
     * The EmployeeEditor currently open, or null. onBackPressed closes it before anything else,
     * and its close listener sets it back to null.
     */
    private CloseableDialog activeDialog = null;
    /**
     * The new-employee action dialog while it is shown. Every button and cancel path sets it back
     * to null, so onBackPressed never cancels a dialog that is already gone.
     */
    private Dialog alertDialog = null;

    /**
     * Sorts records in place, then fills the list with their names. The click handler maps a row
     * index straight back to records.get(index), so adapter order and list order must match. A
     * null or empty list gets an empty plain adapter, which also clears rows left from an earlier
     * show(); in that case no click listener is set.
     */
    private void populateList(final View container, ListView list, final ArrayList<Employee> records) {
        if (records == null || records.isEmpty()) {
            list.setAdapter(new ArrayAdapter<Employee>(MainActivity.getInstance(), android.R.layout.simple_list_item_1));
            return;
        }

        // Sort records before listing them
        Collections.sort(records, new EmployeeComparator(KokotimeRecorderApplication.phaseThree));

        // Only the name text goes into the adapter; the Employee objects stay in records and are
        // reached by row index.
        final EmployeeAdapter adapter = new EmployeeAdapter(MainActivity.getInstance().getApplicationContext(), R.layout.employe_select_list_item);
        for (Employee record : records) {
            adapter.add(record.getName() + "");
        }

        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View item, int index, long id) {
                // The selection screen stays hidden while the follow-up is open; the follow-up's
                // close path calls show(), which makes it visible again.
                container.setVisibility(View.GONE);
                // The index refers to the sorted records list, so it points at the employee whose
                // name was tapped.
                openEmployeeDialog(new Employee(records.get(index)));
            }
        });
    }

    /**
     * Offers two actions for a new employee: index 0 calls deleteRecord and index 1 calls
     * registerRecord. Both callbacks call show() after their message, so the lists reflect the
     * change.
     */
    private void showEmployeeActions(final Employee employee) {
        final List<String> actionList = Arrays.asList(AppPrefs.getInstance().getResources().getStringArray(R.array.new_employee_action));
        // Which action is chosen; the first one is preselected
        final boolean[] selected = {true, false};

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.getInstance(), R.layout.select_dialog_singlechoice, android.R.id.text1, actionList);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
        builder.setTitle(employee.getName());
        // The back key and outside taps do not cancel it. onBackPressed cancels it directly
        // instead.
        builder.setCancelable(false);
        // Radio taps only record the choice, and nothing runs until the positive button is
        // pressed. Clearing the whole array first keeps exactly one entry true.
        builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Arrays.fill(selected, false);
                selected[which] = true;
            }
        });
        builder.setPositiveButton(AppPrefs.getInstance().getStringById(android.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (selected[0]) {
                    AsyncDatabase.getInstance().deleteRecord(employee, new AsyncDatabase.BooleanCallback() {
                        @Override
                        public void onResult(boolean successful) {
                            DialogHelper.getInstance().showMessage(successful ? R.string.new_employee_delete_complete : R.string.new_employee_delete_failed);
                            show();
                        }
                    });
                } else if (selected[1]) {
                    AsyncDatabase.getInstance().registerRecord(employee, new Runnable() {
                        @Override
                        public void run() {
                            // If the employee is still flagged as new after registerRecord, this
                            // is reported as a failed local save; otherwise registration is
                            // confirmed.
                            DialogHelper.getInstance().showMessage(employee.isNewEmployee() ? R.string.failed_save_local_storage : R.string.new_employee_confirmed);
                            show();
                        }
                    });
                }

                // The dialog closes right away. show() runs from the database callbacks rather
                // than here, so the lists are rebuilt once the result is reported.
                dialog.dismiss();
                alertDialog = null;
            }
        });

        // "No" only closes the dialog and returns to the lists without touching the record.
        builder.setNegativeButton(AppPrefs.getInstance().getStringById(android.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                alertDialog = null;
                show();
            }
        });

        // Reached through alertDialog.cancel() in onBackPressed, since setCancelable(false) keeps
        // the back key and outside taps from cancelling the dialog.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                alertDialog = null;
                show();
            }
        });

        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * With subscription mode on, every employee goes straight to the EmployeeEditor. Otherwise,
     * new employees get the delete/register choice and all others go to the editor. Both editor
     * paths clear activeDialog and call show() on close, so the selection screen reappears.
     */
    private void openEmployeeDialog(Employee employee) {
        if (AppPrefs.getInstance().isSubscriptionEnabled()) {
            activeDialog = new EmployeeEditor(employee, new CloseableDialog.CloseListener() {
                @Override
                public void onClose() {
                    activeDialog = null;
                    show();
                }
            });

            // activeDialog is assigned before execute(), so onBackPressed can reach the editor
            // while it is open.
            activeDialog.execute();
            return;
        }

        if (employee.isNewEmployee()) {
            showEmployeeActions(employee);
        } else {
            activeDialog = new EmployeeEditor(employee, new CloseableDialog.CloseListener() {
                @Override
                public void onClose() {
                    activeDialog = null;
                    show();
                }
            });

            activeDialog.execute();
        }
    }

    public void goBack() {
        MainActivity.getInstance().cancelModal2();
    }

    /**
     * Back closes the innermost open layer first: the editor, then the action dialog. It returns
     * true when it closed one and false when neither is open.
     */
    @Override
    public boolean onBackPressed() {
        if (activeDialog != null) {
            activeDialog.close();
            return true;
        }

        if (alertDialog != null) {
            alertDialog.cancel();
            return true;
        }

        return false;
    }

    /**
     * Drops both references without closing them, hides the selection and update views, then shows
     * the admin menu again.
     */
    @Override
    public void onCancel() {
        activeDialog = null;
        alertDialog = null;

        MainActivity.getInstance().findViewById(R.id.EmployeSelect).setVisibility(View.GONE);
        MainActivity.getInstance().findViewById(R.id.EmployeUpdate).setVisibility(View.GONE);

        AdminMenu.show2();
    }

    /**
     * Rebuilds everything on each call. It serves both for the first display and to refresh after
     * an edit, delete or register.
     */
    @Override
    public void show() {
        final View container = MainActivity.getInstance().findViewById(R.id.EmployeSelect);
        TextView title = (TextView) container.findViewById(R.id.viewTitile);

        if (AppPrefs.getInstance().isSubscriptionEnabled()) {
            title.setText(R.string.dialog_admin_submenu_reg_employee_card);
            container.findViewById(R.id.validInvalidButtons).setVisibility(View.GONE);
        } else {
            title.setText(R.string.dialog_admin_submenu_user_update);
        }

        container.setVisibility(View.VISIBLE);

        final ListView validList = (ListView) MainActivity.getInstance().findViewById(R.id.EmployeSelectList);
        final ListView invalidList = (ListView) MainActivity.getInstance().findViewById(R.id.InvalidEmployeSelectList);
        final ListView newList = (ListView) MainActivity.getInstance().findViewById(R.id.NewEmployeSelectList);

        final Button validUser = (Button) MainActivity.getInstance().findViewById(R.id.ValidUserButton);
        final Button invalidUser = (Button) MainActivity.getInstance().findViewById(R.id.InvalidUserButton);
        final Button newUser = (Button) MainActivity.getInstance().findViewById(R.id.NewUserButton);

        // Split the service's employee records into valid, invalid and new lists
        final Collection<Employee> dataCollection = MainService.getInstance().getRecords();
        final ArrayList<Employee> validData = new ArrayList<Employee>();
        final ArrayList<Employee> invalidData = new ArrayList<Employee>();
        final ArrayList<Employee> newEmployeeData = new ArrayList<Employee>();
        // "New" takes precedence: a new employee goes to newEmployeeData whatever isEnabled
        // returns.
        for (Employee data : dataCollection) {
            if (data.isNewEmployee()) {
                newEmployeeData.add(data);
            } else if (data.isEnabled()) {
                validData.add(data);
            } else {
                invalidData.add(data);
            }
        }

        populateList(container, validList, validData);
        populateList(container, invalidList, invalidData);
        populateList(container, newList, newEmployeeData);

        // The new list is shown first whenever it has entries, and its button appears only then.
        // With no new employees, the valid list is selected and the new button is hidden.
        if (newEmployeeData.size() == 0) {
            validUser.setBackgroundResource(R.drawable.switch_button_select);
            validUser.setTextColor(Color.WHITE);
            invalidUser.setBackgroundResource(R.drawable.switch_button);
            invalidUser.setTextColor(Color.BLACK);
            validList.setVisibility(View.VISIBLE);
            invalidList.setVisibility(View.GONE);
            newUser.setVisibility(View.GONE);
            newList.setVisibility(View.GONE);
        } else {
            validUser.setBackgroundResource(R.drawable.switch_button);
            validUser.setTextColor(Color.BLACK);
            invalidUser.setBackgroundResource(R.drawable.switch_button);
            invalidUser.setTextColor(Color.BLACK);
            newUser.setBackgroundResource(R.drawable.switch_button_select);
            newUser.setTextColor(Color.WHITE);
            newUser.setVisibility(View.VISIBLE);
            validList.setVisibility(View.GONE);
            invalidList.setVisibility(View.GONE);
            newList.setVisibility(View.VISIBLE);
        }

        View imgViewBack = container.findViewById(R.id.imgBtnBack);
        imgViewBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // select list valid data 처리
        validUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each toggle repaints all three buttons and shows only its own list; the three
                // handlers differ only in which one is marked selected.
                validUser.setBackgroundResource(R.drawable.switch_button_select);
                validUser.setTextColor(Color.WHITE);
                invalidUser.setBackgroundResource(R.drawable.switch_button);
                invalidUser.setTextColor(Color.BLACK);
                newUser.setBackgroundResource(R.drawable.switch_button);
                newUser.setTextColor(Color.BLACK);
                validList.setVisibility(View.VISIBLE);
                invalidList.setVisibility(View.GONE);
                newList.setVisibility(View.GONE);
            }
        });
        // Select list invalid Data 처리
        invalidUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validUser.setBackgroundResource(R.drawable.switch_button);
                validUser.setTextColor(Color.BLACK);
                invalidUser.setBackgroundResource(R.drawable.switch_button_select);
                invalidUser.setTextColor(Color.WHITE);
                newUser.setBackgroundResource(R.drawable.switch_button);
                newUser.setTextColor(Color.BLACK);
                validList.setVisibility(View.GONE);
                invalidList.setVisibility(View.VISIBLE);
                newList.setVisibility(View.GONE);
            }
        });
        // 새로 등록 된 사원 Data List 처리
        newUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validUser.setBackgroundResource(R.drawable.switch_button);
                validUser.setTextColor(Color.BLACK);
                invalidUser.setBackgroundResource(R.drawable.switch_button);
                invalidUser.setTextColor(Color.BLACK);
                newUser.setBackgroundResource(R.drawable.switch_button_select);
                newUser.setTextColor(Color.WHITE);
                validList.setVisibility(View.GONE);
                invalidList.setVisibility(View.GONE);
                newList.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Row adapter for plain name strings that inflates the given layout and alternates row
     * background colors.
     */
    private class EmployeeAdapter extends ArrayAdapter<String> {

        private LayoutInflater inflater;
        private int layoutResId = 0;

        private int firstLineColor;
        private int secondLineColor;

        public EmployeeAdapter(Context context, int layoutId) {
            super(context, layoutId);
            layoutResId = layoutId;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            firstLineColor = MainActivity.getInstance().getResources().getColor(R.color.listview_first_line_bgcolor);
            secondLineColor = MainActivity.getInstance().getResources().getColor(R.color.listview_secound_line_bgcolor);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View row = view;
            // Recycled rows are reused as they are; only a null view is inflated.
            if (row == null) {
                row = inflater.inflate(layoutResId, null);
            }

            String employeeName = getItem(position);
            // A null or empty name skips setting the text.
            if (employeeName != null && !employeeName.isEmpty()) {
                TextView name = (TextView) row.findViewById(R.id.employeeName);
                name.setText(employeeName);
            }

            // Even positions use the first color and odd positions the second, so rows 0, 2 and 4
            // share one shade. The color is set on every call because recycled rows keep their old
            // background.
            row.setBackgroundColor(position % 2 == 0 ? firstLineColor : secondLineColor);
            return row;
        }
    }
}
