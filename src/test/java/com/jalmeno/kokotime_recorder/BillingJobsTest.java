/*
 * Robolectric tests drive the app as a tablet through Host: each test sets up a new account and
 * then covers in-app purchases, the config report mailed at the first punch, the crash log and the
 * exit from the notification. Most tests call mainScreen first, because it fills the shared main
 * and service fields that the helpers and assertions use. The servers rule starts the stub servers
 * before each test and clears the store's owned purchases afterwards. Results are checked in the
 * app's database, the stub recorder server's account JSON, the mail proxy outbox and the app's
 * files directory, always by polling with Host.waitFor so that background work can post back to
 * the main looper.
 */
package com.jalmeno.kokotime_recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.fasterxml.jackson.databind.JsonNode;
import com.jalmeno.kokotime_recorder.data.AesCrypto;
import com.jalmeno.kokotime_recorder.data.KokoTimeDatabase;
import com.jalmeno.kokotime_recorder.dialog.AdminMenu;
import com.jalmeno.kokotime_recorder.service.MainService;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.view.scene.Node;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import stubserver.MailProxy;
import stubserver.StubServers;

/** Purchases and pending-data upload, config report, crash log, exit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = {LocalSockets.Server.class, LocalSockets.Client.class})
public class BillingJobsTest {
    @Rule
    public final TestRule servers = Host.servers();
    // JUnit creates a new test instance for each test, so a new Host wipes the app's data
    // directory and resets its singletons before every test.
    private final Host host = new Host();
    private MainActivity main;
    private MainService service;



    /** First setup in key mode without photos; the system starts the service; the main screen is up. */
    private void mainScreen() {
        main = (MainActivity) host.setUpTablet(2);
        // The cast assumes that MainService is the first service the app started.
        service = (MainService) host.startServices().get(0);
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.Main).getVisibility() == View.VISIBLE, 10000));
        // The surface is created before the action panel is awaited and before any touch, because
        // openAdminMenu and the punch test send their touches to this surface.
        Host.createSurface(main.findViewById(R.id.mainFlashMockSurfaceView));
        assertTrue(Host.waitFor(() -> main.getActionPanel().isInitialized(), 5000));
    }

    private static String text(Dialog d) {
        View v = d.findViewById(R.id.textView);
        // A dialog without this view yields an empty string, so the predicates simply fail to
        // match instead of throwing.
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    /** Admin menu, add employee, name, confirm; waits until the menu is back. */
    private void addEmployee(String name) {
        Host.openAdminMenu(main, R.string.dialog_admin_submenu_user_add);
        View setup = main.findViewById(R.id.EmployeSetup);
        ((EditText) setup.findViewById(R.id.UserNameTextView)).setText(name);
        setup.findViewById(R.id.SubmitButton).performClick();
        Host.awaitDialog(Host.titled(R.string.view_user_add_confirmation_title)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String added = main.getString(R.string.view_user_add_message);
        // The confirmation message dialog must appear before the admin menu is awaited, which
        // proves the employee was stored.
        Host.awaitDialog(d -> added.equals(text(d)));
        assertTrue(Host.waitFor(AdminMenu::isShowing, 5000));
    }

    /** Past the 5 free employees the store refuses the purchase; a purchase owned in the store is committed, uploaded and consumed. */
    @Test
    public void purchaseRefusedThenOwnedPurchaseCommitted() throws Exception {
        mainScreen();
        // Five employees fill the free quota, so the next add entry shows the purchase view
        // instead of the setup view.
        for (int i = 1; i <= 5; i++) addEmployee("Staff " + i);
        assertTrue(service.getRecordCount() == 5 && service.getRecords().stream().allMatch(e -> e.isNewEmployee()));
        Host.openAdminMenu(main, R.string.dialog_admin_submenu_user_add);
        View buy = main.findViewById(R.id.EmployePurchase);
        assertTrue(Host.waitFor(() -> buy.getVisibility() == View.VISIBLE, 5000));
        assertEquals(View.GONE, main.findViewById(R.id.EmployeSetup).getVisibility());
        buy.findViewById(R.id.EmployePurchaseAddOneButton).performClick();
        String refused = main.getString(R.string.billing_result_billing_unavailable);
        Host.awaitDialog(d -> refused.equals(text(d)));
        // The refused purchase leaves no stored purchase and no new record.
        assertTrue(new KokoTimeDatabase(host.app).selectAllPurchases().isEmpty() && service.getRecordCount() == 5);

        List<Purchase> owned = new ArrayList<>();
        // The purchase has an empty signature; its token tok-1 is the key looked up on the
        // recorder server below.
        owned.add(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"ten.person.sku\",\"purchaseToken\":\"tok-1\",\"purchaseState\":0,\"quantity\":1}", ""));
        BillingClient.ownedPurchases.put("inapp", owned);
        assertTrue(Host.waitFor(AdminMenu::isShowing, 5000));
        Host.openAdminMenu(main, R.string.dialog_admin_submenu_user_add);
        // The test treats the owned list becoming empty as the sign that the purchase was
        // consumed.
        assertTrue(Host.waitFor(() -> owned.isEmpty(), 10000));
        List<com.jalmeno.kokotime_recorder.data.Purchase> stored = new KokoTimeDatabase(host.app).selectAllPurchases();
        assertEquals(1, stored.size());
        // The stored quantity is 10 for the ten-person SKU, not the purchase's own quantity of 1.
        assertEquals(10, stored.get(0).getQuantity());
        JsonNode uploaded = StubServers.recorder().account(Host.ACCOUNT).path("purchases").path("tok-1");
        assertEquals("ten.person.sku", uploaded.path("productId").asText());
    }

    /** The first punch mails the encrypted config report to support through the mail proxy. */
    @Test
    public void configReportMailedAtFirstPunch() throws Exception {
        // Starts one second in the past so that the mail file written during this test passes the
        // lastModified filter even with coarse timestamps; older outbox files are skipped.
        long since = System.currentTimeMillis() - 1000;
        mainScreen();
        addEmployee("Staff 1");
        // Closes the dialog left showing by addEmployee.
        ShadowDialog.getLatestDialog().cancel();
        Node pins = main.getActionPanel().children.get(10);
        View surface = main.findViewById(R.id.mainFlashMockSurfaceView);
        // The tap point is 140,80 in the node's units, scaled to screen pixels; with a scale of 2
        // it lands 280,160 from the node's screen origin.
        float x = pins.screenX + 140 * pins.matrixScaleX, y = pins.screenY + 80 * pins.matrixScaleY;
        long t = SystemClock.uptimeMillis();
        // A down event followed 50 ms later by an up event at the same point forms a tap.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        View grid = main.findViewById(R.id.SelectionView);
        assertTrue(Host.waitFor(() -> grid.getVisibility() == View.VISIBLE, 5000));
        grid.findViewWithTag("0").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.SubmitButton).performClick();
        // A one-element array lets the lambda hand the matched mail back.
        String[] mail = {null};
        assertTrue(Host.waitFor(() -> {
            File[] all = MailProxy.outbox().listFiles();
            // listFiles returns null when the outbox does not exist yet, which is treated as no
            // mail.
            for (File f : all == null ? new File[0] : all) {
                try {
                    String m = f.lastModified() >= since ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
                    if (m.contains("Subject: support_mail")) mail[0] = m;
                } catch (java.io.IOException e) {
                    // BooleanSupplier cannot throw checked exceptions, so the IOException is
                    // wrapped.
                    throw new IllegalStateException(e);
                }
            }
            return mail[0] != null;
        }, 10000));
        Properties keys = new Properties();
        keys.load(getClass().getResourceAsStream("/crypto.properties"));
        // The mail body starts after the first blank line; it is Base64 text, decoded and then
        // decrypted with AES-128 using the password and salt from the test resource.
        byte[] report = AesCrypto.decrypt(128, keys.getProperty("report.password"), keys.getProperty("report.salt"),
                Base64.getDecoder().decode(mail[0].substring(mail[0].indexOf("\n\n") + 2).trim()));
        String text = new String(report, "UTF-8");
        // The report holds key:value lines; the employee count is 1 because one employee was
        // added.
        assertTrue(text, text.contains("\nUUID:" + AppPrefs.getInstance().getApplicationUuid() + "\n") && text.contains("\nEMPLOYEE.COUNT:1\n"));
    }

    /** An uncaught exception on any thread is written to ex.log. */
    @Test
    public void uncaughtExceptionWrittenToExLog() throws Exception {
        // Only the tablet setup is needed here; no service or surface is involved.
        main = (MainActivity) host.setUpTablet(2);
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("crash probe");
        }, "worker-x");
        thread.start();
        // The uncaught-exception handler runs on the dying thread, so join guarantees the log was
        // written before it is read.
        thread.join();
        String log = new String(Files.readAllBytes(new File(main.getFilesDir(), "ex.log").toPath()), "UTF-8");
        assertTrue(log, log.contains("thread=worker-x") && log.contains("IllegalStateException: crash probe") && log.contains("at com.jalmeno"));
    }

    /** The notification's exit asks first; cancel keeps running, OK sends EXIT over the local socket and finishes. */
    @Test
    public void notificationExitStopsServiceAndActivity() throws Exception {
        mainScreen();
        AlertDialog ask = shutdownFromNotification();
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.advance(1000);
        // After the cancel, and with a second of looper time gone by, neither the activity nor the
        // service has stopped.
        assertFalse(main.isFinishing() || shadowOf(service).isStoppedBySelf());
        // The first dialog was dismissed, so the notification is tapped again to get a new one.
        shutdownFromNotification().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> main.isFinishing() && shadowOf(service).isStoppedBySelf(), 5000));
    }

    /** Taps the service's ongoing notification: the system brings the singleTask MainActivity back with its intent. */
    private AlertDialog shutdownFromNotification() throws Exception {
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        // A singleTask activity gets the intent through onNewIntent between pause and resume, as
        // the system delivers it.
        host.controllerOf(main).pause().newIntent(intent).resume();
        // The exit dialog is recognised by its message, not by its title.
        return Host.awaitDialog(d -> main.getString(R.string.application_exit).contentEquals(shadowOf(d).getMessage()));
    }
}
