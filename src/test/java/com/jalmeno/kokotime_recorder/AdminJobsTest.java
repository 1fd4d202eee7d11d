package com.jalmeno.kokotime_recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalmeno.kokotime_recorder.data.AsyncDatabase;
import com.jalmeno.kokotime_recorder.data.Employee;
import com.jalmeno.kokotime_recorder.data.Organization;
import com.jalmeno.kokotime_recorder.dialog.AdminMenu;
import com.jalmeno.kokotime_recorder.service.MainService;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.Sha256Utils;
import com.jalmeno.kokotime_recorder.view.CustomTimeDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import stubserver.MailProxy;
import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class AdminJobsTest {
    @Rule
    public final TestRule servers = Host.servers();

    @Before
    public void up() throws Exception {
        // Spinners report a choice only when it changes, after layout, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void down() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private static final byte[] ADMIN_CARD = {1, 2, 3, 4, 5, 6, 7};
    private final Host host = new Host();
    private MainActivity main;

    /** First setup (card reader mode index), the service started by the system, the main screen's surface up. */
    private void mainScreen(int readerMode) {
        main = (MainActivity) host.setUpTablet(readerMode);
        Intent service = shadowOf(host.app).getNextStartedService();
        Robolectric.buildService(MainService.class, service).create().startCommand(0, 1);
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.Main).getVisibility() == View.VISIBLE, 10000));
        Host.createSurface(main.findViewById(R.id.mainFlashMockSurfaceView));
        assertTrue(Host.waitFor(() -> main.getActionPanel().isInitialized(), 5000));
        // The licence stand-in refuses, so the start-up check ends with a notice: let it come before the admin steps.
        String refused = main.getString(R.string.server_check_tarminalid_error);
        Host.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.textView) instanceof TextView
                && refused.contentEquals(((TextView) d.findViewById(R.id.textView)).getText())), 5000);
    }

    /** Taps the settings button in the main screen's top right corner; returns the admin auth panel. */
    private View tapSettings() {
        View surface = main.findViewById(R.id.mainFlashMockSurfaceView);
        float x = surface.getWidth() - 50, y = 40;
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        View auth = main.findViewById(R.id.AdminAuth);
        assertTrue(Host.waitFor(() -> auth.getVisibility() == View.VISIBLE, 5000));
        return auth;
    }

    private void typePassword(View auth, String password) {
        ((EditText) auth.findViewById(R.id.PasswordEditText)).setText(password);
        auth.findViewById(R.id.AuthPasswordButton).performClick();
        Host.idle();
    }

    /** Opens an admin menu entry by its label. */
    private void open(int label) {
        assertTrue(AdminMenu.isShowing());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((AdminMenu.MenuItem) list.getAdapter().getItem(i)).labelResId == label) {
                list.performItemClick(null, i, i);
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + main.getString(label));
    }

    private static void closeMenu() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(AdminMenu.isShowing());
    }

    /** Touches a card on the built-in reader, as the system delivers its tag intent. */
    private void touch(byte[] tagId) {
        host.controllerOf(main).newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, tagId));
        Host.idle();
    }

    /** An admin card set in the master-card screen (and refused for a second slot) opens the admin menu; an unknown card does not. */
    @Test
    public void adminCardSetInMasterCardScreenOpensTheMenu() {
        mainScreen(0);
        typePassword(tapSettings(), Host.PASSWORD);
        open(R.string.dialog_admin_submenu_config_admincard);
        View panel = main.findViewById(R.id.OrganizationMasterCardUpdate);
        panel.findViewById(R.id.AdminIcCardEditText01).performClick();
        touch(ADMIN_CARD);
        panel.findViewById(R.id.RescueIcCardEditText01).performClick();
        touch(ADMIN_CARD);
        panel.findViewById(R.id.SubmitButton).performClick();
        Host.idle();
        assertEquals(View.GONE, panel.getVisibility());
        byte[] uid = Sha256Utils.sha256Digest(Sha256Utils.sha256Digest(ADMIN_CARD));
        assertTrue(Organization.load(main).hasCard(uid));
        assertFalse(Organization.load(main).hasRescue(uid));
        closeMenu();

        tapSettings();
        touch(new byte[] {9, 9, 9, 9});
        assertFalse(AdminMenu.isShowing());
        touch(ADMIN_CARD);
        assertTrue(AdminMenu.isShowing());
    }

    /** A wrong password is refused; "forgot password" mails the password, zipped, to the admin address. */
    @Test
    public void wrongPasswordRefusedAndForgottenPasswordMailed() throws Exception {
        mainScreen(1);
        View auth = tapSettings();
        typePassword(auth, "wrong-one");
        assertFalse(AdminMenu.isShowing());
        assertEquals(View.VISIBLE, auth.getVisibility());

        File outbox = MailProxy.outbox();
        String[] before = outbox.list();
        List<String> old = before == null ? new ArrayList<>() : Arrays.asList(before);
        ok(clickForDialog(auth.findViewById(R.id.forgetPassword)));
        String done = String.valueOf(shadowOf(Host.awaitDialog(d -> shadowOf(d).getMessage() != null
                && shadowOf(d).getMessage().toString().contains("PIN"))).getMessage());
        String pin = done.replaceAll("(?s).*\\b(\\d{16})\\b.*", "$1");
        File[] zips = outbox.listFiles((dir, name) -> name.endsWith("password.zip") && !old.contains(name));
        assertEquals(1, zips.length);
        ZipFile zip = new ZipFile(zips[0]);
        zip.setPassword(pin);
        try (InputStream in = zip.getInputStream((FileHeader) zip.getFileHeaders().get(0))) {
            assertEquals(Host.PASSWORD, new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
        }
    }

    /** Picks a spinner item as the user does; returns the picker dialog it opens, if any. */
    private static AlertDialog pick(View root, int spinnerId, int position) {
        Spinner spinner = root.findViewById(spinnerId);
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        spinner.setSelection(position);
        Host.advance(100);
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d != before && d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    private static void setRange(AlertDialog picker, int h1, int m1, int h2, int m2) {
        ((TimePicker) picker.findViewById(R.id.timePickerFrom)).setHour(h1);
        ((TimePicker) picker.findViewById(R.id.timePickerFrom)).setMinute(m1);
        ((TimePicker) picker.findViewById(R.id.timePickerTo)).setHour(h2);
        ((TimePicker) picker.findViewById(R.id.timePickerTo)).setMinute(m2);
        ok(picker);
    }

    private static boolean tapText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view.performClick();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tapText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Presses a dialog's positive button; the dialog reports it through the main looper. */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    private static AlertDialog clickForDialog(View button) {
        button.performClick();
        Host.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Name, totalising pattern, a flexible rest, the weekly holidays and a picked holiday are saved. */
    @Test
    public void organizationSettingsAreSaved() {
        mainScreen(1);
        typePassword(tapSettings(), Host.PASSWORD);
        open(R.string.dialog_admin_submenu_config_organization);
        View org = main.findViewById(R.id.OrganizationUpdate);
        ((EditText) org.findViewById(R.id.OrganizationNameEditText)).setText("Corner Shop");
        pick(org, R.id.spnTotalise, 2);
        assertEquals(View.GONE, org.findViewById(R.id.tblRowFixedRestTime1).getVisibility());
        assertEquals(View.VISIBLE, org.findViewById(R.id.tblRowFlexRestRange1).getVisibility());
        AlertDialog flex = pick(org, R.id.spnFlexRestTime1, 1);
        ((NumberPicker) flex.findViewById(R.id.numberWorkHours)).setValue(8);
        ((NumberPicker) flex.findViewById(R.id.numberRestMinute)).setValue(45);
        ok(flex);
        AlertDialog week = clickForDialog(org.findViewById(R.id.btnRegularHolidaySetting));
        ((CheckBox) week.findViewById(R.id.chkBoxSat)).setChecked(false);
        ((CheckBox) week.findViewById(R.id.chkBoxMon)).setChecked(true);
        ok(week);
        AlertDialog days = clickForDialog(org.findViewById(R.id.btnOrganizationHolidaySetting));
        ListView calendar = days.findViewById(R.id.calendar_view);
        tapText(calendar.getAdapter().getView(6, null, calendar), "15");
        ok(days);
        org.findViewById(R.id.SubmitButton).performClick();
        Host.idle();

        Calendar fifteenth = Calendar.getInstance();
        fifteenth.set(Calendar.DAY_OF_MONTH, 15);
        fifteenth.set(Calendar.HOUR_OF_DAY, 0);
        fifteenth.set(Calendar.MINUTE, 0);
        fifteenth.set(Calendar.SECOND, 0);
        fifteenth.set(Calendar.MILLISECOND, 0);
        Organization saved = Organization.load(main);
        assertEquals(String.valueOf(fifteenth.getTimeInMillis()), saved.getHolidays().first + saved.getHolidays().second);
        assertEquals("Corner Shop", saved.getName());
        assertEquals(2, saved.getTotalise());
        assertEquals(Pair.create(8, 45), saved.getFlexWork1());
        assertEquals(0x03, saved.getWeeklyHoliday());
        assertTrue(AdminMenu.isShowing());
    }

    /** A new admin password replaces the old one at the next login; unequal entries are refused. */
    @Test
    public void adminPasswordIsChanged() {
        mainScreen(1);
        typePassword(tapSettings(), Host.PASSWORD);
        open(R.string.dialog_admin_submenu_config_administrator);
        View admin = main.findViewById(R.id.AdministratorUpdate);
        ((EditText) admin.findViewById(R.id.PasswordEditText)).setText("newpass99");
        ((EditText) admin.findViewById(R.id.RePasswordEditText)).setText("newpass98");
        admin.findViewById(R.id.SubmitButton).performClick();
        assertEquals(View.VISIBLE, admin.getVisibility());
        ((EditText) admin.findViewById(R.id.RePasswordEditText)).setText("newpass99");
        admin.findViewById(R.id.SubmitButton).performClick();
        Host.idle();
        assertEquals("newpass99", Organization.load(main).getAdminPass());

        closeMenu();
        View auth = tapSettings();
        typePassword(auth, Host.PASSWORD);
        assertFalse(AdminMenu.isShowing());
        typePassword(auth, "newpass99");
        assertTrue(AdminMenu.isShowing());
    }

    /** With 15-minute rounding a 09:10 work start is refused, and so is every weekday off; a zero-length rest range is ignored. */
    @Test
    public void organizationEditorRefusesOffStepTimesAndEmptyRanges() {
        mainScreen(1);
        typePassword(tapSettings(), Host.PASSWORD);
        open(R.string.dialog_admin_submenu_config_organization);
        View org = main.findViewById(R.id.OrganizationUpdate);
        ((EditText) org.findViewById(R.id.OrganizationNameEditText)).setText("Corner Shop");
        pick(org, R.id.spnTotalise, 1);
        setRange(pick(org, R.id.spnFixedRestTime1, 1), 12, 0, 12, 0);
        assertEquals(2, ((Spinner) org.findViewById(R.id.spnFixedRestTime1)).getAdapter().getCount());
        pick(org, R.id.spnCutUpDown, 3);
        TimePickerDialog start = (TimePickerDialog) pick(org, R.id.spnStartAtWork, 1);
        start.updateTime(9, 10);
        ok(start);
        AlertDialog week = clickForDialog(org.findViewById(R.id.btnRegularHolidaySetting));
        for (int box : new int[] {R.id.chkBoxSun, R.id.chkBoxMon, R.id.chkBoxTue, R.id.chkBoxWed, R.id.chkBoxThu, R.id.chkBoxFri, R.id.chkBoxSat}) {
            ((CheckBox) week.findViewById(box)).setChecked(true);
        }
        ok(week);
        String errors = String.valueOf(shadowOf(clickForDialog(org.findViewById(R.id.SubmitButton))).getMessage());
        assertTrue(errors, errors.contains(main.getString(R.string.view_config_organization_errmsg_work_starts)));
        assertTrue(errors, errors.contains(main.getString(R.string.view_config_organization_errmsg_regular_haliday)));
        assertEquals(View.VISIBLE, org.getVisibility());
        assertEquals(0, Organization.load(main).getRoundUpDown());
    }

    /** Deleting the third punch row moves a selection on its buttons back to the first button. */
    @Test
    public void deletingPunchRowMovesSelectionToFirstButton() {
        mainScreen(1);
        main.getActionPanel().setValue(5);
        typePassword(tapSettings(), Host.PASSWORD);
        open(R.string.dialog_admin_submenu_config_organization);
        View org = main.findViewById(R.id.OrganizationUpdate);
        ((EditText) org.findViewById(R.id.OrganizationNameEditText)).setText("Corner Shop");
        org.findViewById(R.id.PunchTableRow2).performClick();
        main.findViewById(R.id.OrganizationUpdateEditPunchTableRow).findViewById(R.id.DeleteButton).performClick();
        org.findViewById(R.id.SubmitButton).performClick();
        Host.idle();
        assertEquals(0, main.getActionPanel().getValue());
        assertEquals("", Organization.load(main).getPunchName(5));
    }

    /** Adds an employee through the admin menu's "add employee" screen (key mode); the menu shows again after. */
    private void addEmployee(String name) {
        open(R.string.dialog_admin_submenu_user_add);
        View setup = main.findViewById(R.id.EmployeSetup);
        assertEquals(View.VISIBLE, setup.getVisibility());
        ((EditText) setup.findViewById(R.id.UserNameTextView)).setText(name);
        ok(clickForDialog(setup.findViewById(R.id.SubmitButton)));
        assertTrue(Host.waitFor(AdminMenu::isShowing, 5000));
    }

    private static Employee record(String name) {
        for (Employee e : MainService.getInstance().getRecords()) {
            if (name.equals(e.getName())) return e;
        }
        return null;
    }

    /** A new employee is registered from the list, then renamed in the editor and uploaded. */
    @Test
    public void employeeIsRegisteredAndEdited() {
        mainScreen(1);
        typePassword(tapSettings(), Host.PASSWORD);
        addEmployee("Alice");
        open(R.string.dialog_admin_submenu_user_update);
        View select = main.findViewById(R.id.EmployeSelect);
        ListView fresh = select.findViewById(R.id.NewEmployeSelectList);
        assertEquals(View.VISIBLE, fresh.getVisibility());
        fresh.performItemClick(null, 0, 0);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // back to the list
        Host.idle();
        assertEquals(View.VISIBLE, select.getVisibility());
        fresh.performItemClick(null, 0, 0);
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        actions.getListView().performItemClick(null, 1, 1);
        ok(actions);
        assertTrue(Host.waitFor(() -> !record("Alice").isNewEmployee(), 5000));

        ListView valid = select.findViewById(R.id.EmployeSelectList);
        assertEquals(View.VISIBLE, valid.getVisibility());
        valid.performItemClick(null, 0, 0);
        View editor = main.findViewById(R.id.EmployeUpdate);
        ((EditText) editor.findViewById(R.id.UserNameTextView)).setText("Alice Brown");
        ((EditText) editor.findViewById(R.id.PincodeEditText)).setText("1234");
        editor.findViewById(R.id.SubmitButton).performClick();
        assertTrue(Host.waitFor(() -> editor.getVisibility() == View.GONE, 10000));
        assertEquals("1234", record("Alice Brown").getPincode());
        JsonNode uploaded = StubServers.recorder().account(Host.ACCOUNT).path("employees").path(record("Alice Brown").getUuid());
        assertEquals("Alice Brown", uploaded.path("name").asText());
    }

    /** The day's punches of one employee as the database holds them. */
    private static long[] punchesInDb(String name, int day) {
        long[] found = null;
        List<Employee>[] result = new List[1];
        AsyncDatabase.getInstance().loadRecords(day, list -> result[0] = list);
        assertTrue(Host.waitFor(() -> result[0] != null, 5000));
        for (Employee e : result[0]) {
            if (name.equals(e.getName())) found = new long[] {e.getPunchTime(0), e.getPunchTime(1)};
        }
        return found == null ? new long[2] : found;
    }

    /** Sets a time in the admin punch log's time dialog for one cell of the first row and confirms it. */
    private static void punchCell(ListView list, int cellId, boolean delete, int hour, int minute) {
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(cellId).performClick();
        CustomTimeDialog time = (CustomTimeDialog) ShadowDialog.getLatestDialog();
        if (delete) {
            time.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        } else {
            ViewGroup pickers = (ViewGroup) ((ViewGroup) time.findViewById(android.R.id.custom)).getChildAt(0);
            ((NumberPicker) pickers.getChildAt(0)).setValue(hour);
            ((NumberPicker) pickers.getChildAt(2)).setValue(minute);
            time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        Host.idle();
        ok((AlertDialog) ShadowDialog.getLatestDialog());
    }

    /** The admin adds two punches of today, deletes one, and the log goes to Downloads as CSV on leaving. */
    @Test
    public void adminPunchLogAddsDeletesAndExports() throws Exception {
        mainScreen(1);
        typePassword(tapSettings(), Host.PASSWORD);
        addEmployee("Alice");
        open(R.string.dialog_admin_submenu_show_log);
        View log = main.findViewById(R.id.PunchLogView);
        ListView list = log.findViewById(R.id.lstValidEmployee);
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 1, 5000));
        Calendar now = Calendar.getInstance();
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        int day = AppUtil.getDayNumber(now.getTimeInMillis(), 0);
        punchCell(list, R.id.txtLogViewType1, false, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        punchCell(list, R.id.txtLogViewType2, false, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        assertTrue(Host.waitFor(() -> punchesInDb("Alice", day)[1] == now.getTimeInMillis(), 5000));
        punchCell(list, R.id.txtLogViewType2, true, 0, 0);
        assertTrue(Host.waitFor(() -> punchesInDb("Alice", day)[1] == 0, 5000));
        assertEquals(now.getTimeInMillis(), punchesInDb("Alice", day)[0]);

        File csv = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "timeclock_data.csv");
        csv.delete();
        log.findViewById(R.id.imgBtnBack).performClick();
        String row = "Alice,," + new SimpleDateFormat("yyyy-MM-dd,yyyy-MM-dd'T'HH:mm", Locale.US).format(now.getTime()) + ",,,,,";
        assertTrue(Host.waitFor(() -> read(csv).contains(row), 5000));
        assertEquals(View.GONE, log.getVisibility());
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** Every admin menu entry opens its screen (or app), and Back from a screen returns to the menu. */
    @Test
    @Config(qualifiers = "ja-rJP-w1280dp-h800dp-land")
    public void adminMenuOpensEachEntry() {
        mainScreen(0);
        typePassword(tapSettings(), Host.PASSWORD);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<Integer> labels = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) labels.add(((AdminMenu.MenuItem) items.getAdapter().getItem(i)).labelResId);
        assertTrue(labels.contains(R.string.dialog_admin_submenu_config_twitter));
        View modal = main.findViewById(R.id.ModalBackground);
        for (int label : labels) {
            open(label);
            Intent app = shadowOf(main).getNextStartedActivity();
            if (app != null) {
                assertEquals(View.GONE, modal.getVisibility());
                typePassword(tapSettings(), Host.PASSWORD);
                continue;
            }
            assertEquals(main.getString(label), View.VISIBLE, modal.getVisibility());
            Host.waitFor(() -> main.findViewById(R.id.ProcessingDialog).getVisibility() != View.VISIBLE, 5000);
            main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            Host.idle();
            assertTrue(main.getString(label), Host.waitFor(AdminMenu::isShowing, 5000));
        }
    }
}
