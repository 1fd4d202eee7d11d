package com.jalmeno.kokotime_recorder;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import stubserver.StubServers;

/**
 * Plays the part of the tablet that runs the app: a Wi-Fi address, the store app, a user who grants
 * the permissions and picks the account; launches the app from its launcher and follows the
 * activities it starts.
 */
public class Host {

    public static final String ACCOUNT = "owner@mail.example";
    public static final String PASSWORD = "admin1234";

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    public Host() {
        // The device's data partition (ANDROID_DATA, set by the build) starts empty for each run.
        File data = new File(Environment.getDataDirectory(), "data/" + app.getPackageName());
        deleteAll(data);
        data.mkdirs();
        // A new app process: the app's singletons an earlier test in this JVM left (database handle, org, rooms, USB reader) start empty.
        for (Class<?> c : new Class<?>[] {com.jalmeno.kokotime_recorder.data.AsyncDatabase.class, com.jalmeno.kokotime_recorder.data.Organization.class, com.jalmeno.kokotime_recorder.data.RoomManager.class, com.jalmeno.kokotime_recorder.reader.UsbNfcManager.class}) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        shadowOf(wifi.getConnectionInfo()).setMacAddress("02:00:00:12:34:56");
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
    }

    /** The stand-in servers, up for each test; the store's test-only purchases are cleared after it. */
    public static TestRule servers() {
        return new ExternalResource() {
            @Override
            protected void before() throws Exception {
                StubServers.start();
            }

            @Override
            protected void after() {
                StubServers.stop();
                BillingClient.ownedPurchases.clear();
            }
        };
    }

    /** Starts the launcher activity and follows the app until it waits for the user. */
    public Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return follow(start(launcher));
    }

    /**
     * First setup of a new account through the app's own screens, as an administrator does it:
     * create account, the initial password dialog, the card-reader-mode choice (index) and the
     * welcome dialog; returns the MainActivity that follows. The stand-in servers must be up.
     */
    public Activity setUpTablet(int cardReaderMode) {
        Activity startup = launch();
        startup.findViewById(R.id.FirstSetupCreateAccountButton).performClick();
        AlertDialog password = awaitDialog(d -> d.findViewById(R.id.EditTextAdminPassword) != null);
        ((EditText) password.findViewById(R.id.EditTextAdminPassword)).setText(PASSWORD);
        ((EditText) password.findViewById(R.id.EditTextReAdminPassword)).setText(PASSWORD);
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog mode = awaitDialog(titled(R.string.view_first_title_card_reader_mode));
        mode.getListView().performItemClick(null, cardReaderMode, cardReaderMode);
        mode.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitDialog(titled(R.string.first_setup_confirmation_registered_title))
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        advance(1000);
        return follow(startup);
    }

    public static Predicate<AlertDialog> titled(int title) {
        String text = RuntimeEnvironment.getApplication().getString(title);
        return d -> text.contentEquals(String.valueOf(shadowOf(d).getTitle()));
    }

    /** Waits until the latest dialog is a showing AlertDialog that matches. */
    public static AlertDialog awaitDialog(Predicate<AlertDialog> match) {
        Dialog[] found = new Dialog[1];
        boolean shown = waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            found[0] = d;
            return d instanceof AlertDialog && d.isShowing() && match.test((AlertDialog) d);
        }, 20000);
        if (!shown) {
            throw new AssertionError("no dialog; latest: " + describe(found[0]));
        }
        return (AlertDialog) found[0];
    }

    public static String describe(Dialog d) {
        if (d instanceof AlertDialog) {
            return shadowOf((AlertDialog) d).getTitle() + " / " + shadowOf((AlertDialog) d).getMessage() + (d.isShowing() ? "" : " (closed)");
        }
        return String.valueOf(d);
    }

    /** Starts the activity an intent names, as the system does. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).create();
            // As Android does, an activity that finishes in onCreate is not started or resumed.
            if (!c.get().isFinishing()) {
                c.start().postCreate(null).resume().visible().topActivityResumed(true);
            }
            started.add(c);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Grants requested permissions, answers the account picker and confirm dialog, and starts each next activity. */
    public Activity follow(Activity current) {
        for (int step = 0; step < 20; step++) {
            idle();
            ShadowActivity shadow = shadowOf(current);
            Intent forResult = shadow.peekNextStartedActivityForResult() == null ? null
                    : shadow.getNextStartedActivityForResult().intent;
            if (forResult != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(forResult.getAction())) {
                ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                continue;
            }
            if (forResult != null && forResult.getComponent() == null) {
                Intent picked = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT);
                shadow.receiveResult(forResult, Activity.RESULT_OK, picked);
                controllerOf(current).pause().resume();
                continue;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (current instanceof PermissionActivity && dialog instanceof AlertDialog && dialog.isShowing()) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                continue;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                return current;
            }
            current = start(next);
        }
        return current;
    }

    public ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> c : started) {
            if (c.get() == activity) {
                return c;
            }
        }
        throw new IllegalStateException("not started here: " + activity);
    }

    static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteAll(c);
            }
        }
        f.delete();
    }

    public static void idle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the main looper's clock run on, as delayed posts expect. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds or the time is up, so background work can post back. */
    public static boolean waitFor(java.util.function.BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            advance(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Plays the display's part for a SurfaceView once it is laid out: creates its surface (a bitmap) and calls
     * its callbacks as the window does. Returns the screen, into which each posted frame is copied
     * (read it under synchronized).
     */
    public static android.graphics.Bitmap createSurface(android.view.SurfaceView view) {
        waitFor(() -> view.getWidth() > 0, 5000);
        android.graphics.Bitmap back = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Bitmap screen = back.copy(android.graphics.Bitmap.Config.ARGB_8888, true);
        boolean[] creating = {true};
        android.view.SurfaceHolder holder = (android.view.SurfaceHolder) java.lang.reflect.Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[] {android.view.SurfaceHolder.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "lockCanvas": return new android.graphics.Canvas(back);
                        case "unlockCanvasAndPost": synchronized (screen) { new android.graphics.Canvas(screen).drawBitmap(back, 0, 0, null); } return null;
                        case "isCreating": return creating[0];
                        case "getSurfaceFrame": return new android.graphics.Rect(0, 0, back.getWidth(), back.getHeight());
                        default: return m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null;
                    }
                });
        for (android.view.SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(holder);
            c.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, back.getWidth(), back.getHeight());
        }
        creating[0] = false;
        return screen;
    }

    /** The system's part for services: creates each service the app started, and lists it as running. */
    @SuppressWarnings("unchecked")
    public List<android.app.Service> startServices() {
        List<android.app.Service> created = new ArrayList<>();
        List<android.app.ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends android.app.Service> type = (Class<? extends android.app.Service>) Class.forName(s.getComponent().getClassName());
                created.add(Robolectric.buildService(type, s).create().startCommand(0, created.size() + 1).get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            android.app.ActivityManager.RunningServiceInfo info = new android.app.ActivityManager.RunningServiceInfo();
            info.service = s.getComponent();
            running.add(info);
        }
        shadowOf((android.app.ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(running);
        return created;
    }

    /**
     * Unless the admin menu is showing, taps the settings button at the top right of the main screen
     * (its surface created) and signs in with the first-setup password; then picks the entry with
     * the label (0: none).
     */
    public static void openAdminMenu(Activity main, int label) {
        android.view.View surface = main.findViewById(R.id.mainFlashMockSurfaceView), auth = main.findViewById(R.id.AdminAuth);
        long t = android.os.SystemClock.uptimeMillis();
        if (!com.jalmeno.kokotime_recorder.dialog.AdminMenu.isShowing()) {
            surface.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, surface.getWidth() - 50, 40, 0));
            surface.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, surface.getWidth() - 50, 40, 0));
            waitFor(() -> auth.getVisibility() == android.view.View.VISIBLE, 5000);
            ((EditText) auth.findViewById(R.id.PasswordEditText)).setText(PASSWORD);
            auth.findViewById(R.id.AuthPasswordButton).performClick();
            idle();
        }
        android.widget.ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; label != 0 && i < list.getCount(); i++) {
            if (((com.jalmeno.kokotime_recorder.dialog.AdminMenu.MenuItem) list.getItemAtPosition(i)).labelResId == label) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        if (label != 0) throw new AssertionError("no admin menu entry " + main.getString(label));
    }
}
