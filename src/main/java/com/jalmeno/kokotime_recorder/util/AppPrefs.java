package com.jalmeno.kokotime_recorder.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.jalmeno.kokotime_recorder.ConfigReporter;
import com.jalmeno.kokotime_recorder.KokotimeRecorderApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** The app's "app" preferences (setup, modes, subscription state, application UUID) and resource helpers. */
public class AppPrefs {

    private static AppPrefs instance = null;
    private final Context context;
    private final SharedPreferences prefs;

    private AppPrefs(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new AppPrefs(context.getApplicationContext());
    }

    /** Null until init has run. */
    public static AppPrefs getInstance() {
        return instance;
    }

    public static List<String> getInstalledAppPackages(Context context) {
        List<String> names = new ArrayList<>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            names.add(info.packageName);
        }
        return names;
    }

    public SharedPreferences getPreferences() { return prefs; }

    public boolean getBoolean2(String key, boolean def) { return prefs.getBoolean(key, def); }
    public void putBoolean2(String key, boolean value) { prefs.edit().putBoolean(key, value).apply(); }
    public int getInt2(String key, int def) { return prefs.getInt(key, def); }
    public void putInt2(String key, int value) { prefs.edit().putInt(key, value).apply(); }
    public void putLong2(String key, long value) { prefs.edit().putLong(key, value).apply(); }
    public String getString3(String key, String def) { return prefs.getString(key, def); }
    public void putString2(String key, String value) { prefs.edit().putString(key, value).apply(); }

    public Context getContext() { return context; }
    public Resources getResources() { return context.getResources(); }
    public File getFilesDir() { return context.getFilesDir(); }
    public File getExternalFilesDir() { return context.getExternalFilesDir(null); }

    public String getStringById(int id) { return context.getString(id); }
    public String getString2(int id, Object... args) { return context.getString(id, args); }
    public String getFormattedString(int id, Object... args) { return context.getString(id, args); }
    @SuppressWarnings("deprecation")
    public int getColor2(int id) { return context.getResources().getColor(id); }
    @SuppressWarnings("deprecation")
    public Locale getLocale() { return getResources().getConfiguration().locale; }
    public boolean isLocale(Locale locale) { return getLocale().equals(locale); }
    public String getVersionName() { return ConfigReporter.getPackageVersionName(context); }

    public View getToastView(int layoutId) { return LayoutInflater.from(context).inflate(layoutId, null); }
    public void showToast(int resId, int duration) { showToastMessage(getStringById(resId), duration); }
    public void showToastMessage(String message, int duration) { Toast.makeText(context, message, duration).show(); }

    /** The id (32 hex digits) also keys the organization file; made on first use. */
    public String getApplicationUuid() {
        String uuid = prefs.getString("APPLICATION_UUID_KEY", "");
        return uuid.isEmpty() ? generateApplicationUuid() : uuid;
    }
    public void setApplicationUuid(String uuid) { putString2("APPLICATION_UUID_KEY", uuid); }
    public String generateApplicationUuid() {
        String uuid = HexUtil.toHex(HexUtil.uuidToBytes(UUID.randomUUID()));
        setApplicationUuid(uuid);
        return uuid;
    }

    /** The same file Organization.open/load use with the package name. */
    public String getOrganizationFilePath() {
        return Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/organization.txt";
    }

    /** Card modes phaseOne/phaseTwo read cards; phaseThree (the default) punches by key. */
    public boolean isKeyModeDefault() {
        return getInt2("KEY_MODE", KokotimeRecorderApplication.phaseThree) == KokotimeRecorderApplication.phaseThree;
    }

    /** Records when the licence server last accepted this account; nothing grants use from it. */
    public void markAppsLicenseChecked() { putLong2("APPS_LICENSE_CHECKED", System.currentTimeMillis()); }

    public void enableSubscription() { putBoolean2("SUBSCRIPTION_ENABLED", true); }
    public boolean isSubscriptionEnabled() { return getBoolean2("SUBSCRIPTION_ENABLED", false); }
    /** 0: time clock, 1: room enter/exit, 2: room with seat numbers. */
    public void setSubscriptionAppMode(int mode) { putInt2("SUBSCRIPTION_APP_MODE", mode); }
    public boolean isSubscriptionAppMode() { return getInt2("SUBSCRIPTION_APP_MODE", 0) != 0; }
    public boolean isSubscriptionModeTwo() { return getInt2("SUBSCRIPTION_APP_MODE", 0) == 2; }
    public void setSuspendSubscription(boolean value) { putBoolean2("SUBSCRIPTION_SUSPENDED", value); }
    public boolean isSubscriptionSuspended() { return getBoolean2("SUBSCRIPTION_SUSPENDED", false); }
    public void setTerminateSubscription(boolean value) { putBoolean2("SUBSCRIPTION_TERMINATED", value); }
    public boolean isSubscriptionTerminated() { return getBoolean2("SUBSCRIPTION_TERMINATED", false); }
    public void setSubscriptionToken(String token) { putString2("SUBSCRIPTION_TOKEN", token); }
    public String getSubscriptionToken() { return getString3("SUBSCRIPTION_TOKEN", ""); }
    public void setSubscriptionSkuId(String sku) { putString2("SUBSCRIPTION_SKU_ID", sku); }
    public String getSubscriptionSkuId() { return getString3("SUBSCRIPTION_SKU_ID", ""); }
    public void setSubscriptionPinCode(String pin) { putString2("SUBSCRIPTION_PIN_CODE", pin); }
    public String getSubscriptionPinCode() { return getString3("SUBSCRIPTION_PIN_CODE", ""); }
    public void setSubscriptionTerminalName(String name) { putString2("SUBSCRIPTION_TERMINAL_NAME", name); }
    public String getSubscriptionTerminalName() { return getString3("SUBSCRIPTION_TERMINAL_NAME", ""); }
    /** The server's TIME of the last config sync (0: none); later syncs ask for changes since it. */
    public void setLastSubscriptionConfig(long time) { putLong2("SUBSCRIPTION_LAST_CONFIG", time); }
    public long getLastSubscriptionConfig() { return prefs.getLong("SUBSCRIPTION_LAST_CONFIG", 0L); }
    public void setEnableSubscriptionMenu(boolean value) { putBoolean2("SUBSCRIPTION_MENU", value); }
    public boolean isSubscriptionMenuEnabled() { return getBoolean2("SUBSCRIPTION_MENU", false); }
}
