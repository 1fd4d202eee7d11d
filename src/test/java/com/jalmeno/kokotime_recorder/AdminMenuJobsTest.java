/*
 * Robolectric tests that drive the admin menu's screens on a landscape tablet and check what they
 * save, show or mail. Each test first calls mainScreen to start the tablet, then seeds data
 * through the employee and punch helpers, which write straight to AsyncDatabase and block until
 * its callbacks fire. Mailed results are read back from the MailProxy outbox, which up empties
 * before every test. Helpers then unzip attachments, read the mail text and pull the first XLSX
 * sheet. shown() reads the text of the newest dialog, so asserts can check what the user was told.
 */
package com.jalmeno.kokotime_recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.graphics.Typeface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalmeno.kokotime_recorder.data.AesCrypto;
import com.jalmeno.kokotime_recorder.data.AsyncDatabase;
import com.jalmeno.kokotime_recorder.data.Employee;
import com.jalmeno.kokotime_recorder.data.Organization;
import com.jalmeno.kokotime_recorder.dialog.AdminMenu;
import com.jalmeno.kokotime_recorder.dialog.RecordRepository;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubserver.MailProxy;

/** The admin menu's log mail, mail settings, CSV layout, tablet, notices, Twitter, subscription and alarm entries. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class AdminMenuJobsTest {
    /**
     * Server rule supplied by Host, applied around each test; the mail tests rely on it for the
     * MailProxy outbox.
     */
    @Rule
    public final TestRule servers = Host.servers();
    private final Host host = new Host();
    /**
     * Set by mainScreen, so every test must call that helper before touching the UI.
     */
    private MainActivity main;

    @Before
    public void up() throws Exception {
        // Old mails would make attachment() match a file from an earlier test and break the exact
        // outbox counts below; listFiles returns null when the directory is missing, hence the
        // empty-array fallback.
        File[] old = MailProxy.outbox().listFiles();
        for (File f : old == null ? new File[0] : old) f.delete();
    }


    /** First setup without a card reader, the service started as the system does, the main screen up. */
    private void mainScreen() {
        // The launched activity is cast to MainActivity; the tests below reach its views and
        // action panel through this reference.
        main = (MainActivity) host.setUpTablet(1);
        host.startServices();
        // Each wait returns false on timeout, and assertTrue turns that into a failure instead of
        // letting later clicks hit a screen that is not yet up.
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.Main).getVisibility() == View.VISIBLE, 10000));
        // The mock surface view is given a surface before waiting on the action panel.
        Host.createSurface(main.findViewById(R.id.mainFlashMockSurfaceView));
        assertTrue(Host.waitFor(() -> main.getActionPanel().isInitialized(), 5000));
    }

    /** An employee stored as the add-employee screen stores one without a card reader. */
    private Employee employee(String name) {
        Employee e = new Employee();
        e.initNew(null, name, "");
        // The change count, a random UUID as card bytes and a cleared new-employee flag together
        // match what the add-employee screen stores when there is no card reader.
        e.setCardChangeCount(-1);
        e.setCardBytes(AppUtil.uuidToBytes(UUID.randomUUID()));
        e.setNewEmployee(0);
        boolean[] done = {false};
        // Insert runs asynchronously; the one-element array lets the lambda flag completion, and
        // the wait blocks until the row is stored.
        AsyncDatabase.getInstance().insertRecord(e, () -> done[0] = true);
        assertTrue(Host.waitFor(() -> done[0], 5000));
        return e;
    }

    /** Records punches of a day (days back from today) at the given hours, as the punch confirmation stores them. */
    private void punch(Employee e, int daysBack, int... hours) {
        // Each hour becomes punch slot i of that day, so punch(e, 0, 9, 18) stores slot 0 at 09:00
        // and slot 1 at 18:00 today.
        for (int i = 0; i < hours.length; i++) {
            long at = LocalDate.now().minusDays(daysBack).atTime(hours[i], 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            // The day key is the date as an int in yyyyMMdd form, for example 20240105 for that
            // date.
            e.setPunchTimeForDate(Integer.parseInt(day(daysBack, "yyyyMMdd")), i, at);
        }
        boolean[] done = {false};
        // done only turns true when the update reports success; a failed update leaves it false
        // and the wait fails after five seconds.
        AsyncDatabase.getInstance().updateRecord(e, ok -> done[0] = ok);
        assertTrue(Host.waitFor(() -> done[0], 5000));
    }

    /**
     * Dates are always relative to today, so stored keys and expected CSV or file-name text come
     * from the same clock and the tests do not depend on a fixed calendar date.
     */
    private static String day(int daysBack, String pattern) {
        return LocalDate.now().minusDays(daysBack).format(DateTimeFormatter.ofPattern(pattern));
    }

    /** The text of the latest dialog: its message, or the text of the app's toast-like dialog. */
    private static String shown() {
        Dialog d = ShadowDialog.getLatestDialog();
        // With no dialog at all d is null, so the result falls through to "".
        TextView toast = d == null ? null : d.findViewById(R.id.textView);
        // The app's toast-like dialog is recognised by its R.id.textView; failing that an
        // AlertDialog's message is used, and any other dialog gives "".
        return toast != null ? toast.getText().toString() : d instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : "";
    }

    /** Waits for a mail in the outbox with an attachment whose name ends so; returns the attachment. */
    private static File attachment(String end) {
        File[] found = new File[1];
        // The failure message names the wanted ending so a timeout says which attachment never
        // arrived.
        assertTrue("no mail with " + end, Host.waitFor(() -> {
            File[] all = MailProxy.outbox().listFiles((dir, name) -> name.endsWith(end));
            // Only the first match is taken; outbox clearing in up and the distinct endings
            // .csv.zip and .xlsx.zip keep that match unambiguous within one test.
            found[0] = all == null || all.length == 0 ? null : all[0];
            return found[0] != null;
        }, 10000));
        return found[0];
    }

    /** The mail text (headers and body) an attachment came with. */
    private static String mailOf(File attachment) throws Exception {
        // The attachment name's leading mail-digits-digits part names its mail, so
        // mail-3-1-log.csv.zip maps to mail-3-1.txt in the same directory.
        return Files.readString(new File(attachment.getParentFile(), attachment.getName().replaceAll("^(mail-\\d+-\\d+)-.*", "$1.txt")).toPath());
    }

    /** The one file in an attached zip, opened with the password when the zip is locked. */
    private static byte[] unzip(File zip, String password) throws Exception {
        ZipFile z = new ZipFile(zip);
        // Passing null therefore also asserts the zip is not encrypted, so the same helper checks
        // both locked and unlocked exports.
        assertEquals(password != null, z.isEncrypted());
        if (password != null) z.setPassword(password);
        // Only the first header is read, matching the single file each export zip is expected to
        // hold.
        try (InputStream in = z.getInputStream((FileHeader) z.getFileHeaders().get(0))) {
            return in.readAllBytes();
        }
    }

    /**
     * An XLSX is itself a zip; this scans its entries for the first worksheet XML and returns it
     * as UTF-8 text, failing the test when no such entry exists.
     */
    private static String sheet(byte[] xlsx) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(xlsx))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.getName().equals("xl/worksheets/sheet1.xml")) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        throw new AssertionError("no sheet");
    }

    /** Opens the send-log screen, picks range and type, sends and waits for the result. */
    private void sendLog(int range, int type) {
        Host.openAdminMenu(main, R.string.dialog_admin_submenu_send_log);
        View send = main.findViewById(R.id.SendDataByMail);
        // range and type are radio button ids inside the send screen, such as R.id.rangeDay and
        // R.id.dataTypeCsv.
        send.findViewById(range).performClick();
        send.findViewById(type).performClick();
        send.findViewById(R.id.SubmitButton).performClick();
        // The assert message is the text currently shown, so a timeout reports which message
        // appeared instead of the completion text.
        assertTrue(shown(), Host.waitFor(() -> main.getString(R.string.dialog_admin_log_mail_complete).equals(shown()), 15000));
        // The send screen is closed after each send so a second sendLog call reopens it from the
        // admin menu.
        send.findViewById(R.id.CancelButton).performClick();
        Host.idle();
    }

    /** The day's log as CSV, zip-locked with the admin password, mailed to the admin address. */
    @Test
    public void sendLogMailsTheDayAsPasswordLockedCsv() throws Exception {
        mainScreen();
        punch(employee("Hanako"), 0, 9, 18);
        Host.openAdminMenu(main, R.string.dialog_admin_submenu_config_sendmail);
        // Turning on data locking and saving makes the next export zip require the admin password,
        // which unzip checks with Host.PASSWORD.
        main.findViewById(R.id.dataLock).performClick();
        main.findViewById(R.id.MailSendSettings).findViewById(R.id.SubmitButton).performClick();
        Host.idle();

        sendLog(R.id.rangeDay, R.id.dataTypeCsv);
        File zip = attachment(".csv.zip");
        String csv = new String(unzip(zip, Host.PASSWORD), StandardCharsets.UTF_8);
        // Expected row: name, an empty field, the date, then each punch as a local date-time such
        // as 2024-01-05T09:00.
        assertTrue(csv, csv.contains("Hanako,," + day(0, "yyyy-MM-dd") + "," + day(0, "yyyy-MM-dd") + "T09:00," + day(0, "yyyy-MM-dd") + "T18:00,"));
        String mail = mailOf(zip);
        assertTrue(mail, mail.contains("To: ") && mail.contains("<" + Host.ACCOUNT + ">"));
        assertTrue(mail, mail.contains("Subject: " + main.getString(R.string.dialog_admin_log_mail_subject_daily, Organization.getInstance().getName()).trim()));
    }

    /** Rule: a week as CSV holds that week's rows; two weeks as XLSX hold the earlier punch too, as sheet rows (unlocked zip). */
    @Test
    public void csvAndXlsxExportsHoldTheRangesRows() throws Exception {
        mainScreen();
        Employee e = employee("Taro");
        // The day-10 punch falls outside a week but inside two weeks, so it tells the two ranges
        // apart.
        punch(e, 10, 8);
        punch(e, 3, 7, 16);

        sendLog(R.id.rangeWeek, R.id.dataTypeCsv);
        String csv = new String(unzip(attachment(".csv.zip"), null), StandardCharsets.UTF_8);
        assertTrue(csv, csv.contains("Taro,," + day(3, "yyyy-MM-dd") + "," + day(3, "yyyy-MM-dd") + "T07:00,"));
        // No text of the day-10 date may appear anywhere in the weekly CSV.
        assertFalse(csv, csv.contains(day(10, "yyyy-MM-dd")));

        sendLog(R.id.rangeBiweek, R.id.dataTypeExcel);
        File zip = attachment(".xlsx.zip");
        // The file name spans 13 days back to today, fourteen calendar days including both ends.
        assertTrue(zip.getName(), zip.getName().endsWith("log-" + day(13, "yyyyMMdd") + "-" + day(0, "yyyyMMdd") + ".xlsx.zip"));
        String sheet = sheet(unzip(zip, null));
        // Splitting on the tag and subtracting one counts occurrences: three rows are a header
        // plus Taro's two punch days.
        assertEquals(sheet, 3, sheet.split("<row ").length - 1);
        assertEquals(sheet, 2, sheet.split("<t>Taro</t>").length - 1);
        // Dates and times are spreadsheet serials: days since 1899-12-30, the time as the fraction.
        long serial = ChronoUnit.DAYS.between(LocalDate.of(1899, 12, 30), LocalDate.now().minusDays(3));
        // The day-3 punch at 07:00 is 7/24 = 0.29166… of a day, so its cell starts with the day
        // serial followed by .2916.
        assertTrue(sheet, sheet.contains("<v>" + serial + "</v>") && sheet.contains("<v>" + serial + ".2916"));
    }

    /** The scheduled log mail settings are kept (weekday, odd-week cycle, month day, type) and a test mail reaches the address. */
    @Test
    public void scheduledMailSettingsAreKeptAndTestMailArrives() throws Exception {
        mainScreen();
        Host.openAdminMenu(main, R.string.dialog_admin_submenu_config_sendmail);
        View set = main.findViewById(R.id.MailSendSettings);
        ((EditText) set.findViewById(R.id.mailsend_mailaddr)).setText("boss@example.com");
        // The same ids are clicked and then checked after reopening, so each chosen radio button
        // must survive the save.
        int[] choices = {R.id.dataTypeExcel, R.id.radiobuttonNo, R.id.radiobuttonSat, R.id.radiobuttonOddBiweekly, R.id.radiobuttonDay26};
        for (int id : choices) {
            set.findViewById(id).performClick();
        }
        set.findViewById(R.id.SubmitButton).performClick();
        Host.idle();
        // A hidden settings panel after submit shows the values were accepted; the invalid-address
        // test relies on the opposite.
        assertEquals(View.GONE, set.getVisibility());

        Host.openAdminMenu(main, R.string.dialog_admin_submenu_config_sendmail);
        // set still refers to the same panel instance, which the reopened menu fills from the
        // saved settings.
        assertEquals("boss@example.com", ((TextView) set.findViewById(R.id.mailsend_mailaddr)).getText().toString());
        for (int id : choices) {
            assertTrue(((RadioButton) set.findViewById(id)).isChecked());
        }

        set.findViewById(R.id.mailsend_mailsendtest).performClick();
        assertTrue(Host.waitFor(() -> main.getString(R.string.test_mail_send_completed).equals(shown()), 10000));
        File[] mails = MailProxy.outbox().listFiles();
        // With the outbox cleared in up, exactly one file means the test mail produced nothing
        // else.
        assertEquals(1, mails.length);
        assertTrue(new String(Files.readAllBytes(mails[0].toPath()), StandardCharsets.UTF_8).contains("<boss@example.com>"));
    }

    /** Rule: an address the validator refuses is neither saved nor sent a test mail. */
    @Test
    public void invalidMailAddressIsRefused() {
        mainScreen();
        Host.openAdminMenu(main, R.string.dialog_admin_submenu_config_sendmail);
        View set = main.findViewById(R.id.MailSendSettings);
        ((EditText) set.findViewById(R.id.mailsend_mailaddr)).setText("boss@@example.com");
        set.findViewById(R.id.mailsend_mailsendtest).performClick();
        Host.idle();
        // The refusal is reported both on test mail and on submit, and the panel stays open.
        assertEquals(main.getString(R.string.mail_send_config_invalid_mailaddr), shown());
        set.findViewById(R.id.SubmitButton).performClick();
        Host.idle();
        assertEquals(main.getString(R.string.mail_send_config_invalid_mailaddr), shown());
        assertEquals(View.VISIBLE, set.getVisibility());
        // A freshly loaded Organization still has an empty address, proving nothing was saved.
        assertEquals("", Organization.load(main).getMailSendMailAddr());
        // A wait whose condition never holds just pauses a second, giving any mail that was
        // wrongly sent time to reach the outbox before it is checked.
        Host.waitFor(() -> false, 1000);
        String[] mails = MailProxy.outbox().list();
        // list() returns null when the outbox directory does not exist, which counts as empty.
        assertTrue(mails == null || mails.length == 0);
    }

    /** Sets one column in the CSV column dialog: title, data source and format positions. */
    private void column(View layout, int button, String title, int source, int format) {
        // The column button opens an AlertDialog; getLatestDialog picks it up after the idle.
        layout.findViewById(button).performClick();
        Host.idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) d.findViewById(R.id.spnCsvColumnDataSource)).setSelection(source);
        Host.idle();
        ((Spinner) d.findViewById(source == 2 ? R.id.spnCsvColumnDate : R.id.spnCsvColumnType)).setSelection(format);
        Host.idle();
        ((EditText) d.findViewById(R.id.edtColumnTitile)).setText(title);
        // Clicking the positive button stores the column and closes the dialog.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /** Columns set in the CSV layout screen (name, date as yyyyMMdd, first punch as HH:mm, tab) shape the mailed CSV. */
    @Test
    public void csvLayoutShapesTheCsvExport() throws Exception {
        mainScreen();
        punch(employee("Hanako"), 0, 9, 18);
        Host.openAdminMenu(main, R.string.dialog_admin_submenu_csv_format);
        View layout = main.findViewById(R.id.CsvFormatSettings);
        column(layout, R.id.btnCsvColmunSettings1, "Who", 0, 0);
        column(layout, R.id.btnCsvColmunSettings2, "Day", 2, 4);
        column(layout, R.id.btnCsvColmunSettings3, "In", 3, 4);
        ((Spinner) layout.findViewById(R.id.csvSeparatorType)).setSelection(1);
        Host.idle();
        // The button label joins title, source and a time in the chosen format; 09:05 differs from
        // the stored 09:00 punch, so it is not read from the data.
        assertEquals("In - Punch 1 time - 09:05", ((TextView) layout.findViewById(R.id.btnCsvColmunSettings3)).getText().toString());
        layout.findViewById(R.id.SubmitButton).performClick();
        Host.idle();

        sendLog(R.id.rangeDay, R.id.dataTypeCsv);
        String csv = new String(unzip(attachment(".csv.zip"), null), StandardCharsets.UTF_8);
        // Exact equality checks the header made from the titles, tabs, the yyyyMMdd date, the
        // HH:mm time and CRLF line endings, with nothing else in the file.
        assertEquals("Who\tDay\tIn\r\nHanako\t" + day(0, "yyyyMMdd") + "\t09:00\r\n", csv);
    }

    /** Tablet settings, opened from the main screen's message line after the password; switching from no reader to a USB reader saves the mode and sets card-less employees inactive. */
    @Test
    public void tabletSettingsSwitchToReaderDeactivatesCardlessEmployees() {
        mainScreen();
        employee("Hanako");
        // Clicking the main message line leads to the admin password prompt rather than the admin
        // menu.
        main.findViewById(R.id.txtMain).performClick();
        View auth = main.findViewById(R.id.AdminAuth);
        ((EditText) auth.findViewById(R.id.PasswordEditText)).setText(Host.PASSWORD);
        auth.findViewById(R.id.AuthPasswordButton).performClick();
        Host.idle();
        View config = main.findViewById(R.id.TabletConfig);
        assertEquals(View.VISIBLE, config.getVisibility());
        ((Spinner) config.findViewById(R.id.IcCardModeSpinner)).setSelection(0);
        Host.idle();
        config.findViewById(R.id.SubmitButton).performClick();
        assertTrue(Host.waitFor(() -> main.getString(R.string.view_tablet_config_cardreader_warning).equals(shown()), 5000));
        // The saved key mode no longer reports the default, so the mode change was persisted.
        assertFalse(AppPrefs.getInstance().isKeyModeDefault());
        // Starting at -1 keeps the wait from passing before the fetch callback has run; a null
        // list counts as zero active employees.
        int[] active = {-1};
        AsyncDatabase.getInstance().fetchActiveRecords(list -> active[0] = list == null ? 0 : list.size());
        assertTrue(Host.waitFor(() -> active[0] == 0, 5000));
    }

    /** The notices list says "No data" when empty; a stored notice shows bold while unread and plain once shown. */
    @Test
    public void noticesShowStoredNoticesAndMarkThemRead() {
        mainScreen();
        Host.openAdminMenu(main, R.string.dialog_admin_submenu_show_information);
        View info = main.findViewById(R.id.InfomationDialog);
        ListView list = info.findViewById(R.id.infomationListView);
        assertEquals(main.getString(R.string.no_data), ((TextView) list.getEmptyView()).getText().toString());
        // isShown is used as well as the text, since the empty view must actually be visible.
        assertTrue(list.getEmptyView().isShown());
        info.findViewById(R.id.imgBtnBack).performClick();
        Host.idle();

        // The notice is added straight to the repository, bypassing any screen.
        RecordRepository.getInstance().addRecord("Log mail started", false, 0);
        // The first opening shows the notice unread in bold; showing it marks it read, so the
        // second opening shows it plain.
        for (int typeface : new int[] {Typeface.BOLD, Typeface.NORMAL}) {
            Host.openAdminMenu(main, R.string.dialog_admin_submenu_show_information);
            assertEquals(1, list.getAdapter().getCount());
            TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.row_textItem2);
            assertEquals("Log mail started", row.getText().toString());
            // A null typeface is treated as style 0, the same value as Typeface.NORMAL.
            assertEquals(typeface, row.getTypeface() == null ? 0 : row.getTypeface().getStyle());
            info.findViewById(R.id.imgBtnBack).performClick();
            Host.idle();
        }
    }

    /** The alarm entry starts the clock app's alarms; without a clock app it says so. */
    @Test
    public void alarmEntryStartsTheClockApp() {
        mainScreen();
        // With activity checks on, starting an intent no activity resolves fails, which makes the
        // menu show its no-alarm toast.
        shadowOf(host.app).checkActivities(true);
        Host.openAdminMenu(main, R.string.dialog_admin_submenu_config_alarm);
        assertEquals(main.getString(R.string.view_alarm_no_use), ShadowToast.getTextOfLatestToast());
        ComponentName clock = new ComponentName("com.android.deskclock", "com.android.deskclock.AlarmClock");
        // Registering the clock activity lets the second opening resolve and start it.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(clock);
        Host.openAdminMenu(main, R.string.dialog_admin_submenu_config_alarm);
        // The clock app is started with startActivityForResult, so it is read from that shadow
        // queue.
        assertEquals(clock, shadowOf(main).getNextStartedActivityForResult().intent.getComponent());
    }

    /** Japanese locale only: signing in to Twitter from its settings turns tweeting on and keeps the token. */
    @Test
    @Config(qualifiers = "ja-rJP-w1280dp-h800dp-land")
    public void twitterSignInTurnsTweetingOn() {
        mainScreen();
        Host.openAdminMenu(main, R.string.dialog_admin_submenu_config_twitter);
        View panel = main.findViewById(R.id.OrganizationTwitterSettings);
        // Under the test setup the sign-in finishes by the time the looper is idle, so the
        // checkbox and button label can be checked at once.
        panel.findViewById(R.id.tweeterButton).performClick();
        Host.idle();
        assertTrue(((CheckBox) panel.findViewById(R.id.tweetCheckBox)).isChecked());
        // After sign-in the button label changes to the change-account text.
        assertEquals(main.getString(R.string.employee_mail_config_twitter_change), ((TextView) panel.findViewById(R.id.tweeterButton)).getText().toString());
        panel.findViewById(R.id.SubmitButton).performClick();
        Host.idle();
        Organization org = Organization.load(main);
        assertTrue(org.isTwitterEnabled());
        // A non-empty token after reload shows the sign-in result was saved with the settings.
        assertFalse(org.getTwitterToken().isEmpty());
    }

    /**
     * Japanese locale: with no paid subscription (the stand-in refuses) the
     * screen offers the trial and writes the data-transfer file, and the server config sync stays off the menu.
     */
    @Test
    @Config(qualifiers = "ja-rJP-w1280dp-h800dp-land")
    public void subscriptionScreenWithoutPaidSubscription() throws Exception {
        mainScreen();
        punch(employee("Hanako"), 1, 9);
        Host.openAdminMenu(main, R.string.dialog_admin_submenu_subscription);
        View screen = main.findViewById(R.id.SubscriptionDialog);
        View next = screen.findViewById(R.id.nextButton);
        // The next button only becomes visible once the screen has finished checking the
        // subscription.
        assertTrue(Host.waitFor(() -> next.getVisibility() == View.VISIBLE, 10000));
        next.performClick();
        screen.findViewById(R.id.export_employee).performClick();
        File file = new File(main.getExternalFilesDir(null), "usb_timeclock_export.dat");
        // The export is done when the processing dialog is hidden and the file has content;
        // checking both avoids reading a half-written file.
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.ProcessingDialog).getVisibility() == View.GONE && file.length() > 0, 10000));
        List<String> lines = Files.readAllLines(file.toPath());
        // One encrypted line per record type: the employee first, then the punches, each decrypted
        // with the same two key strings.
        assertEquals(2, lines.size());
        assertTrue(AesCrypto.decryptString("export-secret-1.example", "export-secret-2.example", lines.get(0)).contains("\"name\":\"Hanako\""));
        assertTrue(AesCrypto.decryptString("export-secret-1.example", "export-secret-2.example", lines.get(1)).contains(day(1, "yyyyMMdd")));
        assertFalse(AppPrefs.getInstance().isSubscriptionEnabled());

        screen.findViewById(R.id.imgBtnBack).performClick();
        Host.idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Every admin menu entry is checked, so the server config entry must be absent from
            // the whole list while no subscription is enabled.
            assertFalse(((AdminMenu.MenuItem) menu.getItemAtPosition(i)).labelResId == R.string.dialog_admin_submenu_load_server_config);
        }
    }
}
