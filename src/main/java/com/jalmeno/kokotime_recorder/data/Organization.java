/*
 * Holds one organization's settings (card IDs, punch names, work-time rules and mail options) as a
 * lazily created shared instance and persists them in organization.txt under the app's data
 * directory. The file holds one Base64 line: the JSON from toJson, run through Crypto.aes256 with
 * the current key. open sets the key and path, then either reads the file or writes a fresh one.
 * readFile decrypts the file and passes the JSON through loadJson into applyJsonConfig. Setters
 * for the work-time rules call markModified, which raises a flag that toJson stores under
 * "modifyed". The key must be set before readFile or save is called.
 */
package com.jalmeno.kokotime_recorder.data;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.util.Base64;
import android.util.Pair;

import com.jalmeno.kokotime_recorder.ConfigReporter;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.service.MainService;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.Crypto;
import com.jalmeno.kokotime_recorder.util.DialogHelper;
import com.jalmeno.kokotime_recorder.util.HexUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends OrganizationBase and reads and writes its schedule fields directly: working hours,
 * overtime, late-night and fixed rests, flex work, holidays, rounding and totalisation. A time
 * value of -1 in those fields means "not set".
 */
public class Organization extends OrganizationBase {
    private static final String TAG = "OrganizationData";
    /**
     * Shared instance. getInstance creates it, reset drops it and hasInstance reports whether one
     * exists; load builds separate instances that never become this one.
     */
    private static Organization instance = null;
    /**
     * Empty until open or readFile sets it; save writes to this path.
     */
    private String filePath = "";
    /**
     * Null until setId is called, in which case toJson leaves out the "ID" key and getIdString
     * returns null.
     */
    private byte[] idBytes = null;
    private String name = "";
    private String adminMail = "";
    /**
     * Used until a loaded config supplies "ADMINPASS".
     */
    private String adminPass = "admin";
    private String secretAnswer = "";
    private int question = 0;
    /**
     * Six punch-type labels, filled from string resources by the constructor; index i lines up
     * with autoSelectTimes[i] and autoSelectEnabled[i].
     */
    private String[] punchNames = new String[6];
    /**
     * Each slot is set to -1 by the constructor.
     */
    private int[] punchNameRes = new int[6];
    /**
     * Four registered card IDs and two rescue IDs; a null slot is empty and is skipped by toJson,
     * hasCard and hasRescue.
     */
    private byte[][] cards = new byte[4][];
    private byte[][] rescues = new byte[2][];
    /**
     * Either 0 or 1; markModified sets it, clearModified resets it, and isModified tests it.
     */
    private int modified = 0;
    private long timestamp = 0;
    /**
     * Set to the current time by every markModified call and saved as "LOCALTIMESTAMP".
     */
    private long localTimestamp = 0;
    private long punchSync = 0;
    /**
     * Passed to Crypto on every read and save; open, load and setKey replace it.
     */
    private String key = "01:02:03:04:05:06";
    private int mailSendFormat = 0;
    private int mailSendDaily = 0;
    private int mailSendWeekly = 0;
    private int mailSendBiweekly = 0;
    private int mailSendMonthly = 0;
    private boolean mailLockPassword = false;
    private String mailSendMailAddr = "";
    private String fingerprint = "";
    /**
     * Six entries each, read by toJson at fixed indexes 0 to 5, so any array passed to the setters
     * needs at least six entries.
     */
    private long autoSelectTimes[] = new long[6];
    private boolean autoSelectEnabled[] = new boolean[6];
    private boolean twitterEnabled = false;
    private String twitterToken = "";
    private String twitterSecret = "";
    private String csvExportFormat = "";
    /**
     * If this is still 0, checkVersion sets it to the current time; applyJsonConfig does the same
     * when the key is missing.
     */
    private long v1018Date = 0;
    /**
     * Holds a ReaderMode ordinal rather than the enum, so it can be stored as a plain int under
     * "S380MODE".
     */
    private int s380Mode = ReaderMode.ENABLE_TYPEA_FELICA.ordinal();

    /**
     * Private so that outside code goes through getInstance or load. Needs AppPrefs to already
     * hold a Context, because the default punch names come from resources.
     */
    private Organization() {
        Resources resources = AppPrefs.getInstance().getContext().getResources();
        punchNames[0] = resources.getString(R.string.punchname_default_0);
        punchNames[1] = resources.getString(R.string.punchname_default_1);
        punchNames[2] = resources.getString(R.string.punchname_default_2);
        punchNames[3] = resources.getString(R.string.punchname_default_3);
        punchNames[4] = resources.getString(R.string.punchname_default_4);
        punchNames[5] = resources.getString(R.string.punchname_default_5);
        for (int i = 0; i < 6; i++) {
            punchNameRes[i] = -1;
        }
    }

    public long getV1018Date() {
        return v1018Date;
    }

    /**
     * Null for the pair or either member becomes (-1, -1). The Integer fields are unboxed for the
     * comparison, and markModified runs only when a value actually changes.
     */
    public void setFlexWork1(Pair<Integer, Integer> r) {
        int work = -1, rest = -1;
        if (null != r && null != r.first && null != r.second) {
            work = r.first;
            rest = r.second;
        }
        // The stored pair holds Integers, while work and rest are ints, so this compares values
        // and not references.
        if (flexWork1.first != work || flexWork1.second != rest) {
            flexWork1 = Pair.create(work, rest);
            markModified();
        }
    }

    public String getAdminMail() { return adminMail; }
    public int getMailSendBiweekly() {
        return mailSendBiweekly;
    }
    public int getMailSendDaily() {
        return mailSendDaily;
    }
    public int getMailSendFormat() { return mailSendFormat; }
    public String getMailSendMailAddr() { return mailSendMailAddr; }
    public int getMailSendMonthly() {
        return mailSendMonthly;
    }
    public int getMailSendWeekly() {
        return mailSendWeekly;
    }
    public String getName() { return name; }
    /**
     * Returns the stored ID bytes as hex, or null when no ID has been set.
     */
    public String getIdString() {
        if (null == idBytes) return null;
        return HexUtil.toHex(idBytes);
    }
    public String getAdminPass() { return adminPass; }


    public int getS380Mode() { return s380Mode; }

    /**
     * Returns "" when the start is unset (-1); otherwise HH:mm in UTC.
     */
    public String getOvertimeStart() {
        return formatTime2(overtimeStart);
    }
    public String getStartTimeAtWork() {
        return formatTime2(startTimeAtWork);
    }

    /**
     * Snaps a minute value to a step grid. Ascending returns the largest multiple of step that is
     * at most val: step 15, val 20 walks 0 and 15 and returns 15. Descending walks down from 60
     * and returns the last value that is still at least val: 60, 45, 30 gives 30. A step of 0 or 1
     * returns val unchanged. With val above 60, the descending loop never runs and the result is
     * 0.
     */
    public static int floorToStep(int step, int val, boolean descendingOrder) {
        if (1 >= step) return val;
        int prev = 0;
        if (descendingOrder) {
            for (int i = 60; i >= val; i -= step) {
                prev = i;
            }
        } else {
            int i = 0;
            for (; i <= val; i += step) {
                prev = i;
            }
        }

        return prev;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getTwitterSecret() {
        return twitterSecret;
    }

    public String getTwitterToken() {
        return twitterToken;
    }

    /**
     * Turns a Calendar pair into millisecond bounds. A null pair, or a null on either side, gives
     * (-1, -1), so a half-set range is never stored. markModified runs only if the result differs
     * from cur, and the caller must store the returned pair itself. Example: a null end gives (-1,
     * -1), which marks the organization modified only if cur was not already (-1, -1).
     */
    public Pair<Long, Long> normalizeRange(Pair<Calendar, Calendar> r, Pair<Long, Long> cur) {
        Calendar sc = null, ec = null;
        if (null != r) {
            sc = r.first;
            ec = r.second;
        }
        long s = millisOf(sc), e = millisOf(ec);
        if (-1 == s || -1 == e) {
            s = -1;
            e = -1;
        }
        if (s != cur.first || e != cur.second) {
            markModified();
        }
        return Pair.create(s, e);
    }

    /**
     * Decodes hex text to bytes with HexUtil and stores it through the byte[] overload.
     */
    public void setCard(int num, String str) {
        setCard(num, HexUtil.fromHex(str));
    }
    /**
     * Slots above 3 are ignored. The array is stored as given, and the dirty flag is not changed.
     */
    public void setCard(int num, byte[] bytes) {
        if (num > 3) return;

        cards[num] = bytes;
    }

    /**
     * Same pattern as the other fixed rests: normalizeRange computes the new value and decides
     * whether to mark the organization modified.
     */
    public void setFixedRest1(Pair<Calendar, Calendar> r) {
        fixedRest1 = normalizeRange(r, fixedRest1);
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Unchanged values return early, so re-applying the same time does not mark the organization
     * modified.
     */
    public void setEndTimeAtWork(Calendar calendar) {
        long et = millisOf(calendar);
        if (et == endTimeAtWork) return;

        endTimeAtWork = et;
        markModified();
    }

    public void setLockPassword(boolean mailLockPassword) {
        this.mailLockPassword = mailLockPassword;
    }

    public void setAutoSelectTimes(long[] newTimes) { autoSelectTimes = newTimes; }

    public void setAutoSelectEnabled(boolean[] enabled) { autoSelectEnabled = enabled; }

    /**
     * Returns true when an existing file was read, and false when the file was missing and a new
     * one was written from the current in-memory defaults. Decryption or JSON parse failures
     * propagate as exceptions. The key must be assigned before readFile or save, since both use
     * it.
     */
    public boolean open(String installID, String key) throws IOException, JSONException {

        this.key = key;

        // Kept in filePath so that later save calls write back to the same file.
        filePath = Environment.getDataDirectory() + "/data/" + installID + "/organization.txt";
        File f = new File(filePath);
        boolean reading = false;

        if (f.exists()) {
            reading = true;
            readFile(filePath);
            AppUtil.logDebug(TAG, "Initialised:readOrganization");
        } else {
            save();
            AppUtil.logDebug(TAG, "Initialised:writeOrganization");
        }

        return reading;
    }

    /**
     * Formats milliseconds as HH:mm on a UTC clock, so a time-of-day stored as an offset from
     * midnight UTC is displayed unchanged. Examples: 5,400,000 gives "01:30"; any negative value,
     * such as the -1 sentinel, gives "".
     */
    public static String formatTime2(long timeMs) {
        if (timeMs < 0) return "";
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(timeMs);
        String str = String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        return str;
    }


    /**
     * Lines are joined without separators before decoding; save writes a single NO_WRAP line. The
     * JSON is applied through loadJson, and then clearModified resets the flag, overriding any
     * "modifyed" value just loaded.
     */
    private void readFile(String path) throws IOException, JSONException {

        filePath = path;
        AppUtil.logDebug(TAG, "Read:" + filePath);

        BufferedReader br = new BufferedReader(new FileReader(new File(filePath)));
        String line, bs = "";
        line = br.readLine();
        while (line != null) {
            bs += line;
            line = br.readLine();
        }
        br.close();
        // Decodes the Base64 text and passes it to Crypto.aes256WithLog with the current key; the
        // result is read as UTF-8, matching the encoding save uses.
        byte[] encryptedData = Base64.decode(bs, Base64.NO_WRAP);
        byte[] decryptedData = Crypto.aes256WithLog(key, encryptedData);
        String decrypted = new String(decryptedData, "UTF-8");

        AppUtil.logDebug(TAG, "Read:" + decrypted.length());
        loadJson(decrypted);
        clearModified();

    }

    /**
     * "ID" is read only here and not in applyJsonConfig, so configs applied directly through
     * applyJsonConfig leave the stored ID untouched.
     */
    private void loadJson(String token) throws JSONException {
        JSONObject root = new JSONObject(token);
        if (root.has("ID")) setId(root.getString("ID"));
        applyJsonConfig(token);
    }

    /**
     * Builds a time-of-day as milliseconds from the UTC epoch with the given hour and minute
     * fields. Example: (0, 30) gives 1,800,000. A negative hour or minute gives the -1 "unset"
     * sentinel.
     */
    public static long timeOfDayMillis(int hour, int minute) {
        if (hour < 0 || minute < 0) return -1;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(0);
        calendar.set(Calendar.HOUR, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar.getTimeInMillis();
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    public static void reset() {
        instance = null;
    }

    /**
     * Creates the shared instance on first use; reset causes the next call to build a fresh one
     * with default values.
     */
    public static Organization getInstance() {
        if (instance == null) {
            instance = new Organization();
        }
        return instance;
    }

    /**
     * Builds a standalone instance from the file on disk without touching the shared one. Returns
     * null if the file is missing, if the "APPLICATION_UUID_KEY" preference in "app" is empty, or
     * if reading fails, in which case the exception is logged. filePath is set by readFile, so
     * save on this copy would write to the same file.
     */
    public static Organization load(Context context) {
        String appid = context.getPackageName();
        String path = Environment.getDataDirectory() + "/data/" + appid + "/organization.txt";
        File f = new File(path);
        if (!f.exists()) return null;

        String key = context.getSharedPreferences("app", Context.MODE_PRIVATE).getString("APPLICATION_UUID_KEY", "");
        if (key.isEmpty()) return null;

        Organization org = new Organization();
        org.setKey(key);
        try {
            org.readFile(path);
            AppUtil.logDebug(TAG, "make r/o clone Organization");
            return org;
        } catch (Exception e) {
            AppUtil.logException(e);
        }
        return null;
    }

    public String getCsvExportFormat() {
        return csvExportFormat;
    }

    public boolean[] getAutoSelectEnabled() {
        return autoSelectEnabled;
    }

    /**
     * The ordinals are what get saved, so reordering these constants would change the meaning of
     * stored S380MODE values.
     */
    public enum ReaderMode {
        ENABLE_TYPEA, ENABLE_FELICA, ENABLE_TYPEA_FELICA
    }

    /**
     * Converts a Calendar to milliseconds, with null mapped to the -1 "unset" sentinel used by
     * every time field here.
     */
    public static long millisOf(Calendar calendar) {
        if (null == calendar) return -1;
        return calendar.getTimeInMillis();
    }

    /**
     * Example: (0, 3,600,000) gives "00:00 - 01:00". If either end is -1, the result is "".
     */
    public static String formatRange(long s, long e) {
        if (-1==s || -1==e) return "";
        return formatTime2(s) + " - " + formatTime2(e);
    }

    public String getEndTimeAtWork() {
        return formatTime2(endTimeAtWork);
    }

    /**
     * The four fixed-rest text getters each show "" for an unset range, using formatRange.
     */
    public String getFixedRest1Text() {
        return formatRange(fixedRest1.first, fixedRest1.second);
    }

    public String getFixedRest2Text() {
        return formatRange(fixedRest2.first, fixedRest2.second);
    }

    public String getFixedRest3Text() {
        return formatRange(fixedRest3.first, fixedRest3.second);
    }

    public String getFixedRest4Text() {
        return formatRange(fixedRest4.first, fixedRest4.second);
    }

    /**
     * Builds the full JSON that save encrypts and toMailConfig sends. Key names must match what
     * applyJsonConfig reads. "locale" and "timezone" are written here but never read back. "ID",
     * card and rescue keys appear only for non-null values. Range pairs are written as separate
     * start/end keys, and -1 means unset.
     */
    public String toJson() throws JSONException {
        JSONObject jbody = new JSONObject();
        AppPrefs appPref = AppPrefs.getInstance();
        jbody.put("locale", appPref.getLocale());
        jbody.put("timezone", TimeZone.getDefault().getID());
        if (null != idBytes) jbody.put("ID", HexUtil.toHex(idBytes));
        // Spelled to match the key applyJsonConfig reads.
        jbody.put("modifyed", modified);
        jbody.put("NAME", name);
        jbody.put("ADMINMAIL", adminMail);
        jbody.put("ADMINPASS", adminPass);
        if (null != cards[0]) jbody.put("CARD1", getCardText(0));
        if (null != cards[1]) jbody.put("CARD2", getCardText(1));
        if (null != cards[2]) jbody.put("CARD3", getCardText(2));
        if (null != cards[3]) jbody.put("CARD4", getCardText(3));
        if (null != rescues[0]) jbody.put("RESCUE1", getRescueText(0));
        if (null != rescues[1]) jbody.put("RESCUE2", getRescueText(1));
        jbody.put("TYPE1", punchNames[0]);
        jbody.put("TYPE2", punchNames[1]);
        jbody.put("TYPE3", punchNames[2]);
        jbody.put("TYPE4", punchNames[3]);
        jbody.put("TYPE5", punchNames[4]);
        jbody.put("TYPE6", punchNames[5]);
        jbody.put("DATEEDGE", dateEdge);
        jbody.put("QUESTION", question);
        jbody.put("SECRETANS", secretAnswer);
        jbody.put("TIMESTAMP", timestamp);
        jbody.put("LOCALTIMESTAMP", localTimestamp);
        jbody.put("PUNCHSYNC", punchSync);
        jbody.put("MAILSENDFORMAT", mailSendFormat);
        jbody.put("MAILSENDDAILY", mailSendDaily);
        jbody.put("MAILSENDWEEKLY", mailSendWeekly);
        jbody.put("MAILSENDBIWEEKLY", mailSendBiweekly);
        jbody.put("MAILSENDMONTHLY", mailSendMonthly);
        jbody.put("MAILLOCKPASSWORD", mailLockPassword);
        jbody.put("MAILSENDMAILADDR", mailSendMailAddr);
        jbody.put("FINGERPRINT", fingerprint);

        // Indexes 0 to 5 directly; an array shorter than six, set through setAutoSelectTimes or
        // setAutoSelectEnabled, makes this throw.
        jbody.put("AUTOSELECT_TIME1", autoSelectTimes[0]);
        jbody.put("AUTOSELECT_TIME2", autoSelectTimes[1]);
        jbody.put("AUTOSELECT_TIME3", autoSelectTimes[2]);
        jbody.put("AUTOSELECT_TIME4", autoSelectTimes[3]);
        jbody.put("AUTOSELECT_TIME5", autoSelectTimes[4]);
        jbody.put("AUTOSELECT_TIME6", autoSelectTimes[5]);

        jbody.put("AUTOSELECT_TIME_ENABLE1", autoSelectEnabled[0]);
        jbody.put("AUTOSELECT_TIME_ENABLE2", autoSelectEnabled[1]);
        jbody.put("AUTOSELECT_TIME_ENABLE3", autoSelectEnabled[2]);
        jbody.put("AUTOSELECT_TIME_ENABLE4", autoSelectEnabled[3]);
        jbody.put("AUTOSELECT_TIME_ENABLE5", autoSelectEnabled[4]);
        jbody.put("AUTOSELECT_TIME_ENABLE6", autoSelectEnabled[5]);

        jbody.put("START_TIME_AT_WORK", startTimeAtWork);
        jbody.put("END_TIME_AT_WORK", endTimeAtWork);
        jbody.put("START_OVERTIME", overtimeStart);
        jbody.put("START_LATE_AT_NIGHT", lateNight.first);
        jbody.put("END_LATE_AT_NIGHT", lateNight.second);

        jbody.put("START_FIXED_REST_1", fixedRest1.first);
        jbody.put("END_FIXED_REST_1", fixedRest1.second);

        jbody.put("START_FIXED_REST_2", fixedRest2.first);
        jbody.put("END_FIXED_REST_2", fixedRest2.second);

        jbody.put("START_FIXED_REST_3", fixedRest3.first);
        jbody.put("END_FIXED_REST_3", fixedRest3.second);

        jbody.put("START_FIXED_REST_4", fixedRest4.first);
        jbody.put("END_FIXED_REST_4", fixedRest4.second);

        jbody.put("FLEX_WORK_REST_1_WORK", flexWork1.first);
        jbody.put("FLEX_WORK_REST_1_REST", flexWork1.second);

        jbody.put("FLEX_WORK_REST_2_WORK", flexWork2.first);
        jbody.put("FLEX_WORK_REST_2_REST", flexWork2.second);

        jbody.put("ORGANIZATION_HOLIDAY_ADD", holidays.first);
        jbody.put("ORGANIZATION_HOLIDAY_DEL", holidays.second);

        jbody.put("ROUND_UP_DOWN", roundUpDown);
        jbody.put("ROUND_WAY", roundWay);
        jbody.put("WEEKLY_HOLIDAY", weeklyHoliday);
        jbody.put("NATIONAL_HOLIDAY", nationalHoliday);
        jbody.put("TOTALISE", totalise);
        jbody.put("TWITTER_ENABLE", twitterEnabled);
        jbody.put("TWITTER_TOKEN", twitterToken);
        jbody.put("TWITTER_SECRET", twitterSecret);
        jbody.put("CSV_EXPORT_FORMAT", csvExportFormat);
        jbody.put("V_1_0_18_DATE", v1018Date);
        jbody.put("S380MODE", s380Mode);
        jbody.put("LEAVE_ERALY_TYPE", leaveEarlyType);
        jbody.put("LATENESS_TYPE", latenessType);

        return jbody.toString();
    }

    public String getLateNightText() {
        return formatRange(lateNight.first, lateNight.second);
    }

    /**
     * Packs the config as a DataItem with adminMail as its data ID, type 0 and the toJson output
     * as its JSON. Any exception is logged and results in null.
     */
    public DataItem toMailConfig() {
        DataItem mailConfig = null;
        try {
            mailConfig = new DataItem();
            mailConfig.setDataId(adminMail);
            mailConfig.setDataType(0);
            mailConfig.setDataJson(toJson());
        } catch (Exception e) {
            AppUtil.logException(e);
            mailConfig = null;
        }

        return mailConfig;
    }

    /**
     * Merges the punch names, auto-select times and flags from json, and returns true if any of
     * those six-slot values changed. A missing TYPEn key yields "", which still replaces a
     * non-empty name. Missing times become 0 and missing flags false. A missing "NAME" throws.
     * name and mailSendMailAddr are assigned but do not affect the return value. markModified is
     * not called here; the caller acts on the return value.
     */
    public boolean applyDefaults(JSONObject json) throws JSONException {
        boolean isDirty = false;
        name = json.getString("NAME");
        String tp1 = json.has("TYPE1") ? json.getString("TYPE1") : "";
        String tp2 = json.has("TYPE2") ? json.getString("TYPE2") : "";
        String tp3 = json.has("TYPE3") ? json.getString("TYPE3") : "";
        String tp4 = json.has("TYPE4") ? json.getString("TYPE4") : "";
        String tp5 = json.has("TYPE5") ? json.getString("TYPE5") : "";
        String tp6 = json.has("TYPE6") ? json.getString("TYPE6") : "";
        String[] newTypes = new String[]{tp1, tp2, tp3, tp4, tp5, tp6};
        long at1 = json.has("AUTOSELECT_TIME1") ? json.getLong("AUTOSELECT_TIME1") : 0;
        long at2 = json.has("AUTOSELECT_TIME2") ? json.getLong("AUTOSELECT_TIME2") : 0;
        long at3 = json.has("AUTOSELECT_TIME3") ? json.getLong("AUTOSELECT_TIME3") : 0;
        long at4 = json.has("AUTOSELECT_TIME4") ? json.getLong("AUTOSELECT_TIME4") : 0;
        long at5 = json.has("AUTOSELECT_TIME5") ? json.getLong("AUTOSELECT_TIME5") : 0;
        long at6 = json.has("AUTOSELECT_TIME6") ? json.getLong("AUTOSELECT_TIME6") : 0;
        long[] newTimes = new long[]{at1, at2, at3, at4, at5, at6};
        boolean e1 = json.has("AUTOSELECT_TIME_ENABLE1") ? json.getBoolean("AUTOSELECT_TIME_ENABLE1") : false;
        boolean e2 = json.has("AUTOSELECT_TIME_ENABLE2") ? json.getBoolean("AUTOSELECT_TIME_ENABLE2") : false;
        boolean e3 = json.has("AUTOSELECT_TIME_ENABLE3") ? json.getBoolean("AUTOSELECT_TIME_ENABLE3") : false;
        boolean e4 = json.has("AUTOSELECT_TIME_ENABLE4") ? json.getBoolean("AUTOSELECT_TIME_ENABLE4") : false;
        boolean e5 = json.has("AUTOSELECT_TIME_ENABLE5") ? json.getBoolean("AUTOSELECT_TIME_ENABLE5") : false;
        boolean e6 = json.has("AUTOSELECT_TIME_ENABLE6") ? json.getBoolean("AUTOSELECT_TIME_ENABLE6") : false;
        boolean[] newEnable = new boolean[]{e1, e2, e3, e4, e5, e6};
        for (int i = 0; i < newTypes.length; ++i) {
            String type = newTypes[i];
            // type is never null here, since missing keys default to "", so any differing name
            // counts as a change.
            if (null != type && (null == punchNames[i] || !punchNames[i].equals(type))) {
                punchNames[i] = type;
                isDirty = true;
            }
            if (autoSelectTimes[i] != newTimes[i]) {
                autoSelectTimes[i] = newTimes[i];
                isDirty = true;
            }
            if (autoSelectEnabled[i] != newEnable[i]) {
                autoSelectEnabled[i] = newEnable[i];
                isDirty = true;
            }
        }
        if (json.has("MAILSENDMAILADDR")) {
            mailSendMailAddr = json.getString("MAILSENDMAILADDR");
        }
        return isDirty;
    }


    /**
     * Returns true as soon as AppUtil.startsWithBytes accepts the given bytes against a non-null
     * card slot. Empty slots are skipped, so with no cards registered the result is false.
     */
    public boolean hasCard(byte[] idBytes) {
        boolean rv = false;
        for (int i = 0; i < 4; ++i) {
            if (null != cards[i] && AppUtil.startsWithBytes(idBytes, cards[i])) {
                rv = true;
                break;
            }
        }
        return rv;
    }
    public String[] getPunchNames() { return punchNames; }

    public void setRescue(int num, String str) {
        setRescue(num, HexUtil.fromHex(str));
    }
    /**
     * Only slots 0 and 1 exist; higher numbers are ignored, and the dirty flag is not changed.
     */
    public void setRescue(int num, byte[] bytes) {
        if (num > 1) return;
        rescues[num] = bytes;
    }

    public void setFixedRest2(Pair<Calendar, Calendar> r) {
        fixedRest2 = normalizeRange(r, fixedRest2);
    }

    /**
     * Marks the organization modified even when the format is unchanged, unlike the time setters,
     * which compare first.
     */
    public void setCsvExportFormat(String csvExportFormat) {
        this.csvExportFormat = csvExportFormat;
        markModified();
    }

    /**
     * Stores -1 for a null Calendar, through millisOf, and marks modified only on change.
     */
    public void setOvertimeStart(Calendar calendar) {
        long overtimeMs = millisOf(calendar);
        if (overtimeMs == overtimeStart) return;

        overtimeStart = overtimeMs;
        markModified();
    }

    /**
     * Does not call markModified.
     */
    public void setNationalHoliday(boolean nationalHoliday) {
        this.nationalHoliday = nationalHoliday;
    }

    /**
     * Same matching as hasCard, over the two rescue slots.
     */
    public boolean hasRescue(byte[] idBytes) {
        boolean rv = false;
        for (int i = 0; i < 2; ++i) {
            if (null != rescues[i] && AppUtil.startsWithBytes(idBytes, rescues[i])) {
                rv = true;
                break;
            }
        }
        return rv;
    }
    public String[] getPunchNameArray() {
        return punchNames;
    }
    /**
     * Out-of-range indexes are ignored. Any accepted call marks the organization modified, even if
     * the name is unchanged.
     */
    public void setPunchName(int i, String name) {
        if (i < 0 || i >= punchNames.length) return;
        if (0 < name.length()) {
            punchNames[i] = name;
        }
        else {
            punchNames[i] = "";
        }
        markModified();
    }

    public void setFixedRest3(Pair<Calendar, Calendar> r) {
        fixedRest3 = normalizeRange(r, fixedRest3);
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public void setStartTimeAtWork(Calendar calendar) {
        long startTimeMs = millisOf(calendar);
        if (startTimeMs == startTimeAtWork) return;

        startTimeAtWork = startTimeMs;
        markModified();
    }

    /**
     * Like the other plain setters here, this does not mark the organization modified.
     */
    public void setTwitterEnabled(boolean twitterEnabled) {
        this.twitterEnabled = twitterEnabled;
    }

    /**
     * Returns the stored array itself, or null for an empty slot or a slot above 3.
     */
    public byte[] getCardBytes(int num) {
        if (num > 3) return null;
        return cards[num];
    }

    /**
     * Builds an OrganizationBase through its copy constructor from this object.
     */
    public OrganizationBase copyAsBase() {
        return new OrganizationBase(this);
    }

    /**
     * Returns "" for slots above 3 and for empty slots; otherwise hex text, in the form
     * setCard(int, String) accepts back.
     */
    public String getCardText(int num) {
        if (num > 3) return "";
        return null != cards[num]? HexUtil.toHex(cards[num]) : "";
    }

    public void setFixedRest4(Pair<Calendar, Calendar> r) {
        fixedRest4 = normalizeRange(r, fixedRest4);
    }

    /**
     * True for ENABLE_FELICA and for ENABLE_TYPEA_FELICA. A stored value matching no ordinal makes
     * both this and isTypeAEnabled false.
     */
    public boolean isFelicaEnabled() {
        return s380Mode == ReaderMode.ENABLE_TYPEA_FELICA.ordinal() || s380Mode == ReaderMode.ENABLE_FELICA.ordinal();
    }

    /**
     * Applies a config JSON to this object field by field. "NAME", "TYPE1" to "TYPE6" and
     * "DATEEDGE" are required and throw if missing; fields assigned before the throw keep their
     * new values. Other keys are optional. Missing mail, auto-select and work-time keys keep the
     * current value. Missing range pairs, holidays, weekly and national holiday, Twitter, CSV,
     * reader mode, leave-early and lateness settings are reset to defaults instead.
     */
    public void applyJsonConfig(String configDataJson) throws JSONException {
        AppUtil.logDebug(TAG, "setJsonConfigString:" + configDataJson.length());

        JSONObject root = new JSONObject(configDataJson);
        if (root.has("modifyed")) {
            // Restores the dirty flag from the config; readFile clears it again afterwards.
            modified = (int)root.getLong("modifyed");
        }
        name = root.getString("NAME");

        if (root.has("ADMINMAIL")) {
            adminMail = root.getString("ADMINMAIL");
        }
        if (root.has("ADMINPASS")) {
            adminPass = root.getString("ADMINPASS");
        }
        // The hex card and rescue strings go through setCard and setRescue, so they are decoded to
        // bytes on load.
        if (root.has("CARD1")) {
            setCard(0, root.getString("CARD1"));
        }

        if (root.has("CARD2")) {
            setCard(1, root.getString("CARD2"));
        }

        if (root.has("CARD3")) {
            setCard(2, root.getString("CARD3"));
        }

        if (root.has("CARD4")) {
            setCard(3, root.getString("CARD4"));
        }

        if (root.has("RESCUE1")) {
            setRescue(0, root.getString("RESCUE1"));
        }

        if (root.has("RESCUE2")) {
            setRescue(1, root.getString("RESCUE2"));
        }

        punchNames[0] = root.getString("TYPE1");

        punchNames[1] = root.getString("TYPE2");

        punchNames[2] = root.getString("TYPE3");

        punchNames[3] = root.getString("TYPE4");

        punchNames[4] = root.getString("TYPE5");

        punchNames[5] = root.getString("TYPE6");

        dateEdge = root.getInt("DATEEDGE");
        if (root.has("QUESTION")) {
            question = root.getInt("QUESTION");
        }
        if (root.has("SECRETANS")) {
            secretAnswer = root.getString("SECRETANS");
        }
        if (root.has("TIMESTAMP")) {
            timestamp = root.getLong("TIMESTAMP");
        }
        // Read after "TIMESTAMP", so when both keys exist, "TIME" wins.
        if (root.has("TIME")) {
            timestamp = root.getLong("TIME");
        }
        if (root.has("LOCALTIMESTAMP")) {
            localTimestamp = root.getLong("LOCALTIMESTAMP");
        }
        if (root.has("PUNCHSYNC")) {
            punchSync = root.getLong("PUNCHSYNC");
        }
        if (root.has("MAILSENDFORMAT")) {
            mailSendFormat = root.getInt("MAILSENDFORMAT");
        }
        if (root.has("MAILSENDDAILY")) {
            mailSendDaily = root.getInt("MAILSENDDAILY");
        }
        if (root.has("MAILSENDWEEKLY")) {
            mailSendWeekly = root.getInt("MAILSENDWEEKLY");
        }
        if (root.has("MAILSENDBIWEEKLY")) {
            mailSendBiweekly = root.getInt("MAILSENDBIWEEKLY");
        }
        if (root.has("MAILSENDMONTHLY")) {
            mailSendMonthly = root.getInt("MAILSENDMONTHLY");
        }
        if (root.has("MAILLOCKPASSWORD")) {
            mailLockPassword = root.getBoolean("MAILLOCKPASSWORD");
        }
        if (root.has("MAILSENDMAILADDR")) {
            mailSendMailAddr = root.getString("MAILSENDMAILADDR");
        }
        if (root.has("FINGERPRINT")) {
            fingerprint = root.getString("FINGERPRINT");
        }

        if (root.has("AUTOSELECT_TIME1")) {
            autoSelectTimes[0] = root.getLong("AUTOSELECT_TIME1");
        }
        if (root.has("AUTOSELECT_TIME2")) {
            autoSelectTimes[1] = root.getLong("AUTOSELECT_TIME2");
        }
        if (root.has("AUTOSELECT_TIME3")) {
            autoSelectTimes[2] = root.getLong("AUTOSELECT_TIME3");
        }
        if (root.has("AUTOSELECT_TIME4")) {
            autoSelectTimes[3] = root.getLong("AUTOSELECT_TIME4");
        }
        if (root.has("AUTOSELECT_TIME5")) {
            autoSelectTimes[4] = root.getLong("AUTOSELECT_TIME5");
        }
        if (root.has("AUTOSELECT_TIME6")) {
            autoSelectTimes[5] = root.getLong("AUTOSELECT_TIME6");
        }

        if (root.has("AUTOSELECT_TIME_ENABLE1")) {
            autoSelectEnabled[0] = root.getBoolean("AUTOSELECT_TIME_ENABLE1");
        }
        if (root.has("AUTOSELECT_TIME_ENABLE2")) {
            autoSelectEnabled[1] = root.getBoolean("AUTOSELECT_TIME_ENABLE2");
        }
        if (root.has("AUTOSELECT_TIME_ENABLE3")) {
            autoSelectEnabled[2] = root.getBoolean("AUTOSELECT_TIME_ENABLE3");
        }
        if (root.has("AUTOSELECT_TIME_ENABLE4")) {
            autoSelectEnabled[3] = root.getBoolean("AUTOSELECT_TIME_ENABLE4");
        }
        if (root.has("AUTOSELECT_TIME_ENABLE5")) {
            autoSelectEnabled[4] = root.getBoolean("AUTOSELECT_TIME_ENABLE5");
        }
        if (root.has("AUTOSELECT_TIME_ENABLE6")) {
            autoSelectEnabled[5] = root.getBoolean("AUTOSELECT_TIME_ENABLE6");
        }

        if (root.has("START_TIME_AT_WORK")) {
            startTimeAtWork = root.getLong("START_TIME_AT_WORK");
        }
        if (root.has("END_TIME_AT_WORK")) {
            endTimeAtWork = root.getLong("END_TIME_AT_WORK");
        }
        if (root.has("START_OVERTIME")) {
            overtimeStart = root.getLong("START_OVERTIME");
        }

        // Each range needs both its start and end keys; if either is missing, the pair becomes
        // (-1, -1).
        Long startLateAtNight = -1L;
        Long endLateAtNight = -1L;
        if (root.has("START_LATE_AT_NIGHT") && root.has("END_LATE_AT_NIGHT")) {
            startLateAtNight = root.getLong("START_LATE_AT_NIGHT");
            endLateAtNight = root.getLong("END_LATE_AT_NIGHT");
        }
        lateNight = Pair.create(startLateAtNight, endLateAtNight);

        Long startFixedRest1 = -1L;
        Long endFixedRest1 = -1L;
        if (root.has("START_FIXED_REST_1") && root.has("END_FIXED_REST_1")) {
            startFixedRest1 = root.getLong("START_FIXED_REST_1");
            endFixedRest1 = root.getLong("END_FIXED_REST_1");
        }
        fixedRest1 = Pair.create(startFixedRest1, endFixedRest1);

        Long startFixedRest2 = -1L;
        Long endFixedRest2= -1L;
        if (root.has("START_FIXED_REST_2") && root.has("END_FIXED_REST_2")) {
            startFixedRest2 = root.getLong("START_FIXED_REST_2");
            endFixedRest2 = root.getLong("END_FIXED_REST_2");
        }
        fixedRest2 = Pair.create(startFixedRest2, endFixedRest2);

        Long startFixedRest3 = -1L;
        Long endFixedRest3 = -1L;
        if (root.has("START_FIXED_REST_3") && root.has("END_FIXED_REST_3")) {
            startFixedRest3 = root.getLong("START_FIXED_REST_3");
            endFixedRest3 = root.getLong("END_FIXED_REST_3");
        }
        fixedRest3 = Pair.create(startFixedRest3, endFixedRest3);

        Long startFixedRest4 = -1L;
        Long endFixedRest4 = -1L;
        if (root.has("START_FIXED_REST_4") && root.has("END_FIXED_REST_4")) {
            startFixedRest4 = root.getLong("START_FIXED_REST_4");
            endFixedRest4 = root.getLong("END_FIXED_REST_4");
        }
        fixedRest4 = Pair.create(startFixedRest4, endFixedRest4);

        // Flex-work pairs follow the same rule: both keys or (-1, -1).
        Integer flexWorkRest1Work = -1;
        Integer flexWorkRest1Rest = -1;
        if (root.has("FLEX_WORK_REST_1_WORK") && root.has("FLEX_WORK_REST_1_REST")) {
            flexWorkRest1Work = root.getInt("FLEX_WORK_REST_1_WORK");
            flexWorkRest1Rest = root.getInt("FLEX_WORK_REST_1_REST");
        }
        flexWork1 = Pair.create(flexWorkRest1Work, flexWorkRest1Rest);

        Integer flexWorkRest2Work = -1;
        Integer flexWorkRest2Rest = -1;
        if (root.has("FLEX_WORK_REST_2_WORK") && root.has("FLEX_WORK_REST_2_REST")) {
            flexWorkRest2Work = root.getInt("FLEX_WORK_REST_2_WORK");
            flexWorkRest2Rest = root.getInt("FLEX_WORK_REST_2_REST");
        }
        flexWork2 = Pair.create(flexWorkRest2Work, flexWorkRest2Rest);

        // Add and delete holiday strings load together; if either key is missing, both become "".
        String holidayAdd = "";
        String holidayDel = "";
        if (root.has("ORGANIZATION_HOLIDAY_ADD") && root.has("ORGANIZATION_HOLIDAY_DEL")) {
            holidayAdd = root.getString("ORGANIZATION_HOLIDAY_ADD");
            holidayDel = root.getString("ORGANIZATION_HOLIDAY_DEL");
        }
        holidays = Pair.create(holidayAdd, holidayDel);

        if (root.has("ROUND_UP_DOWN")) {
            roundUpDown = root.getInt("ROUND_UP_DOWN");
        }

        // Values outside 0 to 1 fall back to 0. setRoundWay does no such check.
        if (root.has("ROUND_WAY")) {
            roundWay = root.getInt("ROUND_WAY");
            if (roundWay > 1 || roundWay < 0) roundWay = 0;
        }

        // Values outside 0 to 126 fall back to 0, and a missing key gives 65.
        if (root.has("WEEKLY_HOLIDAY")) {
            weeklyHoliday = root.getInt("WEEKLY_HOLIDAY");
            if (weeklyHoliday >= 127 || weeklyHoliday < 0) {
                weeklyHoliday = 0;
            }
        } else {
            weeklyHoliday = 65;
        }

        if (root.has("NATIONAL_HOLIDAY")) {
            nationalHoliday = root.getBoolean("NATIONAL_HOLIDAY");
        } else {
            nationalHoliday = false;
        }

        // Accepts 0 to 4, as setTotalise does; anything else becomes 0. A missing key keeps the
        // current value.
        if (root.has("TOTALISE")) {
            totalise = root.getInt("TOTALISE");
            if (totalise > 4 || totalise < 0) {
                totalise = 0;
            }
        }
        if (root.has("TWITTER_ENABLE")) {
            twitterEnabled = root.getBoolean("TWITTER_ENABLE");
        } else {
            twitterEnabled = false;
        }
        if (root.has("TWITTER_TOKEN")) {
            twitterToken = root.getString("TWITTER_TOKEN");
        } else {
            twitterToken = "";
        }

        if (root.has("TWITTER_SECRET")) {
            twitterSecret = root.getString("TWITTER_SECRET");
        } else {
            twitterSecret = "";
        }

        if (root.has("CSV_EXPORT_FORMAT")) {
            csvExportFormat = root.getString("CSV_EXPORT_FORMAT");
        } else {
            csvExportFormat = "";
        }

        // A config without this key receives the current time on each load.
        if (root.has("V_1_0_18_DATE")) {
            v1018Date = root.getLong("V_1_0_18_DATE");
        } else {
            v1018Date = System.currentTimeMillis();
        }

        // A missing key restores the default that allows both card types.
        if (root.has("S380MODE")) {
            s380Mode = root.getInt("S380MODE");
        } else {
            s380Mode = ReaderMode.ENABLE_TYPEA_FELICA.ordinal();
        }

        if (root.has("LEAVE_ERALY_TYPE")) {
            leaveEarlyType = root.getInt("LEAVE_ERALY_TYPE");
        } else {
            leaveEarlyType = 0;
        }

        if (root.has("LATENESS_TYPE")) {
            latenessType = root.getInt("LATENESS_TYPE");
        } else {
            latenessType = 0;
        }
    }

    /**
     * Same rules as setFlexWork1: null gives (-1, -1), and markModified runs only on change.
     */
    public void setFlexWork2(Pair<Integer, Integer> r) {
        int work = -1, rest = -1;
        if (null != r && null != r.first && null != r.second) {
            work = r.first;
            rest = r.second;
        }
        if (flexWork2.first != work || flexWork2.second != rest) {
            flexWork2 = Pair.create(work, rest);
            markModified();
        }
    }

    /**
     * Returns the stored array, or null for an empty slot or a slot above 1.
     */
    public byte[] getRescueBytes(int num) {
        if (num > 1) return null;
        return rescues[num];
    }

    /**
     * True for ENABLE_TYPEA and for ENABLE_TYPEA_FELICA.
     */
    public boolean isTypeAEnabled() {
        return s380Mode == ReaderMode.ENABLE_TYPEA_FELICA.ordinal() || s380Mode == ReaderMode.ENABLE_TYPEA.ordinal();
    }
    public boolean isTwitterEnabled() { return twitterEnabled; }

    /**
     * Returns "" for slots above 1 and for empty slots; otherwise hex text.
     */
    public String getRescueText(int num) {
        if (num > 1) return "";
        return null != rescues[num]? HexUtil.toHex(rescues[num]) : "";
    }
    /**
     * Out-of-range indexes, negative ones included, throw ArrayIndexOutOfBoundsException, a
     * subclass of IndexOutOfBoundsException, and fall through to return "".
     */
    public String getPunchName(int num) {
        try {
            return punchNames[num];
        }
        catch (IndexOutOfBoundsException e) {
        }
        return "";
    }

    /**
     * Stores the normalized late-night range through normalizeRange.
     */
    public void setLateNight(Pair<Calendar, Calendar> r) {
        lateNight = normalizeRange(r, lateNight);
    }

    public boolean isLockPassword() {
        return mailLockPassword;
    }

    /**
     * Writes a comma-separated list without brackets. Example: {1, 2} gives "1, 2"; null gives "".
     */
    public static String toListString(long[] a) {
        if (null == a) return "";
        String s = Arrays.toString(a);
        if (s.startsWith("[")) s = s.substring(1);
        if (s.endsWith("]")) s = s.substring(0, s.length()-1);
        return s;
    }

    /**
     * Does not call markModified.
     */
    public void setDateEdge(int dateEdge) {
        this.dateEdge = dateEdge;
    }

    /**
     * Parses the toListString format, with or without brackets, and drops blanks and zeros.
     * Example: "[3, 0, 5]" gives {3, 5}; null gives an empty array. A non-numeric entry throws
     * NumberFormatException from Long.valueOf.
     */
    public static long[] parseLongArray(String s) {
        if (null == s) return new long[]{};
        if (s.startsWith("[")) s = s.substring(1);
        if (s.endsWith("]")) s = s.substring(0, s.length() - 1);
        String[] sar = s.split(",");
        List<Long> sl = new LinkedList<Long>();
        if (null != sar) {
            for (int i = 0; i < sar.length; ++i) {
                String cs = sar[i].replace(" ", "");
                if (cs.length() > 0) {
                    long v = Long.valueOf(cs);
                    if (0 != v) sl.add(v);
                }
            }
        }
        long[] larr = new long[sl.size()];
        for (int i = 0; i < sl.size(); ++i) {
            larr[i] = sl.get(i);
        }
        return larr;
    }

    /**
     * Compares both strings with equals, and replaces the pair and marks the organization modified
     * only if either differs.
     */
    public void setHolidays(Pair<String, String> r) {
        if (!r.first.equals(holidays.first) || !r.second.equals(holidays.second)) {
            holidays = Pair.create(r.first, r.second);
            markModified();
        }
    }

    /**
     * Decodes hex with HexUtil; the result is what toJson writes back as "ID" and what getIdString
     * returns.
     */
    public void setId(String id) {
        this.idBytes = HexUtil.fromHex(id);
    }

    public boolean isModified() {
        return 0 != modified;
    }

    public void setMailSendBiweekly(int mailSendBiweekly) {
        this.mailSendBiweekly = mailSendBiweekly;
    }

    public void setAdminPass(String adminPass) { this.adminPass = adminPass; }

    /**
     * Starts AsyncDatabase.addCurrentRecord and waits for its callback. On success, the callback
     * stores the running version name if it differs from the saved one. It then posts work through
     * DialogHelper that clears the dirty flag, saves (logging any failure) and reloads the
     * service's organization data. On failure, only the reload runs.
     */
    public void refreshFromRemote() {
        AsyncDatabase.BooleanCallback cb = new AsyncDatabase.BooleanCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    String curVer = ConfigReporter.getPackageVersionName(AppPrefs.getInstance().getContext());
                    String prevVer = AppPrefs.getInstance().getString3("APPS_SAVED_VERSION", "");
                    if (prevVer.equals(curVer) == false) {
                        AppPrefs.getInstance().putString2("APPS_SAVED_VERSION", curVer);
                    }
                    DialogHelper.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing before save makes the written file carry "modifyed" 0.
                            clearModified();
                            try {
                                save();
                            } catch (Throwable e) {
                                AppUtil.logException(e);
                            }
                            MainService.getInstance().reloadOrganizationData(true);
                        }
                    });
                } else {
                    MainService.getInstance().reloadOrganizationData(true);
                }
            }
        };

        AsyncDatabase.getInstance().addCurrentRecord(cb);
    }

    public void setMailSendDaily(int mailSendDaily) {
        this.mailSendDaily = mailSendDaily;
    }

    public void setAdminMail(String adminMail) { this.adminMail = adminMail; }

    public void setTwitterSecret(String twitterSecret) {
        this.twitterSecret = twitterSecret;
    }

    public void setName(String name) { this.name = name; }

    public void clearModified() { modified = 0; }

    public void setMailSendFormat(int mailSendFormat) {
        this.mailSendFormat = mailSendFormat;
    }

    public void setTwitterToken(String twitterToken) {
        this.twitterToken = twitterToken;
    }
    /**
     * Records when the change happened and raises the flag that toJson writes as "modifyed".
     */
    public void markModified() {
        localTimestamp = new Date().getTime();
        modified = 1;
    }
    public void setMailSendMailAddr(String mailSendMailAddr) { this.mailSendMailAddr = mailSendMailAddr; }

    public void setMailSendMonthly(int mailSendMonthly) {
        this.mailSendMonthly = mailSendMonthly;
    }
    /**
     * Stores the running version name under "APPS_SAVED_VERSION", the value checkVersion compares
     * against.
     */
    public void saveVersion() {
        String curVer = ConfigReporter.getPackageVersionName(AppPrefs.getInstance().getContext());
        AppPrefs.getInstance().putString2("APPS_SAVED_VERSION", curVer);
    }

    public void setMailSendWeekly(int mailSendWeekly) {
        this.mailSendWeekly = mailSendWeekly;
    }

    /**
     * Marks the organization modified when the stored version name is empty or differs from the
     * running one. It also fills in v1018Date with the current time if it is still 0.
     */
    public void checkVersion() {
        String savedVer = AppPrefs.getInstance().getString3("APPS_SAVED_VERSION", "");
        Context context = AppPrefs.getInstance().getContext();
        String curVer = ConfigReporter.getPackageVersionName(context);
        if (0 == savedVer.length() || !savedVer.equals(curVer)) {
            markModified();
        }
        if (0 == v1018Date) {
            v1018Date = System.currentTimeMillis();
        }
    }

    /**
     * Only an actual change marks the organization modified.
     */
    public void setRoundUpDown(int roundUpDown) {
        if (this.roundUpDown == roundUpDown) return;
        this.roundUpDown = roundUpDown;
        markModified();
    }

    /**
     * Serializes with toJson, encodes as UTF-8, encrypts with the current key and writes one
     * Base64 NO_WRAP line, the form readFile expects. PrintWriter does not throw on I/O errors, so
     * checkError after close turns a failed write into an IOException. save does not clear the
     * dirty flag.
     */
    public void save() throws IOException, JSONException {
        String token = toJson();
        AppUtil.logDebug(TAG, "Write:" + token.length());
        byte[] encryptedData = Crypto.aes256(key, token.getBytes("UTF-8"));
        String baseData = Base64.encodeToString(encryptedData, Base64.NO_WRAP);
        AppUtil.logDebug(TAG, "Write:" + filePath);
        PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(new File(filePath))));
        pw.println(baseData);
        pw.close();
        if (pw.checkError()) throw new IOException("Organization write failed");
    }

    /**
     * Accepts any value; the 0 to 1 range is applied only when a config is loaded.
     */
    public void setRoundWay(int roundWay) {
        if (this.roundWay == roundWay) return;
        this.roundWay = roundWay;
        markModified();
    }

    /**
     * Stores a new lateness type and marks modified only on change.
     */
    public void setSumOfLateness(int type) {
        if (latenessType == type) return;
        latenessType = type;
        markModified();
    }

    /**
     * Stores a new leave-early type and marks modified only on change.
     */
    public void setSumOfLeaveEarly(int type) {
        if (leaveEarlyType == type) return;
        leaveEarlyType = type;
        markModified();
    }

    /**
     * Expects a ReaderMode ordinal. The dirty flag is not changed.
     */
    public void setS380Mode(int mode) { this.s380Mode = mode; }

    /**
     * Values outside 0 to 4 are ignored, matching the range applyJsonConfig accepts.
     */
    public void setTotalise(int totalise) {
        if (totalise > 4 || totalise < 0) return;
        if (totalise == this.totalise) return;
        this.totalise = totalise;
        markModified();
    }

    /**
     * Accepts any value; the 0 to 126 check is applied only when a config is loaded.
     */
    public void setWeeklyHoliday(int newWeeklyHoliday) {
        if (this.weeklyHoliday == newWeeklyHoliday) return;
        this.weeklyHoliday = newWeeklyHoliday;
        markModified();
    }

    /**
     * Returns the live array, so changes made through it bypass markModified.
     */
    public long[] getAutoSelectTimes() { return autoSelectTimes; }
}
