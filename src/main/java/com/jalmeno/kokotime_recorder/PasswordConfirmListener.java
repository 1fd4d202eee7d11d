/*
 * Handles the OK button of the initial password dialog. It validates both password fields through
 * StartupActivity. On a problem it shows the error text inside the still-open dialog; otherwise it
 * closes the dialog and posts the save to the activity handler.
 */
package com.jalmeno.kokotime_recorder;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.jalmeno.kokotime_recorder.util.AppUtil;

class PasswordConfirmListener implements View.OnClickListener {
    final StartupActivity activity;
    final View view;
    final View errorView;
    final  AlertDialog dialog;

    PasswordConfirmListener(StartupActivity activity,View view,View errorView, AlertDialog dialog) {
        this.activity=activity;
        this.view=view;
        this.errorView=errorView;
        this.dialog=dialog;
    }
    @Override
    public void onClick(View v) {

        Log.d("alertDialog","onClick.NegativeButton");

        // A result of 0 means the passwords are valid. Any other value is a string resource id,
        // which is why it can go straight into setText.
        int id=activity.validatePasswords(view);
        if (id==0) {
            errorView.setVisibility(View.GONE);
            dialog.dismiss();
            activity.mDialog=null;
            AppUtil.logDebug(StartupActivity.TAG, "set null to mDialog");
            // Saving is posted rather than run inline, so it starts only after this click handler
            // and the dismiss have returned.
            activity.mHandler.post(new SaveAndHideRunnable(this));
        }else {
            TextView t=(TextView)view.findViewById(R.id.errMessageString);
            t.setText(id);
            errorView.setVisibility(View.VISIBLE);
        }
    }
}
