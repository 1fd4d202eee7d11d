/*
 * Runs the admin panel that exports recorded logs and mails them. show restores the range and
 * file-type choices from preferences, sets up a calendar for the end date, and wires the buttons.
 * Submitting posts an ExportTask, which reads rangeMode and selectedDate from here and comes back
 * through an export callback to showSendResult. That method either reports a failed or empty
 * export, or calls sendLogMail. sendLogMail builds subject and body from the range mode and
 * rangeText and sends the file zipped, optionally password protected. Each alert shown also hides
 * the processing view handed along.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.data.Organization;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.HolidayPickerDialog;
import com.jalmeno.kokotime_recorder.util.MailBuilder;
import com.jalmeno.kokotime_recorder.util.MailSender;
import com.squareup.timessquare.CalendarPickerView;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

/**
 * ログメールダイアログを制御するクラス
 */
public class SendLogDialog implements Dialog2{
    /**
     * Set in show; its date listener keeps selectedDate in step with the picked day.
     */
    CalendarPickerView calendarView = null;
    /**
     * Range label, null until show runs; updateRangeText writes it and sendLogMail copies its text
     * into the mail body.
     */
    TextView rangeText = null;
    /**
     * 0 = day, 1 = week, 2 = month period, 3 = two weeks. ExportTask, updateRangeText and
     * sendLogMail all branch on these same values.
     */
    int rangeMode = 0;
    /**
     * End date of the export in epoch milliseconds; show resets it to the current time, and the
     * calendar listener replaces it with the picked date.
     */
    long selectedDate = 0;

    /**
     * エクスポート範囲選択時に呼び出される
     * 
     * @param id 選択された範囲ラジオボタンのID
     */
    private void setRangeMode(int id) {
        // An id matching none of these buttons leaves rangeMode at its previous value.
        if(id == R.id.rangeDay) {
            rangeMode = 0;
        }
        else if(id == R.id.rangeWeek) {
            rangeMode = 1;
        }
        else if(id == R.id.rangeMonth) {
            rangeMode = 2;
        }
        else if(id == R.id.rangeBiweek) {
            rangeMode = 3;
        }
    }

    /**
     * 送信結果を表示
     * 
     * @param mailResultCode
     *            送信時のエラーコード
     * @param attachedFile
     *            添付ファイル
     */
    final void showSendResult(final int mailResultCode, final File attachedFile , final View logMailRootVIew) {
        String msg = "";
        String title = "";

        // Negative means the export failed and zero means nothing was exported. Only a positive
        // code leaves msg empty and goes on to mailing.
        if(mailResultCode < 0) {
            // 送信失敗時
            msg = AppPrefs.getInstance().getStringById(R.string.dialog_admin_log_mail_failed);
            title = AppPrefs.getInstance().getStringById(R.string.dialog_title_warning);
        }
        else if(mailResultCode == 0) {
            msg = AppPrefs.getInstance().getStringById(R.string.dialog_admin_log_mail_none);
            title = AppPrefs.getInstance().getStringById(R.string.dialog_title_information);
        }

        // A non-empty message means no mail is sent: the alert is shown and the processing view
        // hidden.
        if(!msg.isEmpty()) {
            // 送信できない場合、終了ダイアログを開く
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
            
            // OK ボタンの追加
            builder.setPositiveButton(MainActivity.getInstance().getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // An error while closing the alert is only logged.
                                dialog.cancel();
                            }
                            catch(Throwable th) {
                                AppUtil.logException(th);
                            }
                        }
                    });

            builder.setMessage(msg);
            builder.setTitle(title);

            // ダイアログを出す
            AlertDialog inDialog = builder.create();
            inDialog.show();

            // プログレスを消す
            logMailRootVIew.setVisibility(View.GONE);

        }
        else {
            // 取りあえずエラーがなければ次のやつを送ろう
            sendLogMail(attachedFile, new MailSender.MailSendCallback() {
                @Override
                public void onResult(int result) {
                    String msg = "";
                    String title = "";

                    // Only a mail result of exactly 0 counts as success; any other value,
                    // including -1 from sendLogMail's exception path, shows the failure message.
                    if(result == 0) {
                        msg =
                                AppPrefs.getInstance().getStringById(
                                        R.string.dialog_admin_log_mail_complete);
                        title = AppPrefs.getInstance().getStringById(R.string.dialog_title_information);

                    }
                    else {
                        // 送信失敗時
                        msg =
                                AppPrefs.getInstance().getStringById(
                                        R.string.dialog_admin_log_mail_failed);
                        title = AppPrefs.getInstance().getStringById(R.string.dialog_title_warning);
                    }
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(MainActivity.getInstance());

                    // OK ボタンの追加
                    builder.setPositiveButton(MainActivity.getInstance().getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        dialog.cancel();
                                    }
                                    catch(Throwable th) {
                                        AppUtil.logException(th);
                                    }
                                }
                            });

                    builder.setMessage(msg);
                    builder.setTitle(title);

                    // ダイアログを出す
                    AlertDialog inDialog = builder.create();
                    // After the alert is shown, the processing view is hidden and the attached
                    // file deleted, whichever result came back.
                    inDialog.show();

                    // プログレスを消す
                    logMailRootVIew.setVisibility(View.GONE);

                    // ログファイルを消す
                    attachedFile.delete();
                }
            });
        }
    }

    /**
     * ログファイルをメール送信する
     */
    private void sendLogMail(final File xlsxFile, final MailSender.MailSendCallback cb) {
        // Any exception while building or sending is logged and reported to cb as -1, so the
        // caller shows the failure alert.
        try {
            // mailType is passed to MailSender.sendMail: 4 for day, 5 for week or two weeks, 6
            // otherwise.
            int mailType = 0;
            String mailText = "";

            // リソースからメール作成
            MailBuilder builder = new MailBuilder(MainActivity.getInstance().getResources());

            // 送信元アドレス/署名の設定
            builder.setFrom("mail@sender.example", AppPrefs.getInstance().getStringById(R.string.app_name_for_mail));

            // 送信先設定
            String mailTo = Organization.getInstance().getMailSendMailAddr();
            // An empty configured send address falls back to the organization's admin mail
            // address.
            if(mailTo.length() == 0) {
                // 送信先が設定されていない場合は、管理者のアドレスから選ぶ
                mailTo = Organization.getInstance().getAdminMail();
            }
            builder.setRecipient(mailTo, Organization.getInstance().getName());

            // パスワードの有無によってメールテキスト変更
            String lockNote = "";
            // lockNote stays empty unless password locking is on, and is appended to whichever
            // body text is chosen below.
            if(Organization.getInstance().isLockPassword()) {
                // パスワードロックある
                lockNote += AppPrefs.getInstance().getStringById(R.string.dialog_admin_log_mail_lock_password);
            }

            // 送信範囲によって件名と本文、プロパティキーを書き換え
            if(rangeMode == 0) {
                // 一日の場合
                mailType = 4;

                // 件名の設定
                builder.setSubject(AppPrefs.getInstance().getString2(R.string.dialog_admin_log_mail_subject_daily, new Object[]{Organization.getInstance().getName()}));

                // 本文の設定
                mailText =
                        String.format(AppPrefs.getInstance().getStringById(R.string.dialog_admin_log_mail_text_daily),
                                rangeText.getText().toString());

                mailText += lockNote;
            }
            else if(1 == rangeMode || 3 == rangeMode) {
                // 一週間または二週間の場合
                mailType = 5;

                // 件名の設定
                builder.setSubject(AppPrefs.getInstance().getString2(R.string.dialog_admin_log_mail_subject_weekly, new Object[]{Organization.getInstance().getName()}));

                // 本文の設定
                mailText =
                        String.format(AppPrefs.getInstance().getStringById(R.string.dialog_admin_log_mail_text_weekly),
                                rangeText.getText().toString());

                mailText += lockNote;
            }
            else {
                // 一ヶ月の場合
                mailType = 6;

                // 件名の設定
                builder.setSubject(AppPrefs.getInstance().getString2(R.string.dialog_admin_log_mail_subject_monthly, new Object[]{Organization.getInstance().getName()}));

                // 本文の設定
                mailText =
                        String.format(AppPrefs.getInstance().getStringById(R.string.dialog_admin_log_mail_text_monthly),
                                rangeText.getText().toString());

                mailText += lockNote;
            }
            // The final else above covers month mode 2 and any other value. In each branch
            // rangeText's current text is formatted into the body, so the mail names the range the
            // user saw.
            builder.setMailText(mailText, "text/plain");

            // テキストを入れて
            // パスワードロックを適用して圧縮
            builder.attachFile(xlsxFile, xlsxFile.getName() + ".zip",Organization.getInstance().getAdminPass(),Organization.getInstance().isLockPassword());

            // 送信
            MailSender sender = new MailSender(builder);
            // attachFile above zips the file under its own name plus ".zip", applying the admin
            // password when locking is on.
            sender.sendMail(MainActivity.getInstance().getResources(), mailType,cb);

            // ファイルを削除
            try {
                // A failed delete is swallowed here, so it cannot reach the outer catch and report
                // the mail as failed.
                xlsxFile.delete();
            }
            catch(Exception e) {
                // 無視
            }

            // デバッグログ
            AppUtil.logDebug("SendLogByMail", "Send LOG MAIL");
        }
        catch(Exception ex) {
            AppUtil.logException(ex);
            cb.onResult(-1); // 例外
        }
    }

    /**
     * エクスポートを実行します。
     */
    private void startExport() {
        // The processing view is shown first and handed to the task so the result handling can
        // hide it. post runs the export later on the UI thread instead of inside the click
        // handler.
        View w = MainActivity.getInstance().findViewById(R.id.ProcessingDialog);
        w.setVisibility(View.VISIBLE);
        w.post(new ExportTask(this,w));
    }

    /**
     * エクスポート範囲文字列を更新する
     */
    private void updateRangeText() {
        // Formats the end date with weekday, year and abbreviated names. Range modes prefix the
        // start date and " - ", using the same offsets as ExportTask; for example, week mode on
        // the 14th shows the 8th - 14th.
        Date selectedDate_ = new Date(selectedDate);
        String ret = DateUtils.formatDateTime(MainActivity.getInstance().getApplicationContext(),
                selectedDate_.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY |
                    DateUtils.FORMAT_ABBREV_ALL |
                    DateUtils.FORMAT_SHOW_YEAR);

        if(1 == rangeMode) {
            Date d = new Date(selectedDate - 6L * 24 * 60 * 60 * 1000);
            ret =
                    DateUtils.formatDateTime(MainActivity.getInstance().getApplicationContext(), d.getTime(), DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_WEEKDAY
                            | DateUtils.FORMAT_ABBREV_ALL
                            | DateUtils.FORMAT_SHOW_YEAR)
                            + " - " + ret;
        }
        else if(2 == rangeMode) {
            Date d = new Date(AppUtil.getPeriodStart(selectedDate));
            ret =
                    DateUtils.formatDateTime(MainActivity.getInstance().getApplicationContext(), d.getTime(), DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_WEEKDAY
                            | DateUtils.FORMAT_ABBREV_ALL
                            | DateUtils.FORMAT_SHOW_YEAR)
                            + " - " + ret;
        }
        else if(3 == rangeMode) {
            Date d = new Date(selectedDate - 13L * 24 * 60 * 60 * 1000);
            ret =
                    DateUtils.formatDateTime(MainActivity.getInstance().getApplicationContext(), d.getTime(), DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_WEEKDAY
                            | DateUtils.FORMAT_ABBREV_ALL
                            | DateUtils.FORMAT_SHOW_YEAR)
                            + " - " + ret;
        }

        rangeText.setText(ret);
    }

    public void dismiss() {
        MainActivity.getInstance().cancelModal2();
    }
    
    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onCancel() {
        // Hides this panel and reopens the admin menu through AdminMenu.show2.
        MainActivity.getInstance().findViewById(R.id.SendDataByMail).setVisibility(View.GONE);
        AdminMenu.show2();
    }

    @Override
    public void show() {
        // Each call to show registers fresh listeners, replacing earlier ones on the same views.
        final View sendView = MainActivity.getInstance().findViewById(R.id.SendDataByMail);
        sendView.setVisibility(View.VISIBLE);

        // 設定値の呼び出し
        final SharedPreferences prefs = AppPrefs.getInstance().getPreferences();
        // 範囲ラジオボタン設定
        RadioGroup rangeRadioGroup = (RadioGroup) sendView.findViewById(R.id.radioRangeSelect);
        // The stored value is the radio button id itself, defaulting to the day button.
        // setRangeMode runs here so that rangeMode matches the restored button before any listener
        // is attached.
        int defRangeMode = prefs.getInt("sendlog_period", R.id.rangeDay);
        setRangeMode(defRangeMode);
        rangeRadioGroup.check(defRangeMode);
        // Registered after check, so restoring the saved choice does not write the preference
        // again. Only the newly checked button updates the mode and preference, while the range
        // text is refreshed on every call.
        rangeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int id) {
                // 範囲変更
                if(((RadioButton) sendView.findViewById(id)).isChecked()) {
                    setRangeMode(id);

                    // 設定を保存
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putInt("sendlog_period", id);
                    ed.commit();
                }

                updateRangeText();
            }
        });

        // 出力ファイル形式ラジオボタン設定
        RadioGroup dataTypeRadioGroup = (RadioGroup) sendView.findViewById(R.id.radioDataTypeSelect);
        // The file-type choice is only saved here; ExportTask reads the checked button directly
        // when it runs.
        dataTypeRadioGroup
        .check(prefs.getInt("sendlog_type", R.id.dataTypeCsv));
        dataTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int id) {
                //　出力ファイル形式変更
                if(((RadioButton) sendView.findViewById(id)).isChecked()) {
                    // 設定を保存
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putInt("sendlog_type", id);
                    ed.commit();
                }
            }
        });

        // カレンダを準備
        selectedDate = new Date().getTime();
        // selectedDate was just reset to now, matching today's preselection below. The calendar is
        // bounded by three years ago and tomorrow.
        Calendar threeYearsAgo = Calendar.getInstance();
        threeYearsAgo.add(Calendar.YEAR, -3);

        calendarView = (CalendarPickerView)sendView.findViewById(R.id.calendar_view);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        
        boolean showJapaneseHoliday = Organization.getInstance().getNationalHoliday();
        Pair<String,String> listallowday = Organization.getInstance().getHolidays();
        // The first string of the pair gives holidays and the second gives non-selectable dates; a
        // null array leaves the matching set empty.
        long[] holidays = Organization.parseLongArray((String)listallowday.first);
        long[] nonSelectableDates = Organization.parseLongArray((String)listallowday.second);
        int firstDayOfWeek = Organization.getInstance().getWeeklyHoliday();
        
        // Jpn holds the national holiday set, loaded according to the organization's
        // national-holiday setting.
        HashSet<Long> Jpn = HolidayPickerDialog.loadJapaneseHolidays(showJapaneseHoliday);
        HashSet<Long> lHoly = new HashSet<Long>();
        HashSet<Long> lDisable = new HashSet<Long>();
        
        if(holidays!=null){
            for(int i=0;i<holidays.length;i++){
                lHoly.add(holidays[i]);
            }
        }
        if(nonSelectableDates!=null){
            for(int i=0;i<nonSelectableDates.length;i++){
                lDisable.add(nonSelectableDates[i]);
            }
        }
        
        // Single selection with today preselected; picking a date stores its milliseconds and
        // refreshes the range text.
        CalendarPickerView.FluentInitializer init = calendarView.init(threeYearsAgo.getTime(), tomorrow.getTime(), firstDayOfWeek, Jpn, lHoly, lDisable, false);
        init.inMode(CalendarPickerView.SelectionMode.SINGLE);
        init.withSelectedDate(new Date());
        calendarView.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(final Date d) {
                selectedDate = d.getTime();
                updateRangeText();
            }
        });
        // rangeText has to be assigned before this first updateRangeText call, which writes to it.
        rangeText = (TextView) sendView.findViewById(R.id.txtExportRangeText); // 範囲テキスト
        updateRangeText();


        // 送信ボタン
        ((Button) sendView.findViewById(R.id.SubmitButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startExport();
            }
        });

        // キャンセル（戻る）ボタン
        View.OnClickListener backButton = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendLogDialog.this.dismiss();
            }
        };

        // キャンセル（戻る）ボタン設定
        sendView.findViewById(R.id.CancelButton).setOnClickListener(backButton);
        // The cancel button and the back image share one listener, so both dismiss the panel.
        sendView.findViewById(R.id.imgBtnBack).setOnClickListener(backButton);
    }
}
