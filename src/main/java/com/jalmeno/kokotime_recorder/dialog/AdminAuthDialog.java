/*
 * Shows the administrator authentication panel inside the main activity's layout and decides where
 * the user goes once authenticated. show() wires the cancel, back, password and forgotten-password
 * buttons. When key mode is not the default, it also registers an NFC card listener so a
 * registered card can authenticate instead of a password. On success either path closes the panel
 * and then opens one of three things: the result listener if one was given, otherwise the target
 * screen passed to the constructor, otherwise the admin menu. The forgotten-password button asks
 * for confirmation first and then posts a SendPasswordTask that mails the stored admin password.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.data.Organization;
import com.jalmeno.kokotime_recorder.reader.CardData;
import com.jalmeno.kokotime_recorder.reader.CardListener;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.DialogHelper;
import com.jalmeno.kokotime_recorder.util.SoundThread;

public class AdminAuthDialog implements Dialog2
{
	/**
	 * Screen opened after a successful authentication when no resultListener is set; if both are
	 * null, the admin menu is opened instead.
	 */
	private Dialog2 screen = null;
	/**
	 * When set, this takes priority over both the admin menu and screen as the success
	 * destination, and it is also called with false on failures.
	 */
	private AuthResultListener resultListener = null;

	public interface AuthResultListener
	{
		void onResult(boolean bAuthed);
	}

	public AdminAuthDialog(AuthResultListener resultListener)
	{
		this.resultListener = resultListener;
	}

	public AdminAuthDialog()
	{
	}

	public AdminAuthDialog(Dialog2 targetScreen)
	{
		this.screen = targetScreen;
	}

	/**
	 * Makes the processing overlay visible and posts the mail task to that view's queue, so the
	 * task runs on the UI thread after the overlay has been made visible; the task or its mail
	 * callback hides the overlay again.
	 */
	private void showProcessingDialog()
	{
		final View ProcessingDialog = MainActivity	.getInstance()
													.findViewById(R.id.ProcessingDialog);
		ProcessingDialog.setVisibility(View.VISIBLE);
		ProcessingDialog.post(new SendPasswordTask(this, ProcessingDialog));
	}

	public void closeScreen()
	{
		MainActivity.getInstance().cancelModal2();
	}

	@Override
	public boolean onBackPressed()
	{
		return false;
	}

	@Override
	public void onCancel()
	{
		// Hides the panel and clears the typed password, so the field starts empty the next time
		// the panel is shown.
		final View thisView = MainActivity	.getInstance()
											.findViewById(R.id.AdminAuth);
		thisView.setVisibility(View.GONE);

		((EditText) thisView.findViewById(R.id.PasswordEditText)).setText("");
	}

	@Override
	public void show()
	{
		final View AdminAuth = MainActivity.getInstance()
											.findViewById(R.id.AdminAuth);
		AdminAuth.setVisibility(View.VISIBLE);

		View.OnClickListener backListener = new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				closeScreen();
			}
		};

		AdminAuth	.findViewById(R.id.CancelButton)
					.setOnClickListener(backListener);
		AdminAuth	.findViewById(R.id.imgBtnBack)
					.setOnClickListener(backListener);

		final EditText passwordEdit = (EditText) AdminAuth	.findViewById(R.id.PasswordEditText);

		final TextView DescriptionTextView = (TextView) AdminAuth	.findViewById(R.id.DescriptionTextView);

		// Key mode other than the default means a card reader is in use, so card touches are
		// accepted as well as the password.
		if (AppPrefs.getInstance()
					.isKeyModeDefault() == false)
		{
			// カード認証
			AdminAuth	.findViewById(R.id.IcCardLoading)
						.setVisibility(View.VISIBLE);

			// リーダー読み取り開始
			MainActivity.getInstance().setNfcListener(new CardListener() {
				@Override
				public void onCardTouch(CardData card)
				{
					boolean bAuthed = false;
					// A card counts only if its UID is registered with the organization. A failed
					// touch plays a different beep, shows an error and reports false to a listener
					// if there is one, while the panel stays open for another try.
					if (Organization.getInstance().hasCard(card.getUid()))
					{
						bAuthed = true;
						SoundThread.getInstance().playLowBeep();
						// The panel is closed before the menu, screen or listener is reached, so
						// whatever comes next is shown after this panel is gone.
						closeScreen();

						// auth succeeded
						if (screen == null && resultListener == null)
						{
							AdminMenu.show2();
						}
						else if (resultListener == null)
						{
							MainActivity.getInstance().showModal(screen);
						}
						else
						{
							resultListener.onResult(bAuthed);
						}
					}
					else
					{
						bAuthed = false;
						SoundThread.getInstance().playMidBeep();
						DialogHelper.getInstance()
									.showInfo(AppPrefs	.getInstance()
														.getStringById(R.string.dialog_admin_auth_error_message));
						if (resultListener != null)
						{
							resultListener.onResult(bAuthed);
						}
					}
				}

				@Override
				public void onCardUp()
				{
				}
			});

			passwordEdit.setHint(AppPrefs	.getInstance()
											.getStringById(R.string.dialog_auth_admin_auth));
			DescriptionTextView.setText(AppPrefs.getInstance()
												.getStringById(R.string.dialog_auth_admin_message1));
		}
		else
		{
			// カードリーダーがないときは、パスワード認証のみ

			AdminAuth	.findViewById(R.id.IcCardLoading)
						.setVisibility(View.GONE);

			passwordEdit.setHint(AppPrefs	.getInstance()
											.getStringById(R.string.dialog_auth_admin_auth_no_reader));
			DescriptionTextView.setText(AppPrefs.getInstance()
												.getStringById(R.string.dialog_auth_admin_message1_no_reader));
		}

		AdminAuth	.findViewById(R.id.AuthPasswordButton)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v)
						{
							String password = passwordEdit	.getText()
															.toString();
							// An empty field is handled the same way as a wrong password: an error
							// message, plus onResult(false) only when a listener was given.
							if (password.isEmpty() == false)
							{
								// Compared with String.equals against the stored admin password,
								// so the match is exact and case-sensitive.
								if (Organization.getInstance()
												.getAdminPass()
												.equals(password))
								{
									// auth succeeded
									closeScreen();
									// The listener is checked before screen here, the reverse of
									// the card path's order, but in both paths a listener wins
									// over screen.
									if (screen == null && resultListener == null)
									{
										AdminMenu.show2();
									}
									else if (resultListener != null)
									{
										resultListener.onResult(true);
									}
									else
										MainActivity.getInstance().showModal(screen);
								}
								else
								{
									DialogHelper.getInstance()
												.showInfo(AppPrefs	.getInstance()
																	.getStringById(R.string.dialog_admin_auth_password_error_message));
									if (resultListener == null)
									{
										return;
									}
									resultListener.onResult(false);
								}
							}
							else
							{
								DialogHelper.getInstance()
											.showInfo(AppPrefs	.getInstance()
																.getStringById(R.string.dialog_admin_auth_password_error_message));
								if (resultListener == null)
								{
									return;
								}
								resultListener.onResult(false);
							}
						}
					});

		AdminAuth	.findViewById(R.id.forgetPassword)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v)
						{
							AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.getInstance());

							dialog.setPositiveButton(MainActivity	.getInstance()
																	.getString(android.R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton)
									{
										// The confirmation is closed before the send starts; a
										// failure to cancel is only logged, so
										// showProcessingDialog() still runs.
										try
										{
											dialog.cancel();
										}
										catch (Throwable e)
										{
											AppUtil.logException(e);
										}
										showProcessingDialog();
									}
								});
							dialog.setNegativeButton(AppPrefs	.getInstance()
																.getStringById(R.string.dialog_button_negative),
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
							dialog.setMessage(AppPrefs	.getInstance()
														.getStringById(R.string.dialog_admin_auth_send_password_dialog));
							dialog	.create()
									.show();
						}
					});
	}
}
