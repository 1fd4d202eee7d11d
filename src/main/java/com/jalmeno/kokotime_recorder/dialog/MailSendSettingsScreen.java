/*
 * Shows the mail send settings panel inside the main activity and fills its address field,
 * data-type, daily, weekly, biweekly, monthly and lock controls from the shared Organization
 * settings, keeping a preview text beside each schedule group in step with its selection. The
 * settings hold plain indices, and the static id and text arrays are parallel tables from those
 * indices to radio buttons and strings, while the ToIndex methods map checked ids back. Submit
 * validates the address, writes every selection back, saves and closes through cancelModal2. The
 * test button sends a test mail through MailSender on the background executor. The resources and
 * settings fields are filled by show and then read by the listeners and MailSender.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalmeno.kokotime_recorder.KokotimeRecorderApplication;
import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.data.Organization;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.DialogHelper;
import com.jalmeno.kokotime_recorder.util.MailBuilder;

import java.util.Locale;

/**
 * メール送信設定画面
 */
public class MailSendSettingsScreen implements Dialog2 {

	public static final String TAG = PunchLogView.class.getSimpleName();
	
	/**
	 * Both stay null until show runs, and the listeners, weeklyText calls and MailSender all read
	 * them afterwards.
	 */
	Resources resources = null;
	Organization settings = null;
	
	/** 
	 * View の IDとindexの変換を行う
	 */
	private static final int[] dataTypeIds = new int[] {
		R.id.dataTypeCsv,
		R.id.dataTypeExcel,
	};
	/**
	 * Only the CSV button gives 0; any other id, including -1 when nothing is checked, gives 1,
	 * matching the order of dataTypeIds.
	 */
	private static int dataTypeToIndex(int viewId) {
		return viewId == R.id.dataTypeCsv ? 0 : 1;
	}
	/**
	 * Indexed by the stored daily value: 0 checks Yes and 1 checks No, and dailyTextIds uses the
	 * same order for the preview text.
	 */
	private static final int[] dailyIds = new int[] {
		R.id.radiobuttonYes,
		R.id.radiobuttonNo,
	};
	private static final int[] dailyTextIds = new int[] {
		R.string.mail_send_message_daily_true,
		R.string.mail_send_message_daily_none,
	};
	/**
	 * Yes gives 0 and every other id gives 1.
	 */
	private static int yesNoToIndex(int id) {
		return (id == R.id.radiobuttonYes) ? 0 : 1;
	}
	/**
	 * Eight entries, Sunday at 0 through Saturday at 6 and the weekly-none button at 7; the stored
	 * weekly value indexes this array and all three weekday text arrays alike.
	 */
	private static final int[] weekdayIds = new int[] {
		R.id.radiobuttonSun,
		R.id.radiobuttonMon,
		R.id.radiobuttonTue,
		R.id.radiobuttonWed,
		R.id.radiobuttonThu,
		R.id.radiobuttonFri,
		R.id.radiobuttonSat,
		R.id.radiobuttonWeelyNone
	};
	/**
	 * Unmatched ids, including radiobuttonWeelyNone and no selection, fall through to 7, the none
	 * entry; for example Wed gives 3.
	 */
	private static int weekdayToIndex(int id) {
		switch (id) {
		case R.id.radiobuttonSun  : return 0;
		case R.id.radiobuttonMon  : return 1;
		case R.id.radiobuttonTue  : return 2;
		case R.id.radiobuttonWed  : return 3;
		case R.id.radiobuttonThu  : return 4;
		case R.id.radiobuttonFri  : return 5;
		case R.id.radiobuttonSat  : return 6;
		}
		return 7;
	}
	/**
	 * Indexed by the stored biweekly value, 0 weekly, 1 even, 2 odd; a value outside 0 to 2 throws
	 * when show checks the button.
	 */
	private static final int[] cycleIds = new int[] {
		R.id.radiobuttonWeekly,
		R.id.radiobuttonEvenBiweekly,
		R.id.radiobuttonOddBiweekly,
	};
	/**
	 * Weekly, the weekly-none button and no selection give 0, even gives 1 and odd gives 2.
	 */
	private static int cycleToIndex(int id) {
		switch (id) {
		case R.id.radiobuttonWeekly  : return 0;
		case R.id.radiobuttonWeelyNone  : return 0;
		case R.id.radiobuttonEvenBiweekly : return 1;
		case R.id.radiobuttonOddBiweekly  : return 2;
		}
		return 0;
	}
	
	private static final int[] weekdayTexts = new int[] {
		R.string.mail_send_message_sun,
		R.string.mail_send_message_mon,
		R.string.mail_send_message_tue,
		R.string.mail_send_message_wed,
		R.string.mail_send_message_thu,
		R.string.mail_send_message_fri,
		R.string.mail_send_message_sat,
		R.string.mail_send_message_weekly_none,
	};

	private static final int[] evenWeekdayTexts = new int[] {
		R.string.mail_send_message_even_sun,
		R.string.mail_send_message_even_mon,
		R.string.mail_send_message_even_tue,
		R.string.mail_send_message_even_wed,
		R.string.mail_send_message_even_thu,
		R.string.mail_send_message_even_fri,
		R.string.mail_send_message_even_sat,
		R.string.mail_send_message_weekly_none,
	};

	private static final int[] oddWeekdayTexts = new int[] {
		R.string.mail_send_message_odd_sun,
		R.string.mail_send_message_odd_mon,
		R.string.mail_send_message_odd_tue,
		R.string.mail_send_message_odd_wed,
		R.string.mail_send_message_odd_thu,
		R.string.mail_send_message_odd_fri,
		R.string.mail_send_message_odd_sat,
		R.string.mail_send_message_weekly_none,
	};

	/**
	 * Picks the table by cycle, then the row by weekday: weeklyIndex 3 with biweekly 1 reads
	 * evenWeekdayTexts[3], the even Wednesday string, and any cycle other than 0 or 1 reads the
	 * odd table. Index 7 gives the same weekly-none string in every table.
	 */
	private static String weeklyText(Resources resources, int weeklyIndex, int biweekly) {
		int id;
		if  (0 == biweekly) {
			id = weekdayTexts[weeklyIndex];
		} else if ( 1 == biweekly) {
			id = evenWeekdayTexts[weeklyIndex];
		} else {
			id = oddWeekdayTexts[weeklyIndex];
		}
		return resources.getString(id);
	}
	/**
	 * Seven entries for days 1, 6, 11, 16, 21, 26 and none, in the same order as monthlyTexts.
	 */
	private static final int[] monthlyIds = new int[] {
		R.id.radiobuttonDay01,
		R.id.radiobuttonDay06,
		R.id.radiobuttonDay11,
		R.id.radiobuttonDay16,
		R.id.radiobuttonDay21,
		R.id.radiobuttonDay26,
		R.id.radiobuttonDayNone
	};
	/**
	 * Unmatched ids give 6, the none entry; for example Day16 gives 3.
	 */
	private static int monthlyToIndex(int id) {
		switch (id) {
		case R.id.radiobuttonDay01  : return 0;
		case R.id.radiobuttonDay06  : return 1;
		case R.id.radiobuttonDay11  : return 2;
		case R.id.radiobuttonDay16  : return 3;
		case R.id.radiobuttonDay21  : return 4;
		case R.id.radiobuttonDay26  : return 5;
		}
		return 6;
	}
	
	private static final int[] monthlyTexts = new int[] {
		R.string.mail_send_message_01,
		R.string.mail_send_message_06,
		R.string.mail_send_message_11,
		R.string.mail_send_message_16,
		R.string.mail_send_message_21,
		R.string.mail_send_message_26,
		R.string.mail_send_message_monthly_none,
	};
	
	@Override
	public void show() {
		AppUtil.logDebug(TAG, "MailSendSetting onShow");
		// Read on each call, and every control below is reset from them, so an earlier unsaved
		// selection doesn't carry over.
		resources = AppPrefs.getInstance().getResources();
		settings = Organization.getInstance();
		final View screen = MainActivity.getInstance().findViewById(R.id.MailSendSettings);
		
		screen.setVisibility(View.VISIBLE);
		
		final TextView mailAddrView = (TextView)screen.findViewById(R.id.mailsend_mailaddr);
		mailAddrView.setText(settings.getMailSendMailAddr());
		
		// データ種別
		final RadioGroup dataTypeGroup = (RadioGroup)screen.findViewById(R.id.radioDataTypeSelect);
		// Stored values index the id arrays directly, so each must lie within its array's range or
		// the lookup throws ArrayIndexOutOfBoundsException.
		dataTypeGroup.check(dataTypeIds[settings.getMailSendFormat()]);
		
		// 毎日
		TextView dailyText = (TextView)screen.findViewById(R.id.mail_send_message_daily);
		dailyText.setText(resources.getString(dailyTextIds[settings.getMailSendDaily()]));
		
		final RadioGroup dailyGroup = (RadioGroup)screen.findViewById(R.id.radioSeletDaily);
		dailyGroup.check(dailyIds[settings.getMailSendDaily()]);
		
		// Only the preview text changes while the user picks; nothing reaches settings until
		// Submit.
		dailyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int index = yesNoToIndex(checkedId);
				((TextView)screen.findViewById(R.id.mail_send_message_daily)).setText(resources.getString(dailyTextIds[index]));
			}
		});
		
		int weeklyValue = settings.getMailSendWeekly();
		int biweeklyValue = settings.getMailSendBiweekly();
		
		((TextView)screen.findViewById(R.id.mail_send_message_weekly)).setText(weeklyText(resources, weeklyValue, biweeklyValue));
		
		final RadioGroup weeklyGroup = (RadioGroup)screen.findViewById(R.id.radioSeletWeekly);
		final RadioGroup biWeeklyGroup = (RadioGroup)screen.findViewById(R.id.radioSeletBiweekly);
		
		weeklyGroup.check(weekdayIds[weeklyValue]);
		weeklyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int weeklyIndex = weekdayToIndex(checkedId);
				// The preview needs both groups, so each listener reads the other group's current
				// selection: picking Fri with Odd checked gives weeklyText(resources, 5, 2).
				int biweeklyIndex = cycleToIndex(biWeeklyGroup.getCheckedRadioButtonId());
				
				((TextView)screen.findViewById(R.id.mail_send_message_weekly)).setText(weeklyText(resources, weeklyIndex, biweeklyIndex));
			}
		});
		
		biWeeklyGroup.check(cycleIds[biweeklyValue]);
		biWeeklyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int weeklyIndex = weekdayToIndex(weeklyGroup.getCheckedRadioButtonId());
				int biweeklyIndex = cycleToIndex(checkedId);
				
				((TextView)screen.findViewById(R.id.mail_send_message_weekly)).setText(weeklyText(resources, weeklyIndex, biweeklyIndex));
			}
		});
		
		// Hidden only, not cleared: the group keeps the stored cycle checked, and Submit still
		// saves whatever it holds.
		if (AppPrefs.getInstance().isLocale(Locale.JAPAN)) {
			biWeeklyGroup.setVisibility(View.GONE);
		}

		((TextView)screen.findViewById(R.id.mail_send_message_monthly)).setText(resources.getString(monthlyTexts[settings.getMailSendMonthly()]));
		
		final RadioGroup monthlyGroup = (RadioGroup)screen.findViewById(R.id.radioSeletMonthly);
		monthlyGroup.check(monthlyIds[settings.getMailSendMonthly()]);
		monthlyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int index = monthlyToIndex(checkedId);
				((TextView)screen.findViewById(R.id.mail_send_message_monthly)).setText(resources.getString(monthlyTexts[index]));
			}
		});
		
		final CheckBox lockBox = (CheckBox)screen.findViewById(R.id.dataLock);
		lockBox.setChecked(settings.isLockPassword());
		
		((Button)screen.findViewById(R.id.SubmitButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed first, so an address of only spaces counts as empty.
				String addr = mailAddrView.getText().toString().trim();
				
				// An empty address is accepted and stored as empty. A non-empty one that
				// EmailValidator rejects shows the message and saves nothing.
				if (addr.length() > 0 && ! org.apache.commons.validator.routines.EmailValidator.getInstance().isValid(addr)) {
					DialogHelper.getInstance().showMessage(R.string.mail_send_config_invalid_mailaddr);
					return;
				}
				
				settings.setMailSendMailAddr(mailAddrView.getText().toString().trim());
				// Each checked id goes back through its ToIndex method, so the stored indices line
				// up with the arrays show uses next time.
				settings.setMailSendFormat(dataTypeToIndex(dataTypeGroup.getCheckedRadioButtonId()));
				settings.setMailSendDaily(yesNoToIndex(dailyGroup.getCheckedRadioButtonId()));
				settings.setMailSendWeekly(weekdayToIndex(weeklyGroup.getCheckedRadioButtonId()));
				settings.setMailSendBiweekly(cycleToIndex(biWeeklyGroup.getCheckedRadioButtonId()));
				settings.setMailSendMonthly(monthlyToIndex(monthlyGroup.getCheckedRadioButtonId()));
				settings.setLockPassword(lockBox.isChecked());
				// If save throws, the refresh and the scheduling are skipped and the screen stays
				// open.
				try {
					// The setters above have already changed the shared Organization object even
					// when this save throws, and close is reached only if refreshFromRemote and
					// scheduleRegisterCheck also return normally.
					settings.save();
					settings.refreshFromRemote();
					MainActivity.scheduleRegisterCheck();
				} catch (Exception e) {
					AppUtil.logException(e);
					return;
				}
				
				close();
			}
		});
		
		screen.findViewById(R.id.mailsend_mailsendtest).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String addr = mailAddrView.getText().toString().trim();
				// The organization name becomes the mail body, and the address is whatever the
				// field holds now, saved or not.
				final String body = Organization.getInstance().getName();
				
				// An empty field does nothing and shows no message.
				if (addr.length() > 0) {
					if (! org.apache.commons.validator.routines.EmailValidator.getInstance().isValid(addr)) {
						DialogHelper.getInstance().showMessage(R.string.mail_send_config_invalid_mailaddr);
					} else {
						final View processingView = MainActivity.getInstance().findViewById(R.id.ProcessingDialog);
						processingView.setVisibility(View.VISIBLE);
						// The send starts from a posted Runnable, after this click handler
						// returns, with the processing view already set visible.
						processingView.post(new Runnable() {
							@Override
							public void run() {
								final MailSender sender = new MailSender(addr, body);
								sender.send(new Runnable() {
									@Override
									public void run() {
										processingView.setVisibility(View.GONE);
										DialogHelper.getInstance().showMessage(sender.sent ? R.string.test_mail_send_completed : R.string.employee_mail_config_mail_send_error);
									}
								});
							}
						});
					}
				}
			}
		});
		
		// Cancel and the back image share one listener, and both close without saving.
		View.OnClickListener cancel = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		};
		screen.findViewById(R.id.CancelButton).setOnClickListener(cancel);
		screen.findViewById(R.id.imgBtnBack).setOnClickListener(cancel);
	}
	
	public void close() {
		MainActivity.getInstance().cancelModal2();
	}
	
	@Override
	public boolean onBackPressed(){
		//戻るボタン処理
		return false;
	}

	@Override 
	public void onCancel() {
		// Hides the panel and returns to the admin menu.
		MainActivity.getInstance().findViewById(R.id.MailSendSettings).setVisibility(View.GONE);
		AdminMenu.show2();
	}
	
	/**
	 * Copies address and body, then runs sendTestMail on the background executor. The callback is
	 * posted through DialogHelper once the send returns, with sent telling the outcome.
	 */
	private class MailSender {
		String address;
		String body;
		/**
		 * Stays false unless the send result matches; the callback reads it only after it has been
		 * posted.
		 */
		boolean sent = false;
		
		public MailSender(String address, String body) {
			this.address = new String(address);
			this.body = new String(body);
		}
		
		public void send(final Runnable callback) {
			Runnable run = new Runnable() {
				@Override
				public void run() {
					String result = MailBuilder.sendTestMail(resources, address, body);
					// 送信成功の場合 true
					sent = result.startsWith("{\"RESULT\":0}");
					// The callback is posted only after sent is written, so it sees the outcome.
					DialogHelper.getInstance().post(callback);
				}
			};
			KokotimeRecorderApplication.backgroundExecutor.submit(run);
		}
		
	}
}
