/*
 * Drives MainService, the foreground service MainActivity starts, through its timed jobs: the
 * ongoing notification, battery status in the debug info, auto-selection of a punch, the
 * date-change log entry, the log mail sent after a day spent offline, clock sync, and the licence
 * refusal that exports a CSV. setUp fixes the tablet clock, builds the service from the intent
 * MainActivity started and lists it as running. clockOn jumps the clock and then advances the
 * looper a minute so the service reacts to the change. Results are read back from the record log,
 * the mail outbox files, dialogs and NtpClient's busy flag.
 */
package com.jalmeno.kokotime_recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.jalmeno.kokotime_recorder.api.NtpClient;
import com.jalmeno.kokotime_recorder.data.AsyncDatabase;
import com.jalmeno.kokotime_recorder.data.Employee;
import com.jalmeno.kokotime_recorder.data.Organization;
import com.jalmeno.kokotime_recorder.data.TimeRecord;
import com.jalmeno.kokotime_recorder.dialog.RecordRepository;
import com.jalmeno.kokotime_recorder.service.MainService;
import com.jalmeno.kokotime_recorder.util.AppUtil;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.TimeInfo;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import stubserver.MailProxy;

/** The background service and the licence check. The service's package reads the tablet's clock from the looper clock, so the test can move it on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = {LocalSockets.Server.class, LocalSockets.Client.class},
        instrumentedPackages = "com.jalmeno.kokotime_recorder.service")
public class ServiceJobsTest {
    @Rule
    public final TestRule servers = Host.servers();
    // Durations in milliseconds; DAY is 24 × 3,600,000 = 86,400,000.
    private static final long MINUTE = 60_000L, HOUR = 3_600_000L, DAY = 86_400_000L;
    private final Host host = new Host();
    private MainActivity main;
    private MainService service;

    @Before
    public void up() throws Exception {
        // each test is a new process: no database handle or clock sync left from the one before
        ReflectionHelpers.setStaticField(AsyncDatabase.class, "instance", null);
        // busy is set back to false so the waits on NtpClient.isBusy() start from an idle client.
        ReflectionHelpers.setStaticField(NtpClient.class, "busy", false);
    }

    /** First setup; the system starts the service MainActivity asks for and lists it as running. */
    private void setUp() {
        // the tablet's clock: noon tomorrow, so an hour on never crosses midnight
        Calendar noon = Calendar.getInstance();
        // Only the hour and minute are fixed; the seconds keep their current value, so the next
        // minute boundary can be less than 60 s away.
        noon.add(Calendar.DATE, 1);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        SystemClock.setCurrentTimeMillis(noon.getTimeInMillis());
        // The clock is set before setup, so everything setup stores carries tomorrow's date.
        main = (MainActivity) host.setUpTablet(0);
        // The service is built from the intent MainActivity passed to startService, then created
        // and given onStartCommand with flags 0 and start id 1, as the system would do.
        service = Robolectric.buildService(MainService.class, shadowOf(host.app).getNextStartedService()).create().startCommand(0, 1).get();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(host.app, MainService.class);
        // With this one entry set, ActivityManager reports MainService as running to any code that
        // asks for running services.
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    private void mainScreen() {
        setUp();
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.Main).getVisibility() == View.VISIBLE, 10000));
    }

    /** Moves the tablet's clock on, then lets it run into the next minute so the service ticks. */
    private static void clockOn(long millis) {
        // ShadowSystem.currentTimeMillis reads the shadowed wall clock, so millis is added to the
        // time set in setUp and not to real time.
        SystemClock.setCurrentTimeMillis(ShadowSystem.currentTimeMillis() + millis);
        Host.advance(MINUTE);
    }

    /** An employee whose punch at the given time is stored. */
    private static void punched(String name, long time) {
        Employee e = new Employee();
        e.initNew(null, name, "");
        // The punch goes into slot 0 of the day number AppUtil.getDayNumber gives for time under
        // the organization's date edge.
        e.setPunchTimeForDate(AppUtil.getDayNumber(time, Organization.getInstance().getDateEdge()), 0, time);
        boolean[] done = {false};
        AsyncDatabase.getInstance().insertRecord(e, null);
        // insertRecord gets no callback. The updateRecord callback, queued after it, sets done
        // only when that write reports success; otherwise the wait fails after 5 s.
        AsyncDatabase.getInstance().updateRecord(e, ok -> done[0] = ok);
        assertTrue(Host.waitFor(() -> done[0], 5000));
    }

    private static boolean logged(int text) {
        // Removing %s leaves the message's fixed text, which is matched as a prefix of each
        // record's name; a null record list counts as not logged.
        String start = RuntimeEnvironment.getApplication().getString(text).replace("%s", "");
        List<TimeRecord> records = RecordRepository.getInstance().loadRecords();
        return records != null && records.stream().anyMatch(r -> r.getName().startsWith(start));
    }

    @Test
    public void serviceTicksSelectsAndChecksLicenceOnNewDay() throws Exception {
        mainScreen();
        Host.createSurface(main.findViewById(R.id.mainFlashMockSurfaceView));
        assertTrue(Host.waitFor(() -> main.getActionPanel().isInitialized(), 5000));
        // Half a second of looper time lets the service post its foreground notification before it
        // is read.
        Host.advance(500);
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Status 2 is BatteryManager's charging value and plugged 1 is AC; the tail of the debug
        // info echoes status, level and plug as :S2:L57:P1.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, 2)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_PLUGGED, 1));
        // Idling delivers the sticky broadcast to the service's receiver before the debug info is
        // read.
        Host.idle();
        assertTrue(MainService.getDebugInfo().endsWith(":S2:L57:P1"));

        // the administrator sets punch 1 to be selected at the next minute
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(ShadowSystem.currentTimeMillis() + MINUTE);
        Organization org = Organization.getInstance();
        boolean[] on = org.getAutoSelectEnabled();
        long[] at = org.getAutoSelectTimes();
        on[1] = true;
        // The selection time is milliseconds since midnight; for example, 12:01 gives (12·3600 +
        // 1·60)·1000 = 43,260,000.
        at[1] = (next.get(Calendar.HOUR_OF_DAY) * 3600 + next.get(Calendar.MINUTE) * 60) * 1000L;
        org.setAutoSelectEnabled(on);
        org.setAutoSelectTimes(at);
        org.save();
        // The settings are saved first; reloadOrganizationData(true) then makes the running
        // service pick them up.
        service.reloadOrganizationData(true);
        // One minute on reaches the chosen time, and the panel is then expected to show punch 1.
        Host.advance(MINUTE);
        assertTrue(Host.waitFor(() -> main.getActionPanel().getValue() == 1, 3000));

        // midnight: the day's log entry, then the licence check the stand-in refuses shuts the app down
        clockOn(DAY);
        assertTrue(Host.waitFor(() -> logged(R.string.log_message_date_change), 5000));
        Intent[] shutdown = {null};
        // The shutdown arrives as an activity intent started on the application; the assignment
        // inside the lambda keeps it so its action can be checked.
        assertTrue(Host.waitFor(() -> (shutdown[0] = shadowOf(host.app).getNextStartedActivity()) != null, 10000));
        assertEquals("android.intent.action.ACTION_SHUTDOWN", shutdown[0].getAction());
        // The intent is handed to the running MainActivity through onNewIntent, between pause and
        // resume, as the system delivers it.
        host.controllerOf(main).pause().newIntent(shutdown[0]).resume();
        // Both must hold: the activity is finishing and the service has stopped itself.
        assertTrue(Host.waitFor(() -> main.isFinishing() && shadowOf(service).isStoppedBySelf(), 5000));
    }

    @Test
    public void logMailGoesOutAfterOfflineDateChange() throws Exception {
        mainScreen();
        punched("Hanako", System.currentTimeMillis() - DAY);
        String to = "daily-log@mail.example";
        Organization org = Organization.getInstance();
        org.setMailSendMailAddr(to);
        org.save();
        service.reloadOrganizationData(true);
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the date change below happens offline; the saved NetworkInfo is
        // restored afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        clockOn(DAY);
        assertTrue(Host.waitFor(() -> logged(R.string.log_message_date_change), 5000));
        shadowOf(cm).setActiveNetworkInfo(network);
        // An hour later, and online again, the service is expected to start the log mail; the 30 s
        // wait allows for that.
        clockOn(HOUR);
        assertTrue(Host.waitFor(() -> logged(R.string.log_message_start_log_mail), 30000));
        File[] mail = {null};
        // The mail file can appear after the log entry, so the outbox is polled until a file
        // addressed to the target turns up.
        assertTrue(Host.waitFor(() -> (mail[0] = mailTo(to)) != null, 10000));
        String text = read(mail[0]);
        // The whole mail text is the failure message, so a failed check shows what was sent.
        assertTrue(text, text.contains("X-Attachment: "));
    }

    private static File mailTo(String to) {
        // listFiles returns null when the outbox can't be listed, and that case is treated as an
        // empty outbox.
        File[] files = MailProxy.outbox().listFiles((d, n) -> n.endsWith(".txt"));
        for (File f : files == null ? new File[0] : files) {
            // The address is matched inside angle brackets, the form it takes in a header such as
            // Name <address>.
            if (read(f).contains("<" + to + ">")) return f;
        }
        return null;
    }

    private static String read(File f) {
        try {
            // The file is decoded with the platform charset; an IOException gives "", so mailTo
            // skips that file instead of throwing.
            return new String(Files.readAllBytes(f.toPath()));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    @Test
    public void clockSyncFailsWithoutNtpServerAndRecovers() {
        mainScreen();
        // The test waits out the sync started at startup, so the sync triggered by TIME_CHANGED
        // can be seen starting on its own.
        assertTrue(Host.waitFor(() -> !NtpClient.isBusy(), 5000));
        Host.idle();
        host.app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // Runs at most five main-looper tasks and stops as soon as the broadcast has started a
        // sync.
        for (int i = 0; i < 5 && !NtpClient.isBusy(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(NtpClient.isBusy());
        assertTrue(Host.waitFor(() -> !NtpClient.isBusy(), 5000));
        // a reply without timestamps has no offset: it counts as 0, so a sync that got one ends too
        assertEquals(0L, NtpClient.computeOffset(new TimeInfo(new NtpV3Impl(), System.currentTimeMillis())));
    }

    @Test
    public void refusedLicenceExportsCsvToDownloads() throws Exception {
        setUp();
        // timeclock_data.csv in the shadowed public Downloads directory is where the export is
        // expected.
        File csv = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "timeclock_data.csv");
        String notice = host.app.getString(R.string.server_check_tarminalid_error);
        assertTrue(Host.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The notice counts as shown only when the latest dialog exists, has a textView, and
            // that view holds exactly the notice text.
            return d != null && d.findViewById(R.id.textView) != null && notice.equals(((TextView) d.findViewById(R.id.textView)).getText().toString());
        }, 10000));
        // isFile stays false until the export has written the file.
        assertTrue(Host.waitFor(csv::isFile, 5000));
    }
}
