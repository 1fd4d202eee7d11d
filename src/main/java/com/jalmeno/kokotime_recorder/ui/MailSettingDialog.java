/*
 * Edits one employee's mail address in the activity's UserMailSetting view, saves a changed
 * address and then sends a registration mail to it. show fills the form and wires its buttons. The
 * submit listener checks that both fields match, uses mailChanged to compare against the address
 * captured at construction, writes the record through AsyncDatabase and calls sendMail from that
 * write's callback. sendMail shows the ProcessingDialog view and runs a MailSendTask on the
 * application's background executor. The task's callback, posted back through DialogHelper, hides
 * that view and either shows an error or closes the modal.
 */
package com.jalmeno.kokotime_recorder.ui;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalmeno.kokotime_recorder.KokotimeRecorderApplication;
import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.data.AsyncDatabase;
import com.jalmeno.kokotime_recorder.data.Employee;
import com.jalmeno.kokotime_recorder.data.Organization;
import com.jalmeno.kokotime_recorder.dialog.Dialog2;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.DialogHelper;
import com.jalmeno.kokotime_recorder.util.MailBuilder;

public class MailSettingDialog implements Dialog2 {
    private Employee employee = null;
    /**
     * Captured once in the constructor and never updated, so later submits in the same dialog are
     * still compared with this value; the constructor needs a non-null employee.
     */
    private String originalMail = null;

    public MailSettingDialog(Employee employee){

        this.employee = employee;
        this.originalMail = employee.getMail();
    }

    private boolean mailChanged(String mail) {

        // True when the typed text differs from the address held at construction; identical text
        // gives false, and the submit listener then just closes.
        return ! originalMail.equals(mail);
    }

    public void close(){
        MainActivity.getInstance().cancelModal2();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    public void sendMail() {
        // With an empty stored address nothing is sent and the modal simply closes.
        if( 0 < employee.getMail().length() ){

            // The processing view is made visible here and hidden only in the send callback, so it
            // covers the whole background send.
            View processingDialog = MainActivity.getInstance().findViewById(R.id.ProcessingDialog);
            processingDialog.setVisibility(View.VISIBLE);

            // Values are read now, on the calling thread, and captured as finals for the
            // background task.
            final String address = employee.getMail();
            final String duuid = Organization.getInstance().getIdString();
            final String employeeName = employee.getName();

            // Posting defers the task start to a later UI pass, after the visibility change above.
            processingDialog.post( new Runnable() {
                @Override
                public void run() {

                    // The organization id string goes in as the task's settingValue, between
                    // address and name.
                    MailSendTask sendMail = new MailSendTask(address,duuid,employeeName);
                    sendMail.send(new Runnable() {
                        @Override
                        public void run() {

                            processingDialog.setVisibility(View.GONE);

                            // Any result other than 0, including the initial -1, shows the error
                            // message and leaves the dialog open so the user can try again.
                            if( 0 != sendMail.getResult() ) {

                                DialogHelper.getInstance().showMessage(R.string.employee_mail_config_mail_send_error, new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {

                                    }
                                });
                            }
                            else {

                                // Success closes the modal.
                                close();
                            }
                        }
                    });
                }
            });
        }
        else {

            close();
        }
    }

    /**
     * Hides the view directly instead of going through cancelModal2 as close does.
     */
    @Override
    public void onCancel() {

        ((View)MainActivity.getInstance().findViewById(R.id.UserMailSetting)).setVisibility(View.GONE);
    }

    @Override
    public void show() {

        // The layout already in the activity is reused, so each show refills the fields and clears
        // the confirmation field, which the user must then retype.
        final View dialogView = MainActivity.getInstance().findViewById(R.id.UserMailSetting);

        TextView   txtmoduleEmployeeName = (TextView)dialogView.findViewById(R.id.ViewTextEmployeeName);
        EditText   edttxtmoduleEmployeeMailAddr = (EditText)dialogView.findViewById(R.id.EditTextEmployeeMailAddr);;

        dialogView.setVisibility(View.VISIBLE);
        ((EditText)dialogView.findViewById(R.id.EditTextReEmployeeMailAddr)).setText("");

        Employee info = this.employee;
        if( info != null ){
            txtmoduleEmployeeName.setText(info.getName());
            edttxtmoduleEmployeeMailAddr.setText(info.getMail());
        }

        // Cancel and back share one listener that closes without saving.
        final View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        };

        dialogView.findViewById(R.id.CancelButton).setOnClickListener(closeListener);
        dialogView.findViewById(R.id.imgBtnBack).setOnClickListener(closeListener);

        dialogView.findViewById(R.id.SubmitButton).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {

                        EditText edtNameView = (EditText)dialogView.findViewById(R.id.EditTextEmployeeMailAddr);;
                        EditText edtReNameView = (EditText)dialogView.findViewById(R.id.EditTextReEmployeeMailAddr);

                        String mail = edtNameView.getText().toString();
                        String mail_ = edtReNameView.getText().toString();

                        StringBuilder strBld = new StringBuilder();

                        // The confirmation is compared only when the first field is non-empty, so
                        // an empty address passes this check whatever the second field holds.
                        if( ! mail.isEmpty() && ! mail_.equals(mail) ) {
                            // Each failed check adds one line ending in a newline; a non-empty
                            // result means at least one check failed.
                            strBld = strBld.append(AppPrefs.getInstance().getStringById(R.string.mailAddr_differ_error) + "\n");
                        }

                        final String errorJoin = strBld.toString();
                        if( ! errorJoin.isEmpty() ){

                            DialogHelper.getInstance().showInfo(errorJoin);
                        }
                        else if( ! mailChanged(mail) ){
                            close();
                        }
                        else {
                            // The address is set on the employee before the asynchronous write,
                            // and the mail is sent only from the write's callback.
                            employee.setMail(mail);
                            AsyncDatabase.getInstance().modifyRecord(employee, new Runnable() {
                                @Override
                                public void run() {
                                    try{

                                        // sendMail runs when the stored address is non-null, or
                                        // when it is null and the typed text is non-empty;
                                        // sendMail itself decides by the address length whether to
                                        // send or just close.
                                        if( (employee.getMail() == null && ! mail.isEmpty()) || employee.getMail() != null  ){

                                            sendMail();
                                        }
                                    }
                                    catch(Throwable t){
                                        // A failure here is only logged, and the modal stays open.
                                        AppUtil.logException(t);
                                    }
                                }
                            });
                        }
                    }
                }
        );
    }

    /**
     * Does one registration-mail send off the UI thread. result stays -1 unless the reply signals
     * success, and it is read by the caller inside the callback.
     */
    private class MailSendTask {

        String settingValue;
        String address;
        String employeeName;
        int result = -1;

        public MailSendTask(String mailAddress, String settingText, String name) {

            address = new String(mailAddress);
            employeeName = new String(name);
            settingValue = new String(settingText);
        }

        public int getResult() {
            return result;
        }

        public void send(final Runnable callback) {

            KokotimeRecorderApplication.backgroundExecutor.submit(new Runnable() {
                @Override
                public void run() {

                    // Reset at the start of each run so a repeated send does not keep an earlier
                    // success.
                    result = -1;
                    Resources resources = AppPrefs.getInstance().getResources();
                    String jsonString = MailBuilder.sendRegistrationMail(resources, address, settingValue, employeeName);

                    // Success is a prefix match on the exact text {"RESULT":0}; any other spacing
                    // or value counts as failure.
                    if(jsonString.startsWith("{\"RESULT\":0}")){
                        result = 0;
                    }

                    // The callback changes views, so it is posted through DialogHelper rather than
                    // run on the executor thread.
                    DialogHelper.getInstance().post(callback);
                }
            });
        }
    }
}
