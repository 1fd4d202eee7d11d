/*
 * Shows an employee's details in the EmployeUpdate panel of the main activity, lets an admin edit
 * them and register or clear an NFC card, then posts the result. execute fills the fields from
 * user and wires the buttons. Card registration goes through showCardReadDialog, which installs a
 * one-shot NFC listener and checks the read card against rescue cards and the database before
 * assigning it to user. Submit validates the inputs, copies them into user and sends it through
 * PurchaseManager, whose callback reaches onSaveFinished to hide the panel and report failure. In
 * subscription mode most fields are read-only.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.reader.CardData;
import com.jalmeno.kokotime_recorder.reader.CardListener;
import com.jalmeno.kokotime_recorder.data.AsyncDatabase;
import com.jalmeno.kokotime_recorder.data.Employee;
import com.jalmeno.kokotime_recorder.data.Organization;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.DialogHelper;
import com.jalmeno.kokotime_recorder.util.PurchaseManager;
import com.jalmeno.kokotime_recorder.util.SoundThread;

public class EmployeeEditor extends CloseableDialog {
    /**
     * Upper bound on the option text length, checked on submit; 64 characters pass and 65 are
     * rejected.
     */
    private static int maxOptionLength = 64;
    /**
     * Upper bound on the select-position text length, checked on submit.
     */
    private static int maxSelectPosLength = 8;
    /**
     * Card-change allowance; the remaining count shown on the card button is this minus the
     * employee's change count.
     */
    private static int maxCardChanges = 3;
    /**
     * Snapshot of user's card change count taken in execute; a successful card read stores this
     * plus one, so repeated reads in one session set the same value.
     */
    private int cardCount = 0;

    EmployeeEditor(Employee employee, CloseListener listener){
        super(employee, listener);
    }

    /**
     * Shows a progress dialog and routes the next NFC touch to this editor's listener. Cancelling
     * the dialog by button or back both clear the activity's NFC listener, so later touches no
     * longer reach this editor.
     */
    private void showCardReadDialog(String mess) {
        View v = LayoutInflater.from(MainActivity.getInstance().getApplicationContext()).inflate(R.layout.dialog_progress, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
        builder.setView(v);
        builder.setTitle(R.string.dialog_card_reading);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("alertDialog", "onClick.NegativeButton");
                MainActivity.getInstance().setNfcListener(null);
                dialog.dismiss();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.d("alertDialog", "onCancel");
                MainActivity.getInstance().setNfcListener(null);
                dialog.dismiss();
            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        MainActivity.getInstance().setNfcListener(new CardListener() {
            @Override
            public void onCardUp() {}
            @Override
            public void onCardTouch(CardData data) {
                // Cancelling first fires the OnCancelListener above, which removes this listener,
                // so only the first card touch is handled.
                alertDialog.cancel();
                // Rescue cards are rejected before any database lookup.
                if( Organization.getInstance().hasRescue(data.getUid()) ) {
                    SoundThread.getInstance().playMidBeep();
                    String mess = AppPrefs.getInstance().getStringById(R.string.dialog_admin_user_add_resucue_card_error_message);
                    DialogHelper.getInstance().showInfo(mess);
                }
                else {
                    // The lookup decides the outcome: no record means the card is free, a record
                    // with user's UUID means the card is already this employee's, and any other
                    // record means it belongs to someone else.
                    AsyncDatabase.getInstance().findRecordById(
                            data.getUid(), new AsyncDatabase.RecordCallback() {
                                @Override
                                public void onResult(final Employee employee) {
                                    if( employee == null ) {
                                        SoundThread.getInstance().playLowBeep();
                                        View layout = MainActivity.getInstance().findViewById(R.id.EmployeUpdate);
                                        // With a snapshot of 1 this stores 2; with -1 it stores 0.
                                        user.setCardChangeCount(cardCount + 1);
                                        String mess = AppPrefs.getInstance().getStringById(R.string.changed_string);
                                        ((Button) layout.findViewById(R.id.AddRegisterIcCardButton)).setText(mess);

                                        // Only user in memory is updated here; nothing is saved
                                        // until Submit posts it.
                                        user.setCardBytes(data.getUid());

                                        // The state radios may have been disabled in execute while
                                        // the change count was -1; a new card allows them again.
                                        RadioGroup radioGroup = (RadioGroup) layout.findViewById(R.id.radiogroupState);
                                        radioGroup.setEnabled(true);
                                        for (int i = 0; i < radioGroup.getChildCount(); i++) {
                                            View view = radioGroup.getChildAt(i);
                                            if (view instanceof RadioButton) {
                                                view.setEnabled(true);
                                            }
                                        }
                                        DialogHelper.getInstance().showMessage(R.string.view_user_add_card_message);
                                    }
                                    else {
                                        if( employee.getUuid().equals(user.getUuid()) ) {
                                            SoundThread.getInstance().playMidBeep();
                                            DialogHelper.getInstance().showMessage(R.string.view_user_nochange_card_message);
                                        }
                                        else {
                                            SoundThread.getInstance().playMidBeep();
                                            String mess = AppPrefs.getInstance().getStringById(R.string.dialog_admin_user_add_exists_error_message);
                                            // Appends the owning employee's name so the admin can
                                            // see which record holds the card.
                                            mess += " (" + employee.getName() + ")";
                                            DialogHelper.getInstance().showInfo(mess);
                                        }
                                    }
                                }
                            }
                    );
                }
            }
        });
    }

    @Override
    void close() {
        MainActivity.getInstance().hideKeyboard();
        MainActivity.getInstance().findViewById(R.id.EmployeUpdate).setVisibility(View.GONE);
        super.close();
    }

    /**
     * Status 0 counts as success; any other value shows a long failure toast after the panel and
     * processing overlay are hidden. The listener is notified in both cases.
     */
    void onSaveFinished(int status, String result) {
        boolean success = (status == 0);
        MainActivity.getInstance().findViewById(R.id.EmployeUpdate).setVisibility(View.GONE);
        if( listener != null )
            listener.onClose();
        MainActivity.getInstance().findViewById(R.id.ProcessingDialog).setVisibility(View.GONE);
        if (!success)
            AppPrefs.getInstance().showToast(R.string.failed_save_remote_server, Toast.LENGTH_LONG);
    }

    @Override
    void execute() {
        final View view = MainActivity.getInstance().findViewById(R.id.EmployeUpdate);
        view.setVisibility(View.VISIBLE);

        final boolean isSubscription = AppPrefs.getInstance().isSubscriptionEnabled();

        // ColorStateList uses the first matching state set, so an enabled field matches the first
        // entry and a disabled one the second, both black.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}, //enabled
                new int[]{-android.R.attr.state_enabled}, //disabled
                new int[]{-android.R.attr.state_checked}, //unchecked
                new int[]{android.R.attr.state_pressed}  //pressed
        };
        int[] colors = new int[]{
                Color.BLACK,
                Color.BLACK,
                Color.GREEN,
                Color.BLUE
        };
        final ColorStateList myList = new ColorStateList(states, colors);

        // Subscription mode swaps the title and hides the active-state row, since those values are
        // not edited here.
        if( isSubscription ) {
            TextView titleTextView = (TextView) view.findViewById(R.id.title_employee_update);
            titleTextView.setText(R.string.dialog_admin_submenu_employee_config);
            view.findViewById(R.id.activeState).setVisibility(View.GONE);
        }

        final EditText nameEditText = (EditText) view.findViewById(R.id.UserNameTextView);
        nameEditText.setTextColor(myList);

        final EditText pincodeEditText = (EditText) view.findViewById(R.id.PincodeEditText);
        if( isSubscription ) {
            pincodeEditText.setEnabled(false);
            pincodeEditText.setHint(R.string.view_user_setup_hint_undefined);
            pincodeEditText.setTextColor(myList);
        }

        final EditText optionEditText = (EditText) view.findViewById(R.id.OptionEditText);
        if( isSubscription ) {
            optionEditText.setEnabled(false);
            optionEditText.setHint(R.string.view_user_setup_hint_undefined);
            optionEditText.setTextColor(myList);
        }

        final Button registerIcCardButton = (Button) view.findViewById(R.id.AddRegisterIcCardButton);
        // In subscription mode the card button stays usable regardless of the change count.
        if( isSubscription ) {
            registerIcCardButton.setEnabled(true);
            String mess = AppPrefs.getInstance().getStringById(R.string.view_user_setup_read_ic_card);
            registerIcCardButton.setText(mess);
        }
        else {
            // Example: a change count of 1 gives 2 remaining; a count of 3 gives 0 and disables
            // the button.
            int nlen = maxCardChanges - user.getCardChangeCount();
            // A count of -1 is handled before nlen is used, and gets the plain register label.
            if (user.getCardChangeCount() == -1) {
                registerIcCardButton.setEnabled(true);
                String mess = AppPrefs.getInstance().getStringById(R.string.view_user_setup_change_card_register);
                registerIcCardButton.setText(mess);
            }
            else if (nlen != 0) {
                String mess = "";
                // A cleared card on a disabled employee gets a label variant; both branches pass
                // the remaining count as the format argument.
                if( user.hasEmptyCard() && !user.isEnabled() ) {
                    registerIcCardButton.setEnabled(true);
                    mess = AppPrefs.getInstance().getString2(R.string.view_user_setup_change_card_cleared, new Object[]{nlen});
                }
                else {
                    registerIcCardButton.setEnabled(true);
                    mess = AppPrefs.getInstance().getString2(R.string.view_user_setup_change_card_button, new Object[]{nlen});
                }
                registerIcCardButton.setText(mess);
            }
            else {
                registerIcCardButton.setEnabled(false);
                String mess = AppPrefs.getInstance().getStringById(R.string.view_user_setup_change_card_noremore);
                registerIcCardButton.setText(mess);
            }
        }

        final EditText selectPosEditText = (EditText) view.findViewById(R.id.SelectPosEditText);
        if( isSubscription ) {
            selectPosEditText.setEnabled(false);
            selectPosEditText.setHint(R.string.view_user_setup_hint_undefined);
            selectPosEditText.setTextColor(myList);
        }
        selectPosEditText.setText(user.getRowPos());
        // The card-change row is shown only when the key mode is not the default.
        if( !AppPrefs.getInstance().isKeyModeDefault() ) {
            view.findViewById(R.id.CardChangeRow).setVisibility(View.VISIBLE);
        }
        else {
            view.findViewById(R.id.CardChangeRow).setVisibility(View.GONE);
        }

        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radiogroupState);

        // Taken before the card dialog can run, so the card listener's increment is based on the
        // value at open time.
        cardCount = user.getCardChangeCount();

        nameEditText.setText(user.getName());
        optionEditText.setText(user.getOption());
        pincodeEditText.setText(user.getPincode());

        // Logs the enabled flag that picks the radio below.
        AppUtil.logDebug("EmployeUpdate", "mEmployeeData.isValid:" + user.isEnabled());
        if (user.isEnabled()) {
            radioGroup.check(R.id.radiobuttonValid);
        }
        else {
            radioGroup.check(R.id.radiobuttonInvalid);
        }

        // Until a card is read, a count of -1 in non-default key mode locks the valid/invalid
        // choice; the group and each child radio button are disabled separately.
        if (user.getCardChangeCount() == -1 && !AppPrefs.getInstance().isKeyModeDefault()) {
            radioGroup.setEnabled(false);

            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                View v = radioGroup.getChildAt(i);
                if (v instanceof RadioButton) {
                    v.setEnabled(false);
                }
            }
        }
        else {
            radioGroup.setEnabled(true);

            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                View v = radioGroup.getChildAt(i);
                if (v instanceof RadioButton) {
                    v.setEnabled(true);
                }
            }
        }

        final RadioButton validRadio = (RadioButton) view.findViewById(R.id.radiobuttonValid);

        // Hides the keyboard first so it does not cover the card dialog.
        registerIcCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().hideKeyboard();

                showCardReadDialog(user.getUuidHex());
            }
        });

        // Subscription mode shows number, department and mail rows read-only, with a hint for
        // empty values.
        if( isSubscription ) {
            View tableRow = view.findViewById(R.id.rowEmployeeNumber);
            tableRow.setVisibility(View.VISIBLE);
            EditText editText = (EditText) view.findViewById(R.id.employeeNumber);
            editText.setEnabled(false);
            editText.setHint(R.string.view_user_setup_hint_undefined);
            editText.setTextColor(myList);
            editText.setText(user.getNumber());

            tableRow = view.findViewById(R.id.rowEmployeeDepartment);
            tableRow.setVisibility(View.VISIBLE);
            editText = (EditText) view.findViewById(R.id.employeeDepartment);
            editText.setEnabled(false);
            editText.setHint(R.string.view_user_setup_hint_undefined);
            editText.setTextColor(myList);
            editText.setText(user.getDepartment());

            tableRow = view.findViewById(R.id.rowEmployeeMail);
            tableRow.setVisibility(View.VISIBLE);
            editText = (EditText) view.findViewById(R.id.employeeMail);
            editText.setEnabled(false);
            editText.setHint(R.string.view_user_setup_hint_undefined);
            editText.setTextColor(myList);
            editText.setText(user.getSubsMail());
        }

        Button clrRegisterIcCardButton = (Button) view.findViewById(R.id.clrRegisterIcCardButton);
        // The clear button appears only for a disabled employee who still has a card, outside
        // subscription mode.
        clrRegisterIcCardButton.setVisibility(user.hasEmptyCard() || user.isEnabled() || isSubscription ? View.GONE : View.VISIBLE);
        clrRegisterIcCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mess = AppPrefs.getInstance().getStringById(R.string.cleared_string);
                registerIcCardButton.setText(mess);

                // Clears the card on user in memory only; the change is sent only if Submit
                // follows.
                user.clearCard();
            }
        });

        // Shared by the cancel button, the back image and the outer frame; it hides the panel and
        // notifies the listener without saving, and leaves the processing overlay untouched.
        View.OnClickListener cancelButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().hideKeyboard();
                view.setVisibility(View.GONE);
                if( listener != null )
                    listener.onClose();
            }
        };
        view.findViewById( R.id.CancelButton ).setOnClickListener(cancelButtonListener);
        view.findViewById( R.id.imgBtnBack ).setOnClickListener(cancelButtonListener);
        view.findViewById( R.id.outFrame ).setOnClickListener(cancelButtonListener);

        view.findViewById(R.id.SubmitButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects every validation message first, one per line, so all problems are shown
                // in a single dialog.
                StringBuffer error = new StringBuffer();
                String pincode = pincodeEditText.getText().toString();
                // An empty PIN passes; any other length must be exactly 4, so 3 or 5 characters
                // fail.
                if( pincode.length() != 0 && pincode.length() != 4 ) {
                    String mess = AppPrefs.getInstance().getStringById(R.string.view_user_setup_validaate_error_pincode_length);
                    error.append(mess + "\n");
                }
                String option = optionEditText.getText().toString();
                if( option.length() > maxOptionLength ) {
                    String mess = AppPrefs.getInstance().getStringById(R.string.view_user_setup_validaate_error_option_length);
                    error.append(mess + "\n");
                }
                String rowPos = selectPosEditText.getText().toString();
                if( rowPos.length() > maxSelectPosLength ) {
                    String mess = AppPrefs.getInstance().getStringById(R.string.view_user_setup_validaate_error_select_pos);
                    error.append(mess + "\n");
                }

                // In non-default key mode an employee cannot be saved as valid without a card.
                if( !AppPrefs.getInstance().isKeyModeDefault() ) {
                    if( validRadio.isChecked() && (user.hasEmptyCard() || user.getCardString() == null) ) {
                        String mess = AppPrefs.getInstance().getStringById(R.string.view_user_setup_change_card_missing);
                        error.append(mess + "\n");
                    }
                }
                String errs = error.toString();
                // Any error stops here, before user is changed or anything is sent.
                if( !errs.isEmpty() ) {
                    DialogHelper.getInstance().showInfo(errs);
                    return;
                }

                MainActivity.getInstance().hideKeyboard();
                // The processing overlay stays visible until onSaveFinished hides it.
                MainActivity.getInstance().findViewById(R.id.ProcessingDialog).setVisibility(View.VISIBLE);

                // Edits are written into user before posting, so the posted object carries them.
                if( validRadio.isChecked() )
                    user.activate();
                else
                    user.deactivate();
                user.setPincode(pincode);
                user.setOption( option );
                user.setRowPos( rowPos );
                user.setName( nameEditText.getText().toString() );

                // The callback hands the status to onSaveFinished, which closes the panel and
                // reports failure.
                PurchaseManager.getInstance().postUpdateEmployee(user, new PurchaseManager.PurchaseStatusCallback() {
                    @Override
                    public void onResult(int status, String result) {
                        onSaveFinished(status, result);
                    }
                });
            }
        });
    }
}
