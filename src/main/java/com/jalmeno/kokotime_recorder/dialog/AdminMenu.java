/*
 * Builds the administrator menu as a list AlertDialog and opens the screen chosen from it. show2()
 * picks the visible entries from the locale, the subscription settings and whether a card reader
 * is used. It binds them through an ArrayAdapter that adds an icon to each row. A click maps to a
 * Dialog2 that MainActivity shows modally, or to a system activity for the Android settings and
 * alarm entries. The created dialog is kept in a static field so cancel3(), hide() and isShowing()
 * can act on it, and skipNextShow lets a caller suppress exactly one later call to show2().
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;

import java.util.ArrayList;
import java.util.Locale;

public class AdminMenu
{
	// ログ用のタグ
	private static final String logTag = "b";

	// 表示ダイアログ
	private static AlertDialog dialog = null;
	// 次回の表示を一度だけスキップする
	public static boolean skipNextShow = false;

	/**
	 * Parallel to iconIds: the label at each index is shown with the icon at the same index.
	 */
	private static final int[]	titleIds	= new int[] { R.string.dialog_admin_submenu_config_organization,
			R.string.dialog_admin_submenu_config_administrator, R.string.dialog_admin_submenu_config_admincard,
			R.string.dialog_admin_submenu_config_sendmail, R.string.dialog_admin_submenu_send_log,
			R.string.dialog_admin_submenu_csv_format, R.string.dialog_admin_submenu_show_log,
			R.string.dialog_admin_submenu_show_information, R.string.dialog_admin_submenu_user_add,
			R.string.dialog_admin_submenu_user_update, R.string.dialog_admin_submenu_subscription,
			R.string.dialog_admin_submenu_config_twitter, R.string.dialog_admin_submenu_config_alarm,
			R.string.dialog_admin_submenu_config_app, R.string.dialog_admin_submenu_config_android };

	private static final int[]	iconIds		= new int[] { R.drawable.ic_menu_allfriends, R.drawable.ic_menu_login,
			R.drawable.ic_media_route_off_holo_light, R.drawable.ic_menu_compose, R.drawable.ic_menu_send,
			R.drawable.ic_menu_csv, R.drawable.ic_menu_archive, R.drawable.ic_menu_info_details, R.drawable.ic_menu_invite,
			R.drawable.ic_menu_friendslist, R.drawable.ic_menu_subscription, R.drawable.ic_menu_twitter,
			R.drawable.ic_menu_recent_history, R.drawable.ic_menu_moreoverflow, R.drawable.ic_menu_manage };

	/**
	 * Default entry list used outside the Japanese subscription layout; because each MenuItem
	 * resolves its label text when constructed, these labels are fixed once, when AdminMenu is
	 * first initialized.
	 */
	private static final MenuItem[] menuItems = new MenuItem[] { //
			new MenuItem(titleIds[0], iconIds[0]), // R.string.dialog_admin_submenu_config_organization, R.drawable.ic_menu_allfriends
			new MenuItem(titleIds[1], iconIds[1]), // R.string.dialog_admin_submenu_config_administrator, R.drawable.ic_menu_login
			new MenuItem(titleIds[2], iconIds[2]), // R.string.dialog_admin_submenu_config_admincard, R.drawable.ic_media_route_off_holo_light
			new MenuItem(titleIds[3], iconIds[3]), // R.string.dialog_admin_submenu_config_sendmail, R.drawable.ic_menu_compose
			new MenuItem(titleIds[4], iconIds[4]), // R.string.dialog_admin_submenu_send_log, R.drawable.ic_menu_send
			new MenuItem(titleIds[5], iconIds[5]), // R.string.dialog_admin_submenu_csv_format, R.drawable.ic_menu_csv
			new MenuItem(titleIds[6], iconIds[6]), // R.string.dialog_admin_submenu_show_log, R.drawable.ic_menu_archive
			new MenuItem(titleIds[7], iconIds[7]), // R.string.dialog_admin_submenu_show_information, R.drawable.ic_menu_info_details
			new MenuItem(titleIds[8], iconIds[8]), // R.string.dialog_admin_submenu_user_add, R.drawable.ic_menu_invite
			new MenuItem(titleIds[9], iconIds[9]), // R.string.dialog_admin_submenu_user_update, R.drawable.ic_menu_friendslist
			new MenuItem(titleIds[10], iconIds[10]), // R.string.dialog_admin_submenu_subscription, R.drawable.ic_menu_subscription
			new MenuItem(titleIds[11], iconIds[11]), // R.string.dialog_admin_submenu_config_twitter, R.drawable.ic_menu_twitter
			new MenuItem(titleIds[12], iconIds[12]), // R.string.dialog_admin_submenu_config_alarm, R.drawable.ic_menu_recent_history
			new MenuItem(titleIds[13], iconIds[13]) // R.string.dialog_admin_submenu_config_app, R.drawable.ic_menu_moreoverflow
	};

	/**
	 * One menu row: labelResId drives the filtering and the click switch in show2(), while the
	 * resolved label is what the adapter displays through toString().
	 */
	public static class MenuItem
	{
		public final int	labelResId;
		public final String	label;
		public final int	iconResId;

		public MenuItem(int labelResId, int iconResId)
		{
			this.labelResId = labelResId;
			this.label = AppPrefs	.getInstance()
									.getStringById(labelResId);
			this.iconResId = iconResId;
		}

		@Override
		public String toString()
		{
			return this.label;
		}
	}

	/**
	 * Tries the desk clock's alarm activity under one package name and, if starting it throws,
	 * retries with the other package on the same Intent; if both attempts throw, only a toast is
	 * shown.
	 */
	public static void openAlarmClock()
	{
		Intent intent = new Intent();
		try
		{
			intent.setClassName("com.android.deskclock", "com.android.deskclock.AlarmClock");
			MainActivity.getInstance().startActivityForResult(intent, 10001);
		}
		catch(Exception e)
		{
			try
			{
				intent.setClassName("com.google.android.deskclock", "com.android.deskclock.AlarmClock");
				MainActivity.getInstance().startActivityForResult(intent, 10001);
			}
			catch(Exception e2)
			{
				AppPrefs.getInstance().showToast(R.string.view_alarm_no_use,Toast.LENGTH_SHORT);
			}
		}
	}
	/**
	 * ダイアログ破棄
	 */
	public static void cancel3()
	{
		AppUtil.logDebug(AdminMenu.logTag, "cancel()");
		// Dismiss errors are only logged and the field is cleared either way, so isShowing()
		// returns false afterwards.
		if (AdminMenu.dialog != null)
		{
			try
			{
				AdminMenu.dialog.dismiss();
			}
			catch (Throwable e)
			{
				AppUtil.logException(e);
			}
			AdminMenu.dialog = null;
		}
	}

	/**
	 * ダイアログ非表示
	 */
	public static void hide()
	{
		cancel3();
	}

	/**
	 * ダイアログ表示状態判定
	 */
	public static boolean isShowing()
	{
		// Null after cancel3() or before the first show2(); otherwise the dialog's own state
		// decides, which also covers a dialog closed by its buttons while the field still holds
		// it.
		if (AdminMenu.dialog == null)
		{
			return false;
		}
		return AdminMenu.dialog.isShowing();
	}

	/**
	 * ダイアログ表示
	 */
	public static void show2()
	{
		AppUtil.logDebug(AdminMenu.logTag, "show() skip:" + skipNextShow);

		// One-shot flag: the skipped call resets it, so only the next call is suppressed.
		if (skipNextShow == true)
		{
			skipNextShow = false;
			return;
		}

		AppUtil.logDebug(AdminMenu.logTag, "show");
		AdminMenu.dialog = null;
		final ArrayList<MenuItem> items = new ArrayList<MenuItem>();
		final Locale locale = AppPrefs	.getInstance()
										.getResources()
										.getConfiguration().locale;

		// Japanese locale with subscription enabled gets a fixed, shorter menu, where the admin
		// card entry appears only when a card reader is in use.
		if (locale.equals(Locale.JAPAN) && AppPrefs	.getInstance()
													.isSubscriptionEnabled() == true)
		{
			items.add(new MenuItem(R.string.dialog_admin_submenu_load_server_config, R.drawable.ic_menu_invite));
			items.add(new MenuItem(R.string.dialog_admin_submenu_name_and_pass, R.drawable.ic_menu_login));
			if (AppPrefs.getInstance()
						.isKeyModeDefault() == false)
			{
				// カードリーダーあり
				items.add(new MenuItem(R.string.dialog_admin_submenu_config_admincard,
					R.drawable.ic_media_route_off_holo_light));
			}
			items.add(new MenuItem(R.string.dialog_admin_submenu_reg_employee_card, R.drawable.ic_menu_friendslist));
			items.add(new MenuItem(R.string.dialog_admin_submenu_subscription, R.drawable.ic_menu_subscription));
			items.add(new MenuItem(R.string.dialog_admin_submenu_show_information, R.drawable.ic_menu_info_details));
			items.add(new MenuItem(R.string.dialog_admin_submenu_config_app, R.drawable.ic_menu_moreoverflow));
		}
		else
		{
			// The default list is filtered: Twitter only for a Japanese locale, subscription only
			// for a Japanese locale with the subscription menu enabled, and the admin card entry
			// dropped in default key mode. For example, a non-Japanese locale in default key mode
			// keeps 11 of the 14 entries, losing Twitter, subscription and admin card.
			for (MenuItem item : menuItems)
			{
				if (item.labelResId == R.string.dialog_admin_submenu_config_twitter)
				{
					if (locale.equals(Locale.JAPAN))
					{
						// twitter アプリは、日本のみ
						items.add(item);
					}
				}
				else if (item.labelResId == R.string.dialog_admin_submenu_subscription)
				{
					if (locale.equals(Locale.JAPAN))
					{
						// 日本のみ
						if (AppPrefs.getInstance()
									.isSubscriptionMenuEnabled() == true)
						{
							items.add(item);
						}
					}
				}
				else
				{
					if (AppPrefs.getInstance()
								.isKeyModeDefault() == false)
					{
						// カードリーダーあり
						items.add(item);
					}
					else if (item.labelResId == R.string.dialog_admin_submenu_config_admincard)
					{
						// はずす
					}
					else
					{
						items.add(item);
					}
				}
			}
		}

		final ArrayAdapter<MenuItem> adapter = new ArrayAdapter<MenuItem>(MainActivity	.getInstance(),
			android.R.layout.select_dialog_item, android.R.id.text1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				final View view = super.getView(position, convertView, parent);
				final TextView labelView = (TextView) view.findViewById(android.R.id.text1);
				// items is the same list the adapter was built from, so position indexes it
				// directly to find this row's icon.
				final int icon = items	.get(position)
										.iconResId;
				labelView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
				// Converts 5 dp to pixels, rounded to nearest: density 2.0 gives 5*2+0.5 = 10.5,
				// cast to 10; density 1.5 gives 7.5+0.5 = 8.
				labelView.setCompoundDrawablePadding((int) (5 * MainActivity	.getInstance()
																				.getResources()
																				.getDisplayMetrics().density + 0.5f));
				return view;
			}
		};

		final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
		builder.setTitle(AppPrefs	.getInstance()
									.getStringById(R.string.dialog_admin_titile));
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which)
			{
				Dialog2 screen = null;
				final AlertDialog alert = (AlertDialog) di;
				// Clearing the cancel listener means the di.cancel() below triggers no cancel
				// callback for a normal selection.
				alert.setOnCancelListener(null);

				// Dispatch is by label resource id rather than position, because the list contents
				// vary with locale and settings; ids sharing a case open the same screen.
				switch (items.get(which).labelResId)
				{
				case R.string.dialog_admin_submenu_load_server_config:
					// サーバーから最新の設定を読み込む
					screen = new SubscriptionSyncDialog();
					break;
				case R.string.dialog_admin_submenu_name_and_pass:
				case R.string.dialog_admin_submenu_config_administrator:
					// アカウント設定
					screen = new AdministratorDialog();
					break;
				case R.string.dialog_admin_submenu_config_sendmail:
					// メール送信設定
					screen = new MailSendSettingsScreen();
					break;
				case R.string.dialog_admin_submenu_config_organization:
					// 組織詳細
					screen = new OrganizationEditor();
					break;
				case R.string.dialog_admin_submenu_config_admincard:
					// カード設定
					screen = new MasterCardUpdatePanel();
					break;
				case R.string.dialog_admin_submenu_config_twitter:
					// ツイッター設定
					screen = new TwitterSettingsPanel();
					break;
				case R.string.dialog_admin_submenu_reg_employee_card:
				case R.string.dialog_admin_submenu_user_update:
					// ユーザカード更新
					screen = new EmployeeSelectDialog();
					break;
				case R.string.dialog_admin_submenu_user_add:
					// ユーザ追加
					screen = new UserAddDialog();
					break;
				case R.string.dialog_admin_submenu_show_log:
					// 打刻ログ表示
					screen = new PunchLogView();
					break;
				case R.string.dialog_admin_submenu_send_log:
					// ログ送信
					screen = new SendLogDialog();
					break;
				case R.string.dialog_admin_submenu_csv_format:
					// CSVフォーマット編集
					screen = new CsvColumnSettingsView();
					break;
				case R.string.dialog_admin_submenu_config_app:
					// アプリ設定
					screen = new TabletConfigDialog();
					break;
				// This entry and the alarm entry launch activities directly and leave screen null,
				// so no modal follows.
				case R.string.dialog_admin_submenu_config_android:
					// アンドロイド設定
					final Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
					MainActivity.getInstance().startActivity(intent);
					break;
				case R.string.dialog_admin_submenu_config_alarm:
					openAlarmClock();
					break;
				case R.string.dialog_admin_submenu_show_information:
					// 店情報
					screen = new InformationDialog();
					break;
				case R.string.dialog_admin_submenu_subscription:
					// サブスクリプション
					screen = new SubscriptionDialog();
					break;
				default:
					break;
				}
				// The menu is closed before the chosen screen is shown modally; a failed cancel is
				// logged and the screen is still shown.
				try
				{
					di.cancel();
				}
				catch (Throwable e)
				{
					AppUtil.logException(e);
				}
				if (screen != null)
				{
					MainActivity.getInstance().showModal(screen);
				}
			}
		});

		// The empty listener still adds the button; AlertDialog dismisses itself when the button
		// is pressed.
		builder.setNegativeButton(AppPrefs	.getInstance()
											.getStringById(R.string.dialog_button_negative),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1)
				{
				}
			});

		// Stored so that cancel3() and isShowing() can reach it later.
		AdminMenu.dialog = builder.create();
		AdminMenu.dialog.show();
	}
}
