package com.jalmeno.kokotime_recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalmeno.kokotime_recorder.api.ServerClient;
import com.jalmeno.kokotime_recorder.data.AsyncDatabase;
import com.jalmeno.kokotime_recorder.data.DatabaseHelper;
import com.jalmeno.kokotime_recorder.data.Employee;
import com.jalmeno.kokotime_recorder.data.KokoTimeDatabase;
import com.jalmeno.kokotime_recorder.data.Organization;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServers;

/** App start and permission screen, first setup, restore and move, legacy database conversion. */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {

    @Before
    public void up() throws Exception {
        newProcess();
        StubServers.start();
    }

    /** The app's singletons start empty, as in a new process. */
    private static void newProcess() {
        Organization.reset();
        ReflectionHelpers.setStaticField(AsyncDatabase.class, "instance", null);
    }

    @After
    public void down() {
        StubServers.stop();
    }

    @Test
    public void launcherAsksPermissionsPicksAccountAndOffersFirstSetup() {
        Activity screen = new Host().launch();
        assertTrue(screen instanceof StartupActivity);
        assertEquals(Host.ACCOUNT, AppPrefs.getInstance().getString3("APPS_MAILADDRESS_KEY", ""));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.FirstSetupCreateAccountButton).getVisibility());
    }

    @Test
    public void permissionScreenSendsRefusalsToSettingsAndAsksAgainOnCancel() {
        Intent gate = new Intent(new Host().app, PermissionActivity.class).putExtra("requester", (String) null);
        Activity refused = Robolectric.buildActivity(PermissionActivity.class, gate).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(refused).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        results[0] = PackageManager.PERMISSION_DENIED;
        refused.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(refused).getNextStartedActivity().getAction());
        assertTrue(refused.isFinishing());

        // All granted: the account picker; the picked name is confirmed, and Cancel opens the picker again.
        Host host = new Host();
        Activity asking = host.start(gate);
        shadowOf(host.app).grantPermissions(request.requestedPermissions);
        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[results.length]);
        host.controllerOf(asking).pause().resume(); // the system's permission dialog goes away
        Host.idle();
        Intent picker = shadowOf(asking).getNextStartedActivityForResult().intent;
        // One picker: next (the latest first) is the permission request made at start.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(asking).getNextStartedActivityForResult().intent.getAction());
        shadowOf(asking).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("authAccount", Host.ACCOUNT));
        host.controllerOf(asking).pause().resume();
        Host.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(picker.getAction(), shadowOf(asking).getNextStartedActivityForResult().intent.getAction());
        assertEquals("", AppPrefs.getInstance().getString3("APPS_MAILADDRESS_KEY", ""));
    }

    /** Two accounts on the tablet: the chooser is still offered after the tablet is turned, and the pick is confirmed. */
    @Test
    public void accountChooserOutlivesRotation() {
        Host host = new Host();
        shadowOf(AccountManager.get(host.app)).addAccount(new Account("other@mail.example", "com.google"));
        shadowOf(AccountManager.get(host.app)).addAccount(new Account(Host.ACCOUNT, "com.google"));
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.GET_ACCOUNTS);
        Activity gate = host.start(new Intent(host.app, PermissionActivity.class).putExtra("requester", (String) null));
        Host.idle();
        host.controllerOf(gate).recreate();
        Host.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Host.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(Host.ACCOUNT, AppPrefs.getInstance().getString3("APPS_MAILADDRESS_KEY", ""));
    }

    @Test
    public void firstSetupRegistersTheAccountAndOpensTheMainScreen() {
        Activity main = new Host().setUpTablet(0);
        assertTrue(main instanceof MainActivity);
        JsonNode config = StubServers.recorder().account(Host.ACCOUNT).path("config");
        assertEquals(AppPrefs.getInstance().getString3("APPLICATION_UUID_KEY", ""), config.path("ID").asText());
        assertEquals(AppUtil.getDeviceHash(main), config.path("FINGERPRINT").asText());
        assertEquals(Host.PASSWORD, config.path("ADMINPASS").asText());
        assertTrue(AppPrefs.getInstance().getBoolean2("APPS_SETUPD_KEY", false));
    }

    @Test
    public void initialPasswordNeedsFourTo32CharactersTypedTwice() {
        Activity startup = new Host().launch();
        startup.findViewById(R.id.FirstSetupCreateAccountButton).performClick();
        AlertDialog dialog = Host.awaitDialog(d -> d.findViewById(R.id.EditTextAdminPassword) != null);
        String tooShort = startup.getString(R.string.password_length_error);
        assertEquals(tooShort, tryPassword(dialog, "abc", "abc"));
        assertEquals(tooShort, tryPassword(dialog, "a".repeat(33), "a".repeat(33)));
        assertEquals(startup.getString(R.string.password_differ_error), tryPassword(dialog, "abcd", "abce"));
        assertEquals("", tryPassword(dialog, " abcd ", "abcd"));
        Host.awaitDialog(Host.titled(R.string.view_first_title_card_reader_mode));
        assertEquals("abcd", StubServers.recorder().account(Host.ACCOUNT).path("config").path("ADMINPASS").asText());
    }

    private static String tryPassword(AlertDialog dialog, String password, String again) {
        ((EditText) dialog.findViewById(R.id.EditTextAdminPassword)).setText(password);
        ((EditText) dialog.findViewById(R.id.EditTextReAdminPassword)).setText(again);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        boolean shown = dialog.findViewById(R.id.errMessage).getVisibility() == View.VISIBLE;
        return shown ? ((TextView) dialog.findViewById(R.id.errMessageString)).getText().toString() : "";
    }

    @Test
    public void accountLookupWithoutNetworkEndsTheApp() {
        Host host = new Host();
        Activity startup = host.launch();
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        startup.findViewById(R.id.FirstSetupCreateAccountButton).performClick();
        AlertDialog exit = Host.awaitDialog(Host.titled(R.string.app_name));
        assertEquals(startup.getString(R.string.init_error_network), ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(startup.isFinishing());
        assertNull(StubServers.recorder().account(Host.ACCOUNT));
    }

    @Test
    public void reinstallRestoresTheAccountAndANewTabletTakesItOver() throws Exception {
        new Host().setUpTablet(0);
        String uuid = AppPrefs.getInstance().getString3("APPLICATION_UUID_KEY", "");
        // An employee the tablet uploaded, as PurchaseManager does after one is added.
        Employee employee = new Employee();
        employee.initNew(null, "Hanako", "");
        assertEquals(0, new ServerClient().uploadConfig(Host.ACCOUNT, uuid, new JSONArray().put(employee.buildRecordFor(1).toJson())));

        // Reinstalled on the same tablet: the account is found with this tablet's fingerprint and restored.
        Activity main = setUpAgain(reinstall(null));
        assertTrue(main instanceof MainActivity);
        assertEquals(uuid, AppPrefs.getInstance().getString3("APPLICATION_UUID_KEY", ""));
        assertEquals(uuid, StubServers.recorder().account(Host.ACCOUNT).path("uuid").asText());
        assertEquals("Hanako", new KokoTimeDatabase(main).selectAllEmployees().get(0).getName());

        // Installed on another tablet: the owner agrees to move the account, which gets a new terminal id.
        Host other = reinstall("02:00:00:65:43:21");
        Activity startup = other.launch();
        startup.findViewById(R.id.FirstSetupCreateAccountButton).performClick();
        Host.awaitDialog(d -> Host.ACCOUNT.contentEquals(shadowOf(d).getTitle())).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        main = setUpAgain(other, startup);
        String moved = AppPrefs.getInstance().getString3("APPLICATION_UUID_KEY", "");
        assertNotEquals(uuid, moved);
        JsonNode account = StubServers.recorder().account(Host.ACCOUNT);
        assertEquals(moved, account.path("uuid").asText());
        assertEquals(AppUtil.getDeviceHash(main), account.path("config").path("FINGERPRINT").asText());
        assertEquals("Hanako", new KokoTimeDatabase(main).selectAllEmployees().get(0).getName());
    }

    /** Clears the app's data as a reinstall does; a MAC address gives another tablet. */
    private static Host reinstall(String mac) {
        Host host = new Host();
        host.app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().clear().commit();
        host.app.deleteDatabase("kokotimedb2");
        newProcess();
        if (mac != null) {
            WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
            shadowOf(wifi.getConnectionInfo()).setMacAddress(mac);
        }
        return host;
    }

    private static Activity setUpAgain(Host host) {
        Activity startup = host.launch();
        startup.findViewById(R.id.FirstSetupCreateAccountButton).performClick();
        return setUpAgain(host, startup);
    }

    /** The card-reader-mode and welcome dialogs that end a setup. */
    private static Activity setUpAgain(Host host, Activity startup) {
        Host.awaitDialog(Host.titled(R.string.view_first_title_card_reader_mode)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.awaitDialog(Host.titled(R.string.first_setup_confirmation_registered_title)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.advance(1000);
        return host.follow(startup);
    }

    @Test
    public void tabletHoldingAnotherTabletsDataAsksBeforeTakingOverTheAccount() {
        Host host = new Host();
        host.setUpTablet(0);
        String uuid = AppPrefs.getInstance().getString3("APPLICATION_UUID_KEY", "");
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi.getConnectionInfo()).setMacAddress("02:00:00:65:43:21");
        newProcess();
        Activity startup = host.launch();
        AlertDialog ask = Host.awaitDialog(d -> Host.ACCOUNT.contentEquals(shadowOf(d).getTitle()));
        assertEquals(startup.getString(R.string.view_main_check_mac_address_error), String.valueOf(shadowOf(ask).getMessage()));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity main = setUpAgain(host, startup);
        assertTrue(main instanceof MainActivity);
        JsonNode account = StubServers.recorder().account(Host.ACCOUNT);
        assertNotEquals(uuid, account.path("uuid").asText());
        assertEquals(AppPrefs.getInstance().getString3("APPLICATION_UUID_KEY", ""), account.path("uuid").asText());
        assertEquals(AppUtil.getDeviceHash(main), account.path("config").path("FINGERPRINT").asText());
    }

    @Test
    public void legacyDatabaseIsConvertedIntoTheNewOne() {
        Host host = new Host();
        byte[] id = AppUtil.uuidToBytes(java.util.UUID.randomUUID());
        try (SQLiteDatabase old = legacyDatabase(host)) {
            old.execSQL("insert into Employee values(?,?,?,?,1,0,?,20240105,?,1,1)", new Object[] {id, new byte[] {1, 2, 3, 4}, "Taro", "", "{}", "0,0,0,0,0,0"});
            old.execSQL("insert into TimeList values(?,20240105,?)", new Object[] {id, "32400000,0,0,0,0,64800000"});
        }
        AppPrefs.getInstance().putString2("DB_VERS", "");
        KokoTimeDatabase db = new KokoTimeDatabase(relaunch(host));
        assertEquals("Taro", db.selectAllEmployees().get(0).getName());
        assertEquals(1, db.selectTimeListFrom(20240105).size());
    }

    @Test
    public void legacyDatabaseOfVersion3WithoutEmployeesIsMigrated() {
        Host host = new Host();
        try (SQLiteDatabase old = legacyDatabase(host)) {
            old.execSQL("insert into Infomation values(1704412800000,?,1,0,0)", new Object[] {"notice"});
        }
        assertEquals("3", AppPrefs.getInstance().getString3("DB_VERS", ""));
        relaunch(host);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(host.app.getDatabasePath("kokotimedb2").getPath(), null, 0);
             Cursor c = db.rawQuery("select InfoMassage from Information", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("notice", c.getString(0));
        }
    }

    /** A tablet set up earlier that still holds the database an older version wrote through DatabaseHelper. */
    private static SQLiteDatabase legacyDatabase(Host host) {
        host.setUpTablet(0);
        new DatabaseHelper(host.app).checkDatabase();
        return SQLiteDatabase.openDatabase(host.app.getDatabasePath("kokotimedb").getPath(), null, 0);
    }

    /** Starts the app again; it converts the legacy database and goes on to the main screen. */
    private static Activity relaunch(Host host) {
        Activity startup = host.launch();
        assertTrue(Host.waitFor(() -> "4".equals(AppPrefs.getInstance().getString3("DB_VERS", "")), 20000));
        Activity main = host.follow(startup);
        assertTrue(main instanceof MainActivity);
        return main;
    }
}
