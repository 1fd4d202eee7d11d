/*
 * Handles the outcome of the password mail started by SendPasswordTask: shows the result in an
 * alert, deletes the temporary password file and hides the processing overlay held by the task.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.MailSender;

import java.io.File;

class PasswordMailCallback implements MailSender.MailSendCallback
{

	final SendPasswordTask sendPasswordTask;
	final String pincode;
	final File file;

	PasswordMailCallback(SendPasswordTask sendPasswordTask, String pincode, File file)
	{

		this.sendPasswordTask = sendPasswordTask;
		this.pincode = pincode;
		this.file = file;
	}

	@Override
	public void onResult(int value)
	{
		String message = "";

		// Zero is treated as success, and the message includes the PIN that was passed along with
		// the attachment; any other value shows the failure text.
		if (value == 0)
		{
			message = String.format(AppPrefs.getInstance()
											.getStringById(R.string.dialog_admin_auth_send_password_complete),
				this.pincode);
		}
		else
		{
			message = AppPrefs	.getInstance()
								.getStringById(R.string.dialog_admin_auth_send_password_failed);
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.getInstance());

		dialog.setPositiveButton(MainActivity	.getInstance()
												.getString(android.R.string.ok),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					try
					{
						dialog.cancel();
					}
					catch (Throwable e)
					{
						AppUtil.logException(e);
					}
				}
			});
		dialog.setMessage(message);
		dialog	.create()
				.show();
		// A failed delete is swallowed, so the overlay below is still hidden.
		try
		{
			this.file.delete();
		}
		catch (Exception e)
		{
		}
		this.sendPasswordTask.view.setVisibility(View.GONE);
	}
}
