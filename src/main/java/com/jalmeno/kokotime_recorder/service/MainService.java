/*
 * Runs as a long-lived foreground Android service that holds the app's shared state: the
 * organization settings, an employee and purchase cache, the selected punch index, an NTP clock
 * offset and the latest battery readings. A minute timer drives most work: each tick may resync
 * the clock, fire configured auto-select punches, detect a day change, and later mail exported
 * logs and query a server whose answer can shut the app down. Other classes reach this state
 * through static accessors that read the single instance set in onCreate, so they must not be
 * called before the service is created. Results go to the activity as messages on a handler it
 * registers; start intents are queued to a background handler thread and retried each minute until
 * the organization data is ready.
 */
package com.jalmeno.kokotime_recorder.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.AndroidRuntimeException;
import android.widget.Toast;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.api.LogExportMailer;
import com.jalmeno.kokotime_recorder.api.NtpClient;
import com.jalmeno.kokotime_recorder.api.ServerRequest;
import com.jalmeno.kokotime_recorder.data.AsyncDatabase;
import com.jalmeno.kokotime_recorder.data.Employee;
import com.jalmeno.kokotime_recorder.data.Organization;
import com.jalmeno.kokotime_recorder.data.Purchase;
import com.jalmeno.kokotime_recorder.dialog.RecordRepository;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class MainService extends Service {

    public static final String TAG = MainService.class.getSimpleName();
    public static final String CANONICAL_NAME = MainService.class.getCanonicalName();

    /**
     * Server list handed to NtpClient.syncClock in syncTime.
     */
    private static final String[] NTP_SERVERS = {"pool.ntp.org"};

    /**
     * Employee and purchase cache, null until initDataCache2 runs; the record methods below call
     * straight into it, so they require it to exist.
     */
    private EmployeeCache dataCache;
    /**
     * Created in onCreate on the main thread, so anything posted through it runs on that thread.
     */
    private static Handler mainHandler;
    private volatile Looper looper;
    /**
     * Handler on the background HandlerThread that runs handleIntent for queued start intents.
     */
    private volatile ServiceHandler serviceHandler;

    /**
     * Punch index chosen by the user or by auto-select; -1 until one is chosen.
     */
    private AtomicInteger selectedIndex;
    /**
     * Clock offset from the last nonzero NTP result, also passed on to TimerThread.
     */
    private AtomicLong timeDiff;
    /**
     * Set once a loaded organization has a non-blank admin mail; nothing in this class clears it
     * again.
     */
    private AtomicBoolean organizationReady;

    /**
     * The live service, read by every static accessor; set at the start of onCreate.
     */
    private static MainService instance = null;
    /**
     * Activity handler that receives auto-select, time-offset and cache-ready messages; null while
     * no activity has registered.
     */
    private static Handler activityHandler = null;
    /**
     * Day number from AppUtil.getDayNumber using the organization's date edge; 0 means not yet
     * known.
     */
    private int currentDate;
    /**
     * Wall-clock time after which the log mail is sent; 0 means none pending.
     */
    private long sendLogTime;
    /**
     * Wall-clock time after which the next NTP sync runs; 0 means not yet scheduled.
     */
    private long nextSyncTime;

    private TimeChangeReceiver timeChangeReceiver;
    private BatteryReceiver batteryReceiver;

    /**
     * Latest battery broadcast values, -1 until the first broadcast; atomic because static getters
     * read them.
     */
    private AtomicInteger batteryStatus, batteryLevel, batteryPlugged;
    private AtomicLong batteryTime;

    private Organization organizationData = null;
    private String organizationInfo = null;

    /**
     * Timer callback that drives the periodic work; only ON_MINUTE does anything beyond logging.
     */
    private TimerThread.TimerListener minuteListener = new TimerThread.TimerListener() {
        @Override
        public void onTimer(final int msgId, final long time) {

            if (R.id.ON_MINUTE == msgId) {
                AppUtil.logDebug(TAG, "ON_MINUTE");

                boolean runServerCheck = false;

                // Runs before the organization check, so clock sync proceeds even when no
                // organization is loaded.
                checkSyncTime(time);

                // The remaining checks dereference organizationData, so they are skipped until it
                // is loaded.
                if(organizationData != null) {
                    checkAutoSelect(time);
                    runServerCheck = checkDateChange(time);
                    if (0 != sendLogTime) {
                        checkSendLog(time);
                    }
                }

                // The server check runs only on a forward day change, after the log mail time has
                // been scheduled.
                if (runServerCheck) {
                    runServerCheck();
                }
            }
            else if (R.id.ON_GCM_REGIST == msgId) {

                AppUtil.logDebug(TAG, "ON_GCM_REGIST");
            }
        }
    };

    private final class ServiceHandler extends Handler {
        public ServiceHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            final Intent intent = (Intent) msg.obj;
            handleIntent(intent);
        }
    }

    /**
     * Stops the service after timeout milliseconds; posting on the main handler makes exitService
     * run on the main thread.
     */
    private void scheduleExit(final int timeout) {

        AppUtil.logDebug(TAG, "postExitService()");

        mainHandler.postDelayed( new Runnable() {
                                     @Override
                                     public void run() {
                                         exitService();
                                     }
                                 }, timeout
        );
    }

    /**
     * Fires an auto-select when the current wall-clock minute equals a configured time. The time
     * becomes milliseconds since midnight at minute resolution, e.g. 08:30 gives (8*3600 +
     * 30*60)*1000 = 30,600,000, and only an exact match counts, so a configured time that is not a
     * whole minute never matches.
     */
    private void checkAutoSelect(long time) {

        boolean[] autoSelectEnabled = organizationData.getAutoSelectEnabled();
        long[] autoSelectTimes = organizationData.getAutoSelectTimes();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        long currentTimes = (hour * 3600 + minute * 60) * 1000;

        for (int index = 0; index < autoSelectEnabled.length; index++) {
            if (autoSelectEnabled[index]) {
                // The enabled flags, times and punch names share index positions.
                long diff = autoSelectTimes[index] - currentTimes;
                if (0 == diff) {
                    String punchName = organizationData.getPunchName(index);
                    // Enabled slots with an empty punch name are ignored.
                    if (!punchName.isEmpty()) {
                        // Stored before the activity is told, so a getSelectedIndex call made on
                        // receipt already sees the new index.
                        selectedIndex.set(index);
                        if(activityHandler != null) {
                            Message m = Message.obtain();
                            m.what = R.id.ON_AUTO_SELECT_PUNCH_INDEX;
                            m.arg1 = index;
                            activityHandler.sendMessage(m);
                        }
                    }
                }
            }
        }
    }

    /**
     * Dereferences instance directly, so the service must have been created.
     */
    public static void setSelectedIndex(int index) {
        instance.selectedIndex.set(index);
    }

    /**
     * After the first tick, only the NTP callback in syncTime moves nextSyncTime forward, so while
     * the network is down or the client busy, a sync is attempted again on every later tick.
     */
    private void checkSyncTime(long time) {
        if (0 == nextSyncTime) {

            // First call: schedule the next sync check
            nextSyncTime = time + 1000 * 240;
        }
        else if (time > nextSyncTime) {

            syncTime();
        }
    }

    /**
     * Loads organization settings and, once they are usable, fixes the current day and prepares
     * the cache. forceReload reloads from storage on every call; otherwise loading happens only
     * while no organization is held.
     */
    private void setOrganizationData(boolean forceReload) {

        AppUtil.logDebug(TAG, Organization.getInstance().toString());

        if (forceReload) {
            organizationData = Organization.load(this);
            if (null != organizationData) {
                // Keeps a copy of the admin mail; readiness depends only on it being non-blank.
                organizationInfo = new String(organizationData.getAdminMail());

                if (organizationInfo.trim().length() > 0) {
                    organizationReady.set(true);
                }
            }
        }
        else if (null == organizationData) {
            organizationData = Organization.load(this);
            if (null != organizationData) {
                organizationInfo = new String(organizationData.getAdminMail());

                if (organizationInfo.trim().length() > 0) {
                    organizationReady.set(true);
                }
            }
        }

        AppUtil.logDebug(TAG, "setOrganizationData:" + organizationInfo);

        // Runs only while currentDate is still 0, so once a day number has been set here or by
        // checkDateChange, this method no longer refreshes the punch times.
        if ((0 == currentDate) && (true == organizationReady.get())) {

            currentDate = AppUtil.getDayNumber(System.currentTimeMillis(), organizationData.getDateEdge());

            checkGcm2();

            if (null == dataCache) {
                AppUtil.logDebug(TAG, "mDataCache is null");
                // Creates and loads the cache if no earlier path did, so updatePunchTimes below
                // has a target.
                initDataCache2();
            }

            dataCache.updatePunchTimes(getApplicationContext(), currentDate);
        }
    }

    /**
     * Returns true only when the organization day moves forward. The first call just records the
     * day; a day number that goes backwards, as after the clock is set back, leaves currentDate
     * unchanged and returns false.
     */
    private boolean checkDateChange(long time) {

        int day = AppUtil.getDayNumber(time, organizationData.getDateEdge());

        AppUtil.logDebug(TAG, "checkOrganizationDateChange  mCurrentDate:" + currentDate + " now:" + day);

        if (0 == currentDate) {
            currentDate = day;
        }
        else if (currentDate < day) {
            currentDate = day;

            // Send the log mail after a random delay of 60 to 3599 seconds
            Random rand = new Random();
            // For example, nextInt returning 0 gives a delay of 60,000 ms, and returning 3539
            // gives 3,599,000 ms.
            sendLogTime = time + ((rand.nextInt(3540) + 60) * 1000);

            // @formatter:off
            String date = DateUtils.formatDateTime(getApplicationContext(), time, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
            String message = getApplicationContext().getString(R.string.log_message_date_change, date);
            // Adds a date-change entry to the record log before the mail is due.
            RecordRepository.getInstance().addRecord(message, false, 0);
            AppUtil.logDebug(TAG, "Write information date changed");

            return true;
            // @formatter:on
        }

        return false;
    }

    private void checkSendLog(long time) {

        AppUtil.logDebug(TAG, "checkSendLog  mTime2SendLog:" + sendLogTime + " now:" + time + " diff:" + (sendLogTime - time));

        if (time > sendLogTime) {

            // Cleared before sending so later ticks start no second export; it is cleared even
            // when no address is configured.
            sendLogTime = 0;

            String addr = organizationData.getMailSendMailAddr();

            if (addr.length() > 0) {

                // @formatter:off
                RecordRepository.getInstance().addRecord(getString(R.string.log_message_start_log_mail), false, 0);
                AppUtil.logDebug(TAG, "Write information start log mail");

                int flag = organizationData.getMailSendFormat();
                int daily = organizationData.getMailSendDaily();
                int weekly = organizationData.getMailSendWeekly();
                int biweekly = organizationData.getMailSendBiweekly();
                int monthly = organizationData.getMailSendMonthly();
                String recipientName = organizationData.getName();
                String pass = organizationData.getAdminPass();
                boolean isLockPassword = organizationData.isLockPassword();

                // A fresh single-thread executor for each export, shut down from the listener once
                // the export reports it has finished.
                ExecutorService exec = Executors.newSingleThreadExecutor();

                LogExportMailer runnable = new LogExportMailer(addr, flag, daily, weekly, biweekly, monthly, pass, recipientName, isLockPassword, this, new LogExportMailer.ExportListener() {

                    @Override
                    public void onExportFinished(final int isSendDay, final int isSendWeek, final int isSendBiWeek, final int isSendMonth) {

                        exec.shutdown();

                        AppUtil.logDebug(TAG, "isSendDay:" + isSendDay + " isSendWeek:" + isSendWeek + " isSendBiWeek:" + isSendBiWeek + " isSendMonth:" + isSendMonth);
                    }
                });

                exec.submit(runnable);
                // @formatter:on
            }
        }
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Only usable on the main thread; any other thread gets an AndroidRuntimeException instead of
     * the instance.
     */
    public static MainService getInstance() {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            return instance;
        }

        throw new AndroidRuntimeException();
    }

    /**
     * Asks the server about this account and install; a RESULT of 1 or 2 shuts the app down.
     * Returns at once when no network is found.
     */
    private void sendServerRequest() {

        if(!isNetworkReady()){
            return;
        }

        // JSONObject.quote escapes and quotes the account and UUID, so the concatenated text stays
        // valid JSON; ACTION is the fixed number 1.
        String jsonString = "{\"ACTION\":" + 1 + ",\"ACCOUNT\":" + JSONObject.quote(AppPrefs.getInstance().getString3("APPS_MAILADDRESS_KEY", "")) + ",\"UUID\":" + JSONObject.quote(AppPrefs.getInstance().getApplicationUuid()) + "}";

        try {
            ServerRequest.sendRequest(jsonString, mainHandler, new ServerRequest.ResponseListener() {

                @Override
                public void onResult(String response) {
                    AppUtil.logDebug(TAG, "ServerCall onResult:" + response);

                    if (null != response) {
                        // A malformed response or a missing RESULT field is caught and logged, and
                        // the app keeps running.
                        try {
                            JSONObject result = new JSONObject(response);
                            int status = result.getInt("RESULT");
                            if(1 == status || 2 == status){

                                sendShutdownIntent2();
                            }
                        }
                        catch (Exception e) {
                            AppUtil.logException(e);
                        }
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void checkGcm2() {
        AppUtil.logDebug(TAG, "checkGcm()");
    }

    /**
     * Detaches the minute listener before shutting the timer down; stopSelf then leads to
     * onDestroy, which ends the process.
     */
    private void exitService() {

        TimerThread.getInstance().setTimerHandler(null);
        TimerThread.shutdown();
        stopSelf();
    }


    /**
     * The battery getters are static and read instance, so they fail before the service exists;
     * getDebugInfo catches that.
     */
    private static long getBatteryTime() {

        return instance.batteryTime.get();
    }

    private static int getBatteryLevel() {

        return instance.batteryLevel.get();
    }

    private static int getBatteryPlugged() {

        return instance.batteryPlugged.get();
    }

    private static int getBatteryStatus() {

        return instance.batteryStatus.get();
    }

    /**
     * Builds a short battery summary, e.g. time 1000, status 2, level 80 and plugged 1 give
     * T1000:S2:L80:P1; before any broadcast each value is -1. Any exception, such as instance
     * being null, leaves the result as getError.
     */
    public static String getDebugInfo() {

        String format = "getError";

        try {
            format = String.format("T%d:S%d:L%d:P%d", MainService.getBatteryTime(), MainService.getBatteryStatus(), MainService.getBatteryLevel(), MainService.getBatteryPlugged());
        }
        catch (Exception e) {
        }

        return format;
    }

    public static int getSelectedIndex() {

        return instance.selectedIndex.get();
    }

    public static long getTimeDiff() {

        return instance.timeDiff.get();
    }

    /**
     * Creates the cache if needed, loads it, then sends ON_CACHE_READY to the registered activity.
     * It is called from onCreate, setOrganizationData, setMainActivityHandler and
     * recreateDataCache, so a load can happen more than once.
     */
    private void initDataCache2() {

        AppUtil.logDebug(TAG, "initDataCache() mDataCache:" + dataCache);
        if (null == dataCache) {
            dataCache = new EmployeeCache();
        }

        AppUtil.logDebug(TAG, "initDataCache() mCurrentDate:" + currentDate);
        dataCache.load(getApplicationContext());

        AppUtil.logDebug(TAG, "initDataCache() mMainActivityHandler:" + activityHandler);
        if (null != activityHandler) {
            try {
                AppUtil.logDebug(TAG, "send ON_CACHE_READY");
                activityHandler.sendEmptyMessage(R.id.ON_CACHE_READY);
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks connectivity up to three times with 10 ms sleeps between, so a negative answer blocks
     * the calling thread for about 20 ms.
     */
    public static boolean isNetworkReady() {

        if (hasNetwork()) {
            return true;
        }

        // Check twice more after a short wait
        SystemClock.sleep(10);
        if (hasNetwork()) {
            return true;
        }

        SystemClock.sleep(10);
        if (hasNetwork()) {
            return true;
        }

        return false;
    }

    /**
     * Gets the system service through instance, so onCreate must have run; no active network
     * counts as not connected.
     */
    private static boolean hasNetwork() {

        ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        boolean isReady = null != ni && true == ni.isConnected();
        AppUtil.logDebug(TAG, "isReadyNetwork : " + isReady);

        return isReady;
    }

    private void runServerCheck() {

        checkGcm2();
        sendServerRequest();
    }

    /**
     * Clears the cache through the live instance; both instance and dataCache must exist.
     */
    public static void resetDataCache() {

        instance.dataCache.clearAll();
    }

    // A failed config sync changed nothing the service holds, so it is only logged.
    public void onSyncFailed() {
        AppUtil.logDebug(TAG, "onSyncFailed");
    }

    /**
     * With an activity registered, hands the shutdown to MainActivity through an intent with a
     * shutdown action and a Force extra; NEW_TASK is needed because the intent is started from the
     * application context. Without one, it finishes the activity through its static accessor and
     * exits the service 10 ms later.
     */
    private void sendShutdownIntent2() {
        if (activityHandler != null) {
            AppUtil.logDebug(TAG, "sendShutdownIntent()");

            Intent intent = new Intent();
            intent.setAction("android.intent.action.ACTION_SHUTDOWN");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("Force", true);
            intent.setClassName(getPackageName(), MainActivity.class.getName());
            getApplication().startActivity(intent);
        }
        else {
            AppUtil.logDebug(TAG, "MainActivity.shared().finish()");
            MainActivity.getInstance().finish();

            // Now Exit
            scheduleExit(10);
        }
    }

    /**
     * Requests an NTP offset only when the network is up and no request is in flight; otherwise a
     * later minute tick retries once nextSyncTime has passed. A zero offset schedules the next
     * check in 240,000 ms (4 minutes); a nonzero one is stored, sent to the activity and
     * TimerThread, and defers the next sync by 21,600,000 ms (6 hours).
     */
    private void syncTime() {

        if (isNetworkReady()) {
            if (!NtpClient.isBusy()) {

                NtpClient.syncClock(NTP_SERVERS, new NtpClient.OffsetCallback() {

                    @Override
                    public void onOffset(long diff) {
                        AppUtil.logDebug(TAG, "Response diff:" + diff);

                        if (0 == diff) {
                            nextSyncTime = System.currentTimeMillis() + (1000 * 240);
                        }
                        else {
                            nextSyncTime = System.currentTimeMillis() + (6 * 60 * 60 * 1000);

                            timeDiff.set(diff);

                            final Long diffValue = diff;

                            if (activityHandler != null) {
                                Message m = Message.obtain();
                                m.what = R.id.ON_CHANGE_TIME_DIFFS;
                                m.obj = diffValue;
                                // A failure delivering to the activity is swallowed, so the offset
                                // still reaches TimerThread.
                                try {
                                    activityHandler.sendMessage(m);
                                }
                                catch (Throwable e) {
                                }
                            }

                            TimerThread.getInstance().setTimeDiff(diffValue);
                        }
                    }
                });
            }
        }
    }

    /**
     * Record accessors forward to the cache and need it to have been created.
     */
    public Employee findRecordById(String id) {
        return dataCache.getEmployeeById(id);
    }

    public Employee findRecordByBytes(byte[] cardData) {
        return dataCache.getEmployeeByCard(cardData);
    }

    public Collection<Employee> getRecords() {
        return dataCache.getEmployees();
    }

    // ------------------------------------------------------------------------
    // IntentService
    // ------------------------------------------------------------------------

    void handleIntent(Intent intent) {

        if (null == intent) {
            return;
        }

        if (null == intent.getExtras()) {

            return;
        }

        // Retry after a minute until the organization data is ready
        if (!organizationReady.get()) {

            // arg1 is set to 0 on requeue, so the original start id is not carried along.
            Message msg = serviceHandler.obtainMessage();
            msg.arg1 = 0;
            msg.obj = intent;
            serviceHandler.sendMessageDelayed(msg, 1000 * 60);
        }
    }

    /**
     * Registers or clears the activity's handler. A non-null handler triggers a cache load, which
     * ends by sending ON_CACHE_READY to that handler.
     */
    public void setMainActivityHandler(final Handler uiHandler) {

        // Apply on the main thread
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                activityHandler = uiHandler;
                AppUtil.logDebug(TAG, "set main handler:" + activityHandler);
                if (null != activityHandler) {
                    initDataCache2();
                }
            }
        });
    }

    public void removeRecord(Employee record) {
        dataCache.removeEmployee(record);
    }

    public void deactivateRecords(List<String> ids) {
        dataCache.deactivateEmployees(ids);
    }

    public void reloadOrganizationData(boolean forceReload) {
        // Posted so setOrganizationData runs on the main thread whichever thread calls this.
        mainHandler.post(new Runnable() {
                             @Override
                             public void run() {
                                 setOrganizationData(forceReload);
                             }
                         }

        );
    }

    public int getRecordCount() {
        return dataCache.getEmployeeCount();
    }

    public void updateRecord(Employee record) {
        dataCache.putEmployee(record);
    }

    public void updateRecords(List<Purchase> records) {
        dataCache.addPurchases(records);
    }

    public List<String> getRecordIds() {
        return dataCache.getEmployeeIds();
    }

    /**
     * Only records whose punch date equals the current day number reach the cache; records from
     * other days are ignored.
     */
    public void updateRecordPunches(Employee record) {
        if (record.getPunchDate() == currentDate) {
            dataCache.updateEmployee(record);
        }
    }

    public int getCacheSize() {
        return dataCache.getPurchaseTotal();
    }

    /**
     * Drops the old cache so initDataCache2 builds and loads a new one.
     */
    public void recreateDataCache() {
        dataCache = null;
        initDataCache2();
    }

    // ------------------------------------------------------------------------
    // Service
    // ------------------------------------------------------------------------

    /**
     * Return the communication channel to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {

        AppUtil.logDebug(TAG, "onBind");
        return null;
    }

    /**
     * Sets up shared state before anything can read it: instance first because the static
     * accessors use it, then the main handler, counters and sentinels. It then starts the
     * foreground notification, local socket server, timer and receivers, posts a cache load and a
     * delayed first clock sync, and creates the background thread for start intents.
     */
    @Override
    public void onCreate() {

        AppUtil.logDebug(TAG, "onCreate");
        super.onCreate();

        // Interface
        instance = this;

        // Handler() binds to the current looper; onCreate runs on the main thread, so posts
        // through mainHandler run there.
        mainHandler = new Handler();

        selectedIndex = new AtomicInteger(-1);
        timeDiff = new AtomicLong(0);
        organizationReady = new AtomicBoolean(false);

        // Clock
        currentDate = 0;
        sendLogTime = 0;
        nextSyncTime = 0;

        // Battery
        batteryStatus = new AtomicInteger(-1);
        batteryLevel = new AtomicInteger(-1);
        batteryPlugged = new AtomicInteger(-1);
        batteryTime = new AtomicLong(-1);

        // Notification
        mainHandler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {

                                        AppUtil.logDebug(TAG, "set notif");

                                        startForeground(NotificationFactory.notificationId, NotificationFactory.buildNotification(getApplicationContext()));
                                    }
                                }
                , 100
        );

        // An exit request from the local socket server stops the service 10 ms later.
        new LocalSocketServer(new LocalSocketServer.ExitListener() {

            @Override
            public void onExit() {

                AppUtil.logDebug(TAG, "onExit");

                scheduleExit(10);
            }
        });

        // Timer Launch
        TimerThread.launch();

        // Timer Listener
        TimerThread.getInstance().setTimerHandler(minuteListener);

        // Time Change Filter
        IntentFilter timeFilter = new IntentFilter();
        timeFilter.addAction(Intent.ACTION_DATE_CHANGED);
        timeFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        timeChangeReceiver = new TimeChangeReceiver(new TimeChangeReceiver.TimeChangeListener() {

            @Override
            public void onTimeChange(int action) {

                // Only the system-time action triggers a resync.
                if (action == R.id.ON_CHANGE_SYSTIME) {
                    syncTime();
                }
            }
        });
        registerReceiver(timeChangeReceiver, timeFilter);

        // Battery Filter
        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryReceiver(new BatteryReceiver.BatteryListener() {

            @Override
            public void onBatteryChanged(int status, int level, int plugged) {
                // Records when the reading arrived, shown as the T value in getDebugInfo.
                batteryTime.set(System.currentTimeMillis());
                batteryStatus.set(status);
                batteryLevel.set(level);
                batteryPlugged.set(plugged);
                AppUtil.logDebug(TAG, "Battery Status:" + status + ", Level:" + level + ", Plugged:" + plugged);
            }
        });
        registerReceiver(batteryReceiver, batteryFilter);

        // activityHandler is static, so it is reset here in case an earlier instance in the same
        // process left one behind.
        activityHandler = null;
        organizationData = null;
        organizationInfo = null;

        // Database
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                initDataCache2();
            }
        });

        // Sync time after one second
        mainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                syncTime();
            }
        }, 1000);

        // Background thread for start intents; onStartCommand queues to serviceHandler, so it has
        // to exist by the end of onCreate.
        HandlerThread thread = new HandlerThread("MainService#IntentService");
        thread.start();

        this.looper = thread.getLooper();
        this.serviceHandler = new ServiceHandler(looper);
    }

    /**
     * Unregisters both receivers and stops the intent thread; System.exit then ends the whole
     * process.
     */
    @Override
    public void onDestroy() {

        AppUtil.logDebug(TAG, "onDestroy");

        unregisterReceiver(batteryReceiver);
        unregisterReceiver(timeChangeReceiver);

        looper.quit();

        super.onDestroy();

        System.exit(0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (null != intent && null != intent.getExtras()) {
            AppUtil.logDebug(TAG, "onStartCommand:" + startId + " with intent " + intent + " / flg:" + flags);

            if (AppUtil.isBlank(intent.getStringExtra(MainActivity.class.getName()))) {

                Message msg = serviceHandler.obtainMessage();
                msg.arg1 = startId;
                msg.obj = intent;
                serviceHandler.sendMessage(msg);
            }
            else {

                AppUtil.logDebug(TAG, "Start Command From MainActivity");
                // Call From MainActivity
            }
        }
        else {
            AppUtil.logDebug(TAG, "onStartCommand:" + startId + " intent is null / flg:" + flags);

            if (null == AppPrefs.getInstance()) {

                AppUtil.logDebug(TAG, "init ContextUtil");
                AppPrefs.init(this);
            }

            // 初期設定が為されていない状態でサービス起動した場合はサービス停止
            if (!AppPrefs.getInstance().getBoolean2("APPS_SETUPD_KEY", false)) {
                stopSelf(startId);
            }

            if (null == AsyncDatabase.getInstance()) {
                // The database is set up only while no instance exists; a failed setup shows a
                // fatal-error toast and then shuts the app down.
                AsyncDatabase.init(getApplicationContext(), AppPrefs.getInstance().isSubscriptionEnabled());

                AsyncDatabase.getInstance().initDatabase(new AsyncDatabase.BooleanCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (!result) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MainService.this, R.string.fatal_error, Toast.LENGTH_LONG).show();
                                }
                            });

                            // The one-second delay lets the toast appear before the shutdown
                            // starts.
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendShutdownIntent2();
                                }
                            }, 1000);
                        }
                    }
                });
            }

            // データが存在しない場合のみ生成する
            if (Organization.hasInstance()) {
                // An existing Organization instance ends the call here, so nothing more is loaded.
                return START_STICKY;
            }

            Organization org = Organization.getInstance();

            // Stays true if open throws, so a failed open skips loading the organization.
            boolean notSetUp = true;
            try {
                org.open(getPackageName(), AppPrefs.getInstance().getApplicationUuid());
                notSetUp = !AppPrefs.getInstance().getBoolean2("APPS_SETUPD_KEY", false);
            }
            catch (Throwable e) {

            }

            // 初期化前はスキップ
            if (!notSetUp) {
                AppUtil.logDebug(TAG, "init OrganizationData by service");
                // Forces a reload from storage, which also sets currentDate once the admin mail is
                // non-blank.
                setOrganizationData(true);
            }

            AppUtil.logDebug(TAG, "DATE=" + currentDate);
        }

        return START_STICKY;
    }
}
