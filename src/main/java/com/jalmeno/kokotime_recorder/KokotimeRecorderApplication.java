/*
 * Application subclass that keeps a weak static reference to itself. Static helpers use it to
 * reach the application context, resources and the private "app" SharedPreferences without being
 * passed a Context. onCreate sets that reference and then initialises AppPrefs. The static getters
 * dereference appInstance without a null check, so they must not be called before onCreate has
 * run. The class also installs MultiDex in attachBaseContext, picks the account names used during
 * setup, and shares a two-thread background executor.
 */
package com.jalmeno.kokotime_recorder;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;

import androidx.multidex.MultiDex;

import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class KokotimeRecorderApplication extends Application {

    private static final String TAG = KokotimeRecorderApplication.class.getSimpleName();
    private static WeakReference<KokotimeRecorderApplication> appInstance;

    /**
     * Set to 1, 2 and 3 by the static block when the class loads. They are public and not final,
     * so any code can reassign them.
     */
    public static int phaseOne;
    public static int phaseTwo;
    public static int phaseThree;

    static {
        phaseOne = 1;
        phaseTwo = 2;
        phaseThree = 3;
    }

    private static final String overrideAccountName = null;

    /**
     * Created when the class is loaded and shared across the process. At most two submitted tasks
     * run at once, and the rest wait in its queue.
     */
    public static final ExecutorService backgroundExecutor = Executors.newFixedThreadPool(2);

    public static Resources getAppResources() {
        return (KokotimeRecorderApplication.appInstance.get().getApplicationContext()).getResources();
    }

    /**
     * Never returns null, though the list may be empty. A non-null defaultName is used alone only
     * above API level N_MR1 (25). Otherwise the names of every com.google account from
     * AccountManager are returned. For example, defaultName "x" on API 24 is ignored and the
     * device's Google accounts are listed, while the same call on API 26 returns just ["x"].
     */
    public static List<String> getAccountNames(Context context, String defaultName) {

        List<String> accounts = new ArrayList<>();
        // ----------------------------------------------------------
        // OVERRIDE?
        // ----------------------------------------------------------
        if (overrideAccountName != null && overrideAccountName.length() > 0) {
            accounts.add(overrideAccountName);
        } else {
            // ----------------------------------------------------------
            // USE DEFAULT?
            // ----------------------------------------------------------
            if (defaultName != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                accounts.add(defaultName);
            } else {
                AccountManager manager = AccountManager.get(context);
                for (Account account : manager.getAccounts()) {
                    if (account.type.equals("com.google")) {
                        accounts.add(account.name);
                    }
                }
            }
        }
        return accounts;
    }

    public static int getAppVersion() {
        // Falls back to 0 when APP_VERSION has never been written, for example on first start.
        SharedPreferences prefs = appInstance.get().getSharedPreferences("app", MODE_PRIVATE);
        int version = prefs.getInt("APP_VERSION", 0);
        AppUtil.logDebug(TAG, "getAppVersion:" + version);
        return version;
    }

    public static Context getAppContext() {
        return appInstance.get().getApplicationContext();
    }

    public static void setAppVersion() {
        SharedPreferences prefs = appInstance.get().getSharedPreferences("app", MODE_PRIVATE);
        // Always stores the fixed value 49. apply writes to disk asynchronously, but getAppVersion
        // sees 49 at once through the same in-memory preferences.
        prefs.edit().putInt("APP_VERSION", 49).apply();
        AppUtil.logDebug(TAG, "setAppVersion:49");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before AppPrefs.init and before any static getter can be used, because those
        // getters dereference this reference.
        appInstance = new WeakReference<>(this);
        AppPrefs.init(this);

        AppUtil.logDebug(KokotimeRecorderApplication.class.getSimpleName(), "onCreate()");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext and before onCreate, so classes in secondary dex
        // files can be loaded by the time application code runs.
        MultiDex.install(this);
    }
}
