/*
 * Tests key-mode punching, an employee's own punch log, setting a mail address, and the
 * notifications a punch sends. Each test sets up through mainScreen, stores employees directly
 * with AsyncDatabase, and drives the UI by tapping at points relative to scene nodes read from the
 * action panel by reflection, by handing tag intents to onNewIntent, and by clicking views in the
 * selection grid and PIN pad. Results are read from the Employee objects, from photo files under
 * the public Pictures folder, from the mail proxy's outbox filtered by this test's start time, and
 * from the tweet outbox file.
 */
package com.jalmeno.kokotime_recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmeno.kokotime_recorder.data.AsyncDatabase;
import com.jalmeno.kokotime_recorder.data.Employee;
import com.jalmeno.kokotime_recorder.data.Organization;
import com.jalmeno.kokotime_recorder.service.MainService;
import com.jalmeno.kokotime_recorder.util.Sha256Utils;
import com.jalmeno.kokotime_recorder.view.scene.Node;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import stubserver.MailProxy;
import stubserver.StubServers;
import twitter.TwitterClient;

/** Punch in key mode, the employee's own log, mail address setting, punch notifications. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class PunchJobsTest {
    @Rule
    public final TestRule servers = Host.servers();
    /**
     * Raw tag id; employee() stores its double SHA-256 as the card key.
     */
    private static final byte[] TAG = {1, 2, 3, 4};
    private final Host host = new Host();
    /**
     * mailTo skips outbox files last modified more than a second before this, so mails from
     * earlier tests don't match.
     */
    private final long start = System.currentTimeMillis();
    private MainActivity main;



    /** First setup with the card-reader-mode choice, the service the system starts, the display's surface. */
    private void mainScreen(int readerMode) {
        main = (MainActivity) host.setUpTablet(readerMode);
        host.startServices();
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.Main).getVisibility() == View.VISIBLE, 10000));
        Host.createSurface(main.findViewById(R.id.mainFlashMockSurfaceView));
        // Also waits for pinSelector's scale to be above 0, because tap multiplies its offsets by
        // that scale and a scale of 0 would put every tap at the node's origin.
        assertTrue(Host.waitFor(() -> main.getActionPanel().isInitialized() && node("pinSelector").matrixScaleX > 0, 5000));
    }

    private static void frontCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers camera 0 as front-facing; the key-mode test then checks that id 0 was the one
        // opened.
        ShadowCamera.addCameraInfo(0, front);
    }

    /** An employee as UserAddDialog stores one (card: the built-in reader's id of the tag). */
    private static Employee employee(String name, byte[] tag, String pin, String mail) {
        Employee e = new Employee();
        // A null tag stores no card key; otherwise the key is SHA-256 applied twice to the tag id.
        e.initNew(tag == null ? null : Sha256Utils.sha256Digest(Sha256Utils.sha256Digest(tag)), name, "");
        e.setPincode(pin);
        e.setMail(mail);
        boolean[] done = {false};
        AsyncDatabase.getInstance().insertRecord(e, () -> done[0] = true);
        assertTrue(Host.waitFor(() -> done[0], 5000));
        return e;
    }

    private Node node(String field) {
        // Reads a private field of the action panel by its name, so a renamed field fails here at
        // run time.
        return ReflectionHelpers.getField(main.getActionPanel(), field);
    }

    /** Touches the main screen at a point of a scene node (design units). */
    private void tap(String field, float dx, float dy) {
        Node node = node(field);
        View surface = main.findViewById(R.id.mainFlashMockSurfaceView);
        long t = SystemClock.uptimeMillis();
        // Offsets are in design units: at scale 1, tap("pinSelector", 140, 80) lands 140 px right
        // and 80 px below the node's screen origin; at scale 0.5, 70 and 40.
        float x = node.screenX + dx * node.matrixScaleX, y = node.screenY + dy * node.matrixScaleY;
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void touchCard(byte[] tag) {
        // Delivered straight to onNewIntent, with only EXTRA_ID and no Tag object.
        host.controllerOf(main).newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, tag));
    }

    /** Picks the employee in the selection grid and types the PIN, if any. */
    private void pick(String name, String pin) {
        View grid = main.findViewById(R.id.SelectionView);
        assertTrue(Host.waitFor(() -> grid.getVisibility() == View.VISIBLE, 5000));
        // Grid cells carry tags "0", "1" and so on; the loop stops at the first missing tag and
        // clicks every cell whose name text matches.
        for (int i = 0; grid.findViewWithTag(String.valueOf(i)) != null; i++) {
            View cell = grid.findViewWithTag(String.valueOf(i));
            if (name.contentEquals(((TextView) cell.findViewById(R.id.txtSelectionName)).getText())) cell.performClick();
        }
        View pad = main.findViewById(R.id.PincodeView);
        for (char c : pin.toCharArray()) {
            // Each digit is pressed through the button whose id name is imgBtn plus the character,
            // e.g. '1' gives imgBtn1.
            pad.findViewById(main.getResources().getIdentifier("imgBtn" + c, "id", main.getPackageName())).performClick();
        }
        // Runs Host.advance(700) before the caller checks what the PIN led to.
        Host.advance(700);
    }

    private void punchWithPhoto(String name) {
        // This point on pinSelector selects punch 0, as punchLogByMonthAndWeek confirms through
        // getValue.
        tap("pinSelector", 140, 80);
        pick(name, "");
        View photo = main.findViewById(R.id.SelectionPicturedDialog);
        assertTrue(Host.waitFor(() -> photo.getVisibility() == View.VISIBLE, 5000));
        // The camera view needs a surface before the photo is submitted.
        Host.createSurface(main.findViewById(R.id.viewCamera));
        photo.findViewById(R.id.SubmitButton).performClick();
    }

    private static File photo(long time) {
        // Photos are named by punch time in milliseconds under Pictures/timeclock.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "timeclock/" + time + ".jpg");
    }

    private static String hhmm(long time) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(time));
    }

    /** The text of the latest mail the mail proxy delivered to the address during this test, or "". */
    private String mailTo(String address) {
        // listFiles returns null when the outbox folder is missing, which the loop treats as no
        // mail.
        File[] mails = MailProxy.outbox().listFiles((d, n) -> n.endsWith(".txt"));
        String found = "";
        for (File f : mails == null ? new File[0] : mails) {
            String text = read(f);
            // The address must appear as "<address>" followed directly by a newline; among several
            // matches the one listed last is kept.
            if (f.lastModified() >= start - 1000 && text.contains("<" + address + ">\n")) found = text;
        }
        return found;
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static String toast(Dialog d) {
        // Reads the message view of a dialog-style notice; a null dialog gives "".
        return d == null ? "" : String.valueOf(((TextView) d.findViewById(R.id.textView)).getText());
    }

    /** Today's row of the shown log (scrolled into view) shows the punch time in the first punch column. */
    private static TextView punchCell(ListView list, long time) {
        // Finds today's row by day-of-month text among the visible children only, then requires
        // the first punch column to show the time as HH:mm.
        String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (today.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.txtLogViewDay)).getText())) {
                TextView cell = list.getChildAt(i).findViewById(R.id.txtLogViewType1);
                assertEquals(hhmm(time), String.valueOf(cell.getText()));
                return cell;
            }
        }
        throw new AssertionError("no row for today");
    }

    /** Key mode (card reader "don't use"): punch button, selection grid, PIN pad, photo, punch recorded. */
    @Test
    public void keyModePunchWithPinAndPhoto() throws Exception {
        frontCamera();
        mainScreen(1);
        Employee e = employee("Hanako", null, "1234", "");
        // Put into the photo folder before punching, so the folder already holds a file whose name
        // isn't a punch time.
        File stray = new File(photo(0).getParentFile(), "notes.jpg"); // a picture the app did not take
        stray.getParentFile().mkdirs();
        assertTrue(stray.createNewFile());
        tap("pinSelector", 140, 80);
        // A wrong PIN shows the pin_differ_error toast, and the grid pick is repeated with the
        // right one.
        pick("Hanako", "1111");
        assertEquals(main.getString(R.string.pin_differ_error), ShadowToast.getTextOfLatestToast());
        pick("Hanako", "1234");
        View photo = main.findViewById(R.id.SelectionPicturedDialog);
        assertTrue(Host.waitFor(() -> photo.getVisibility() == View.VISIBLE, 5000));
        Host.createSurface(main.findViewById(R.id.viewCamera));
        // The front camera registered by frontCamera is the one opened.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Camera camera = ReflectionHelpers.getField(main.findViewById(R.id.viewCamera), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // width × height × 3 / 2 is the size of a YUV 4:2:0 preview frame, e.g. 460800 bytes at
        // 640x480.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Every byte set to 200 gives an even, non-black image, so a non-black pixel in the saved
        // JPEG shows this frame was used.
        java.util.Arrays.fill(frame, (byte) 200);
        shadowOf(camera).invokePreviewCallback(frame);
        photo.findViewById(R.id.SubmitButton).performClick();
        // Waits for both the punch time and the photo file named after it.
        assertTrue(Host.waitFor(() -> e.getPunchTime(0) != 0 && photo(e.getPunchTime(0)).isFile(), 5000));
        long time = e.getPunchTime(0);
        byte[] jpeg = Files.readAllBytes(photo(time).toPath());
        assertTrue(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(10, 10) != Color.BLACK); // the camera's frame
        // recorded in the database: the employee's own log (log button, then the employee) shows it with its photo
        tap("logButton", 100, 40);
        pick("Hanako", "1234");
        // Confirms the dialog that follows the PIN by its submit button before the log opens.
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.SubmitButton) != null, 3000));
        ShadowDialog.getLatestDialog().findViewById(R.id.SubmitButton).performClick();
        ListView list = main.findViewById(R.id.lstAction);
        assertTrue(Host.waitFor(() -> list.getCount() > 0, 5000));
        punchCell(list, time).performClick();
        // Tapping the punch cell opens a dialog whose title starts with the first punch name.
        assertTrue(String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle()).startsWith(Organization.getInstance().getPunchNames()[0]));
    }

    /** Log button then card: the employee's punches by month and by week, from the local database. */
    @Test
    public void punchLogByMonthAndWeek() {
        mainScreen(0);
        Employee e = employee("Taro", TAG, "", "");
        tap("pinSelector", 140, 80);
        // Value 0 means the first punch slot is selected before the card is touched.
        assertTrue(Host.waitFor(() -> main.getActionPanel().getValue() == 0, 3000));
        touchCard(TAG);
        assertTrue(Host.waitFor(() -> e.getPunchTime(0) != 0, 3000));
        // The condition is never true, so this just waits the full 3 s.
        Host.waitFor(() -> false, 3000); // the same card is ignored for 3 s
        tap("logButton", 100, 40);
        // -2 is the log mode, so the next card opens that employee's log.
        assertTrue(Host.waitFor(() -> main.getActionPanel().getValue() == -2, 3000));
        touchCard(TAG);
        View log = main.findViewById(R.id.UserPunchLog);
        ListView list = log.findViewById(R.id.lstAction);
        assertTrue(Host.waitFor(() -> log.getVisibility() == View.VISIBLE && list.getCount() > 0, 5000));
        // The month view has one row per day of the current month, e.g. 30 for a 30-day month.
        assertEquals(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH), list.getCount());
        punchCell(list, e.getPunchTime(0));
        log.findViewById(R.id.textMonth).performClick();
        // Clicking the month label switches to a week of 7 rows.
        assertTrue(Host.waitFor(() -> list.getCount() == 7, 5000));
        punchCell(list, e.getPunchTime(0));
        log.findViewById(R.id.imgBtnMonthBack).performClick();
        assertTrue(Host.waitFor(() -> list.getCount() == 0, 5000)); // a week without punches has no rows
        log.findViewById(R.id.imgBtnBack).performClick();
        assertEquals(View.GONE, log.getVisibility());
        // Offsets 0 and -20 from enterRoomLabel hit the notice text rather than the label's own
        // origin.
        tap("enterRoomLabel", 0, -20); // the words of the card reader notice open the admin sign-in
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.AdminAuth).getVisibility() == View.VISIBLE, 3000));
    }

    /** Mail button then card: the address is saved, then the registration mail goes through the mail proxy. */
    @Test
    public void mailAddressSetting() throws Exception {
        mainScreen(0);
        Employee e = employee("Jiro", TAG, "", "");
        tap("mailButton", 100, 40);
        // -3 is the mail mode, so the next card opens that employee's mail form.
        assertTrue(Host.waitFor(() -> main.getActionPanel().getValue() == -3, 3000));
        touchCard(TAG);
        View form = main.findViewById(R.id.UserMailSetting);
        assertTrue(Host.waitFor(() -> form.getVisibility() == View.VISIBLE, 5000));
        ((EditText) form.findViewById(R.id.EditTextEmployeeMailAddr)).setText("jiro@mail.example");
        ((EditText) form.findViewById(R.id.EditTextReEmployeeMailAddr)).setText("jiro@mail.exampel");
        form.findViewById(R.id.SubmitButton).performClick();
        // The mismatch message comes with a trailing newline in the notice dialog.
        assertEquals(main.getString(R.string.mailAddr_differ_error) + "\n", toast(ShadowDialog.getLatestDialog()));
        ((EditText) form.findViewById(R.id.EditTextReEmployeeMailAddr)).setText("jiro@mail.example");
        StubServers.stop(); // the mail proxy is unreachable: the address is saved, the mail fails
        form.findViewById(R.id.SubmitButton).performClick();
        String failed = main.getString(R.string.employee_mail_config_mail_send_error);
        // Allows up to 40 s for the send to the stopped proxy to fail.
        assertTrue(Host.waitFor(() -> failed.equals(toast(ShadowDialog.getLatestDialog())), 40000));
        // The in-memory employee already holds the address although sending failed.
        assertEquals("jiro@mail.example", e.getMail());
        StubServers.start();
        // With the proxy back, submitting again sends the mail, and the form closes on success.
        form.findViewById(R.id.SubmitButton).performClick();
        assertTrue(Host.waitFor(() -> form.getVisibility() == View.GONE, 10000));
        // The To line names the employee as name@ the organisation's id string before the address.
        assertTrue(mailTo("jiro@mail.example").contains("To: Jiro@" + Organization.getInstance().getIdString() + " <"));
        List<?>[] stored = {null};
        // Reads the address back from the database itself; the callback fills the holder array.
        AsyncDatabase.getInstance().withDatabase(db -> stored[0] = db.selectAllEmployees());
        assertTrue(Host.waitFor(() -> stored[0] != null, 5000));
        // The first row is checked, as this test stores only one employee.
        assertEquals("jiro@mail.example", ((Employee) stored[0].get(0)).getMail());
    }

    /** A punch mails the employee and tweets with its photo; a punch that can't be saved mails the admin. */
    @Test
    @Config(qualifiers = "ja-rJP-w1280dp-h800dp-land")
    public void punchNotifications() throws Exception {
        frontCamera();
        mainScreen(1);
        Organization.getInstance().setTwitterEnabled(true); // as TwitterSettingsPanel stores a sign-in
        Organization.getInstance().setTwitterToken("token");
        Organization.getInstance().setTwitterSecret("secret");
        // Saving after the token and secret are set lets the punch path find posting enabled.
        Organization.getInstance().save();
        Employee e = employee("Hanako", null, "", "hanako@mail.example");
        punchWithPhoto("Hanako");
        assertTrue(Host.waitFor(() -> e.getPunchTime(0) != 0, 5000));
        // The first punch name followed by a space, as it appears in the mail and the tweet text.
        String punch = Organization.getInstance().getPunchNames()[0] + " ";
        assertTrue(Host.waitFor(() -> mailTo("hanako@mail.example").contains(punch), 10000));
        assertTrue(mailTo("hanako@mail.example").contains(hhmm(e.getPunchTime(0))));
        // The outbox holds JSON-like text whose text field starts with the name and punch name,
        // and whose photo path ends in the punch time plus .jpg.
        java.util.regex.Pattern tweet = java.util.regex.Pattern.compile("\"text\":\"Hanako " + punch + "[^\"]*\",\"photo\":\"[^\"]*" + e.getPunchTime(0) + ".jpg\"");
        assertTrue(Host.waitFor(() -> TwitterClient.outbox.isFile() && tweet.matcher(read(TwitterClient.outbox)).find(), 10000));
        // an employee the service still lists but the database no longer holds: the failure goes to the admin
        Employee lost = new Employee();
        lost.initNew(null, "Lost", "");
        // The service lists this employee although it was never inserted into the database.
        MainService.getInstance().updateRecord(lost);
        punchWithPhoto("Lost");
        // The failed punch is reported by mail to Host.ACCOUNT, naming the employee and the punch.
        assertTrue(Host.waitFor(() -> mailTo(Host.ACCOUNT).contains("Lost " + punch), 10000));
    }
}
