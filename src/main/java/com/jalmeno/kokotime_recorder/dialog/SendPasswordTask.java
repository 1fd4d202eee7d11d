package com.jalmeno.kokotime_recorder.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.data.Organization;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.MailBuilder;
import com.jalmeno.kokotime_recorder.util.MailSender;

import java.io.File;
import java.security.SecureRandom;

class SendPasswordTask implements Runnable
{
	final View view;

	SendPasswordTask(AdminAuthDialog adminAuthDialog, View view)
	{
		this.view = view;
	}

	@Override
	public void run()
	{
		// 16桁のPINコードを生成
		long pin = (new SecureRandom().nextLong() >>> 1) % 10000000000000000L;
		if (pin == 0)
		{
			pin++;
		}

		final String pincode = String.format("%016d", pin);

		try
		{
			MailBuilder mail = new MailBuilder(MainActivity	.getInstance()
															.getResources());
			mail.setFrom("noreply@mailer.example", AppPrefs	.getInstance()
															.getStringById(R.string.app_name_for_mail));

			String sendMailAddr = Organization	.getInstance()
												.getMailSendMailAddr();
			if (sendMailAddr.length() == 0)
			{
				sendMailAddr = Organization	.getInstance()
											.getAdminMail();
			}

			mail.setRecipient(sendMailAddr, Organization.getInstance()
														.getName());
			mail.setSubject(AppPrefs.getInstance()
									.getStringById(R.string.dialog_admin_auth_password_mail_subject));
			mail.setMailText(AppPrefs	.getInstance()
										.getStringById(R.string.dialog_admin_auth_password_mail_text),
				"text/plain");

			String applicationInternalPath = Environment.getDataDirectory()
														.getPath() + "/data/"
					+ MainActivity	.getInstance()
									.getPackageName();

			// 自分自身のパスワードファイルを作成して添付
			File file = new File(applicationInternalPath + "/password.txt");
			MailBuilder.writeToFile(file, Organization	.getInstance()
														.getAdminPass());
			mail.attachFile(file, "password.zip", pincode, true);

			(new MailSender(mail)).sendMail(MainActivity.getInstance().getResources(),
				7, new PasswordMailCallback(this, pincode, file));
			AppUtil.logDebug("Auth", "Send Password pin generated");
		}
		catch (Exception e)
		{
			AppUtil.logException(e);
			String message = AppPrefs	.getInstance()
										.getStringById(R.string.dialog_admin_auth_send_password_failed);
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
			view.setVisibility(View.GONE);
		}
	}
}
