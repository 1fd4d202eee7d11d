/*
 * Shows the administrator settings panel inside the main activity's layout, fills it from the
 * stored preferences and the organization record, and validates and saves the entries on submit.
 * show() makes the panel visible, chooses which rows appear from the subscription flags, and
 * attaches the click handlers. Submit either shows one alert listing every failed rule, or writes
 * the password, terminal name and pin, saves the organization, queues a sync request and closes
 * through returnToMain. Cancel and the back image button both call returnToMain. onCancel hides
 * the panel and calls AdminMenu.show2.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.data.AsyncDatabase;
import com.jalmeno.kokotime_recorder.data.DataItem;
import com.jalmeno.kokotime_recorder.data.Organization;
import com.jalmeno.kokotime_recorder.data.SyncRequestBuilder;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;

public class AdministratorDialog implements Dialog2 {
	//region Methods
	public void returnToMain() {
		// Closing is left to the main activity's cancelModal2; this method hides no views itself.
		MainActivity.getInstance().cancelModal2();
	}
	//endregion

	//region Override Methods: Dialog2
	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onCancel() {
		MainActivity.getInstance().findViewById(R.id.AdministratorUpdate).setVisibility(View.GONE);
		AdminMenu.show2();
	}

	@Override
	public void show() {
		final View view = MainActivity.getInstance().findViewById(R.id.AdministratorUpdate);
		view.setVisibility(View.VISIBLE);

		final EditText terminalNameEditText = (EditText) view.findViewById(R.id.terminal_name_text);
		final EditText passwordEditText = (EditText) view.findViewById(R.id.PasswordEditText);
		final EditText rePasswordEditText = (EditText) view.findViewById(R.id.RePasswordEditText);
		final EditText pincode1EditText = (EditText) view.findViewById(R.id.pincode_1);
		final EditText pincode2EditText = (EditText) view.findViewById(R.id.pincode_2);

		// With subscription enabled, both password fields are prefilled with the current admin
		// password, so an unchanged submit passes the match and length checks. Otherwise both
		// fields are cleared and the password must be typed again before submit can succeed.
		if (AppPrefs.getInstance().isSubscriptionEnabled()) {
			((TextView) view.findViewById(R.id.title_password_settings)).setText(R.string.dialog_admin_submenu_name_and_pass);
			view.findViewById(R.id.rowTerminalName).setVisibility(View.VISIBLE);
			terminalNameEditText.setText(AppPrefs.getInstance().getSubscriptionTerminalName());
			terminalNameEditText.setNextFocusDownId(R.id.PasswordEditText);
			passwordEditText.setText(Organization.getInstance().getAdminPass());
			rePasswordEditText.setText(Organization.getInstance().getAdminPass());
			terminalNameEditText.requestFocus();
		} else {
			view.findViewById(R.id.rowTerminalName).setVisibility(View.GONE);
			passwordEditText.setText("");
			rePasswordEditText.setText("");
			passwordEditText.requestFocus();
		}
		// The pin rows appear only when subscription and app mode are both on. The same condition
		// gates the pin checks and the pin save on submit, so the hidden pin fields are otherwise
		// ignored.
		if (AppPrefs.getInstance().isSubscriptionEnabled() && AppPrefs.getInstance().isSubscriptionAppMode()) {
			view.findViewById(R.id.row_pincode_1).setVisibility(View.VISIBLE);
			view.findViewById(R.id.row_pincode_2).setVisibility(View.VISIBLE);
			pincode1EditText.setText(AppPrefs.getInstance().getSubscriptionPinCode());
			pincode2EditText.setText(AppPrefs.getInstance().getSubscriptionPinCode());
		} else {
			view.findViewById(R.id.row_pincode_1).setVisibility(View.GONE);
			view.findViewById(R.id.row_pincode_2).setVisibility(View.GONE);
		}
		passwordEditText.setNextFocusDownId(R.id.RePasswordEditText);


		final Button submitButton = (Button) view.findViewById(R.id.SubmitButton);
		final Button cancelButton = (Button) view.findViewById(R.id.CancelButton);
		final ImageButton imgBtnBack = (ImageButton) view.findViewById(R.id.imgBtnBack);
		TextView mailAddress = (TextView) view.findViewById(R.id.MailAddressText);
		mailAddress.setText(Organization.getInstance().getAdminMail());
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtil.logDebug("OrganizationUpdate", "submitButton.onClick");
				// Every failed rule appends its own newline-terminated message, so the user sees
				// all errors at once; an empty buffer is the only signal that input is valid.
				StringBuffer stringBuffer = new StringBuffer();
				if (!passwordEditText.getText().toString()
						.equals(rePasswordEditText.getText().toString())) {
					stringBuffer.append(AppPrefs.getInstance().getStringById(R.string.password_differ_error) + "\n");
				}

				// Allowed length is 4 to 32 characters inclusive: "abc" (3) fails, "abcd" (4)
				// passes, and an empty field also fails.
				if (passwordEditText.getText().length() < 4
						|| passwordEditText.getText().length() > 32) {
					stringBuffer.append(AppPrefs.getInstance().getStringById(R.string.password_length_error) + "\n");
				}
				if (AppPrefs.getInstance().isSubscriptionEnabled() && AppPrefs.getInstance().isSubscriptionAppMode()) {
					if (!pincode1EditText.getText().toString().equals(pincode2EditText.getText().toString())) {
						stringBuffer.append(AppPrefs.getInstance().getStringById(R.string.pin_differ_error) + "\n");
					}
					// The pin may be empty or exactly 4 characters: "123" fails, "" passes, so a
					// pin can be cleared.
					if (pincode1EditText.getText().length() != 0 && pincode1EditText.getText().length() != 4) {
						stringBuffer.append(AppPrefs.getInstance().getStringById(R.string.pin_length_error) + "\n");
					}
				}
				AppUtil.logDebug("OrganizationUpdate", "stringBuffer.length:" + stringBuffer.length());
				if (stringBuffer.length() != 0) {
					// The alert's OK button only cancels the alert, so the panel stays open with
					// the entries still there for correction.
					final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
					builder.setPositiveButton(MainActivity.getInstance()
							.getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int which) {
									try {
										dialog.cancel();
									} catch (Throwable e) {
										AppUtil.logException(e);
									}
								}
							});
					builder.setMessage(stringBuffer.toString());
					final AlertDialog dialog = builder.create();
					dialog.show();
				} else {
					String newPassword = passwordEditText.getText().toString();
					// The password is written to the organization only when it differs from the
					// stored one.
					if (!newPassword.equals(Organization.getInstance().getAdminPass())) {
						Organization.getInstance().setAdminPass(newPassword);
					}
					// The terminal name is stored whenever subscription is enabled; the pin is
					// stored only when app mode is also on, matching the visible rows.
					if (AppPrefs.getInstance().isSubscriptionEnabled()) {
						AppPrefs.getInstance().setSubscriptionTerminalName(terminalNameEditText.getText().toString());
						if (AppPrefs.getInstance().isSubscriptionAppMode()) {
							AppPrefs.getInstance().setSubscriptionPinCode(pincode1EditText.getText().toString());
						}
					}
					// If save throws, the refresh, sync request and register check are skipped and
					// the screen stays open.
					try {
						Organization.getInstance().save();
						Organization.getInstance().refreshFromRemote();
						final DataItem dataItem = (new SyncRequestBuilder()).buildRequest();
						AsyncDatabase.getInstance().saveDataItem(dataItem, null);
						MainActivity.scheduleRegisterCheck();
					} catch (Exception e) {
						AppUtil.logException(e);
						return;
					}
					// Reached only when every call in the try block returned without throwing.
					returnToMain();
				}
			}
		});

		final View.OnClickListener exitClickListener = new View.OnClickListener() {
			public void onClick(final View view) {
				returnToMain();
			}
		};
		cancelButton.setOnClickListener(exitClickListener);
		imgBtnBack.setOnClickListener(exitClickListener);
	}
	//endregion
}
