package com.jalmeno.kokotime_recorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmeno.kokotime_recorder.api.ApiClient;
import com.jalmeno.kokotime_recorder.api.PunchNotifier;
import com.jalmeno.kokotime_recorder.billing.BillingListener;
import com.jalmeno.kokotime_recorder.billing.BillingManager;
import com.jalmeno.kokotime_recorder.data.AsyncDatabase;
import com.jalmeno.kokotime_recorder.data.CsvExporter;
import com.jalmeno.kokotime_recorder.data.Employee;
import com.jalmeno.kokotime_recorder.data.MailExporter;
import com.jalmeno.kokotime_recorder.data.Organization;
import com.jalmeno.kokotime_recorder.data.RoomManager;
import com.jalmeno.kokotime_recorder.dialog.AdminAuthDialog;
import com.jalmeno.kokotime_recorder.dialog.AdminMenu;
import com.jalmeno.kokotime_recorder.dialog.Cancellable;
import com.jalmeno.kokotime_recorder.dialog.Dialog2;
import com.jalmeno.kokotime_recorder.dialog.InformationDialog;
import com.jalmeno.kokotime_recorder.dialog.RoomEntryDialog;
import com.jalmeno.kokotime_recorder.dialog.RoomLogPanel;
import com.jalmeno.kokotime_recorder.dialog.RoomNumberPanel;
import com.jalmeno.kokotime_recorder.dialog.TabletConfigDialog;
import com.jalmeno.kokotime_recorder.dialog.UserAddDialog;
import com.jalmeno.kokotime_recorder.punch_user.SelectionController;
import com.jalmeno.kokotime_recorder.reader.CardData;
import com.jalmeno.kokotime_recorder.reader.CardListener;
import com.jalmeno.kokotime_recorder.reader.UsbNfcManager;
import com.jalmeno.kokotime_recorder.service.MainService;
import com.jalmeno.kokotime_recorder.ui.MailSettingDialog;
import com.jalmeno.kokotime_recorder.ui.PunchLogDialog;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.CrashLogHandler;
import com.jalmeno.kokotime_recorder.util.Crypto;
import com.jalmeno.kokotime_recorder.util.DialogHelper;
import com.jalmeno.kokotime_recorder.util.PurchaseManager;
import com.jalmeno.kokotime_recorder.util.Sha256Utils;
import com.jalmeno.kokotime_recorder.util.SoundThread;
import com.jalmeno.kokotime_recorder.view.FlashMockSurfaceView;
import com.jalmeno.kokotime_recorder.view.clock.MainView;
import com.jalmeno.kokotime_recorder.view.punch.FlashDialog;
import com.jalmeno.kokotime_recorder.view.punch.TextColor;
import com.squareup.timessquare.CalendarPickerView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Main Activity
 */
public class MainActivity extends Activity implements BillingListener {
    static final String TAG = MainActivity.class.getSimpleName();
    private static final String mainServiceName = MainService.class.getCanonicalName();

    public static boolean monthViewEnabled = true;
    private static long lastSyncMillis = 0L;
    private static long nextSyncMillis = 0L;
    private static long nextRetryMillis = 0L;
    private static long pendingRegisterMillis = 0L;
    private static UsbNfcManager usbNfcReader = null;
    private static NfcAdapter nfcAdapter = null;
    private static TimerHandler timerHandler = null;
    private static Dialog2 modalView = null;
    private static TextView mainTextView = null;
    private static boolean mainVisible = false;
    private static boolean reportSent = false;
    private static boolean isFront = false;
    private static int cardReaderWarnings = 0;
    private static ApiClient accountChecker = null;
    private static MainActivity instance;
    private static MainView actionPanel;
    private static boolean exportRunning = false;
    private FlashMockSurfaceView flashSurfaceView;
    private BillingManager billingManager;
    private BillingManager.PurchaseCallback billingCallback;
    NfcHandler nfcHandler = null;
    private Organization settings = null;
    private PendingIntent nfcPendingIntent = null;
    Dialog punchDialog = null;
    private Dialog confirmDialog = null;
    private CardListener nfcListener = null;
    int lastNfcEvent = 0;
    private Employee lastPunchUser = null;
    private long lastPunchMillis = 0L;
    private int shutdownMode = 0;
    private Cancellable timerView = null;
    private AlertDialog mainAlertDialog = null;
    private boolean twitterOAuth = false;

    /**
     * Called on every tick. It closes a timer-managed view once it reports a timeout, shows the
     * flash view again and tells the user.
     */
    private void cancelTimedView() {
        Cancellable cancellable = timerView;
        // Only a view that reports it has timed out is closed here; a view still in use is left
        // alone.
        if (cancellable == null || !cancellable.isTimedOut()) return;
        timerView.cancel(true);
        flashSurfaceView.setVisibility(View.VISIBLE);
        timerView = null;
        AppPrefs.getInstance().showToast(R.string.operation_timeout, Toast.LENGTH_SHORT);
    }

    private void setupHook() {
    }

    /**
     * Writes the last 60 days to timeclock_data.csv in Downloads on a worker thread. An empty
     * result still leaves a file, holding "no data.".
     */
    public static void exportDataCsv() {
        ExecutorService thread = Executors.newSingleThreadExecutor();
        // The flag is set while an export runs, so a request made meanwhile is ignored.
        if ( exportRunning ) return;
        exportRunning = true;
        thread.submit(
            new Runnable() {
                public void run() {
                    File targetFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    File outFile = new File(targetFolder, "timeclock_data.csv");
                    // Any earlier export is removed first so the file only ever holds this run's
                    // rows.
                    try { outFile.delete(); } catch (Exception ignore) { /* and ignore */ }

                    CsvExporter csvExporter = new CsvExporter();
                    long nowMillis = Calendar.getInstance().getTimeInMillis();
                    // last 60 days
                    int resultRows = csvExporter.export( outFile, nowMillis - (60 * 60 * 24  * 60 * 1000L), nowMillis, true);
                    if ( 0 == resultRows ) {
                        BufferedWriter writer = null;
                        try {
                            writer = new BufferedWriter( new FileWriter(outFile));
                            writer.write( "no data.\n");
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // If the FileWriter constructor threw, writer is still null here and
                            // the resulting exception is caught by this same handler.
                            try { writer.close(); } catch (Exception e) { e.printStackTrace();}
                        }
                    }
                    // instance is read when the export finishes, so it may be a newer activity
                    // than the one that started it.
                    if (!instance.isFinishing()) {
                        instance.runOnUiThread( new Runnable() {
                            public void run() { DialogHelper.getInstance().showInfo(AppPrefs.getInstance().getStringById(R.string.server_check_tarminalid_error)); }
                        });
                    }
                    exportRunning = false;
                }
            }
        );
        thread.shutdown();
    }

    private DisplayMetrics getDisplayMetrics() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics;
    }

    private void setupCalendarView() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, -3);
        // The range runs from three years back to tomorrow. The end date is exclusive in
        // CalendarPickerView, so today stays selectable.
        CalendarPickerView calendarPickerView = findViewById(R.id.calendar_view);
        Calendar endCal = Calendar.getInstance();
        endCal.add(Calendar.DATE, 1);
        CalendarPickerView.FluentInitializer initializeCalendar = calendarPickerView.init(cal.getTime(), endCal.getTime());
        initializeCalendar.inMode(CalendarPickerView.SelectionMode.SINGLE);
        initializeCalendar.withSelectedDate(new Date());

    }

    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // On recent Android this lists only the app's own services, which is enough to find
        // MainService.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ( mainServiceName.equals( service.service.getClassName() )) {
                return true;
            }
        }
        return false;
    }

    private boolean hasTimedModal() {
        // True only when the current modal is the user add dialog, the one screen that takes
        // purchase results directly.
        return modalView instanceof UserAddDialog;
    }

    /**
     * Runs about once a second while the activity is in front. It refreshes the USB reader state,
     * shows the card reader warnings, closes timed-out views, and drives the subscription and
     * register retries.
     */
    private static void onIntervalTick() {
        usbNfcReader.startScan();
        if ( AppPrefs.getInstance().isKeyModeDefault() || nfcAdapter != null || !mainVisible || usbNfcReader.isDeviceConnected() ) {
            actionPanel.clearEnterText();
        } else if ( isFront ) {
            if ( cardReaderWarnings == 0 ) {
                AppUtil.logDebug( TAG, "onIntervalTimer: error_message_card_reader");
                actionPanel.setEnterText( getInstance().getString(R.string.error_message_card_reader) );
            } else {
                cardReaderWarnings--;
                AppUtil.logDebug( TAG, "onIntervalTimer: warning_message_card_reader");
                actionPanel.setEnterText( getInstance().getString(R.string.warning_message_card_reader) );
            }
        }
        long now = System.currentTimeMillis();
        instance.cancelTimedView();
        if ( instance.billingManager.isReady() ) {
            if ( modalView == null && !AdminMenu.isShowing() ) {
                // retry the server check some time after a failed one
                if ( 0L != nextSyncMillis && nextSyncMillis < now && lastSyncMillis + 10000L < now ) {
                    instance.startServerCheck();
                }
            }
        } else {
            // The billing connection is retried on every tick until it is ready.
            instance.billingManager.reconnectIfDue();
        }
        // The register post runs once a pending time is set and due, and at least 10 seconds after
        // the previous post. pendingRegisterMillis is cleared first, so one schedule gives exactly
        // one post.
        if ( 0L != pendingRegisterMillis && pendingRegisterMillis < now && nextRetryMillis + 10000L < now ) {
            nextRetryMillis = now;
            pendingRegisterMillis = 0L;
            PurchaseManager.getInstance().postDataToServer(new PurchaseManager.PurchaseStatusCallback() {
                @Override
                public void onResult(int resultCode, String subscriptionData) {
                    if ( resultCode != 0 && nextRetryMillis == 0L ) {
                        nextRetryMillis = System.currentTimeMillis() + 180000L;
                    }
                }
            });
        }
    }

    /**
     * Builds the main screen once the service reports its cache ready: reader and settings, button
     * handlers, labels, sounds, the interval timer and the delayed reveal of the main view.
     */
    @SuppressLint("InflateParams")
    private void initMainView() {
        // onStop released the USB reader and its receiver, so the receiver is registered again.
        if ( usbNfcReader != null ) usbNfcReader.reattach();
        usbNfcReader = UsbNfcManager.getInstance( getApplicationContext() );
        usbNfcReader.startScan();

        settings = Organization.getInstance();
        try {
            settings.open( getPackageName(), AppPrefs.getInstance().getApplicationUuid() );
            initUsbNfc();
        } catch (Throwable ignore) { /* and ignore */ }
        // The database set up in onCreate is reused. It is only created here if none exists.
        if (AsyncDatabase.getInstance() == null) {
            AsyncDatabase.init( MainActivity.this.getApplicationContext(), AppPrefs.getInstance().isSubscriptionEnabled() );
        }
        settings.checkVersion();
        if ( settings.isModified() ) {
            AsyncDatabase.getInstance().addCurrentRecord(
                new AsyncDatabase.BooleanCallback() {
                    @Override
                    public void onResult( boolean result ) {
                        DialogHelper.getInstance().post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    settings.saveVersion();
                                    settings.checkVersion();
                                }
                            }
                        );
                    }
                }
            );
        }
        AppUtil.logDebug( TAG, "OrganizationData isModifyed:" + settings.isModified());
        nfcHandler = new NfcHandler();
        usbNfcReader.setHandler( nfcHandler );
        // stopAll shuts the checker down and nulls it, so it is rebuilt here on every return to
        // the front.
        if (accountChecker == null) {
            accountChecker = new ApiClient();
            accountChecker.start();
        }
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // initMainView runs on every ON_CACHE_READY, so the overlay is added only once.
        if ( null == findViewById(R.id.txtMain) ) addContentView( getLayoutInflater().inflate( R.layout.main_message, null), layoutParams);
        mainTextView = findViewById(R.id.txtMain);
        mainTextView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showModal(new AdminAuthDialog(new TabletConfigDialog()));
                }
            }
        );

        actionPanel.setSettingsClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    AppUtil.logDebug(TAG, "AdminButton");
                    showModal(new AdminAuthDialog());
                }
            }
        );
        flashSurfaceView.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                }
            }
        );
        actionPanel.hideProgress();
        actionPanel.setTimeClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    AppUtil.logDebug(TAG, "Info Button");
                    showModal(new AdminAuthDialog(new InformationDialog(false)));
                }
            }
        );
        // Room mode uses only the first two buttons, as room in and room out; the other four are
        // cleared.
        if ( AppPrefs.getInstance().isSubscriptionEnabled() && AppPrefs.getInstance().isSubscriptionAppMode() ) {
            actionPanel.setLabel(0, getString(R.string.punchname_room_in));
            actionPanel.setLabel(1, getString(R.string.punchname_room_out));
            actionPanel.setLabel(2, null);
            actionPanel.setLabel(3, null);
            actionPanel.setLabel(4, null);
            actionPanel.setLabel(5, null);
        } else {
            String[] punchNames = Organization.getInstance().getPunchNameArray();
            for (int ii = 0; ii < punchNames.length; ii++) {
                actionPanel.setLabel(ii, punchNames[ii]);
            }
        }
        updateKeepScreenOn();
        checkAccount();
        actionPanel.setLogClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    AppUtil.logDebug(TAG, "Log Button");
                    if ( AppPrefs.getInstance().isSubscriptionEnabled() && AppPrefs.getInstance().isSubscriptionAppMode() ) {
                        showModal(new RoomLogPanel());
                    } else if(AppPrefs.getInstance().isKeyModeDefault()) {
                        showPunchUserList(false, null);
                    }
                }
            }
        );
        actionPanel.setMailClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    AppUtil.logDebug(TAG, "Employee Mail Button");
                    if (AppPrefs.getInstance().isSubscriptionEnabled() && AppPrefs.getInstance().isSubscriptionAppMode()) {
                        if ( !RoomManager.getInstance().isEmpty() ) showRoomClearPrompt();
                    } else if(AppPrefs.getInstance().isKeyModeDefault()) {
                        AdminAuthDialog.AuthResultListener authResultListener = new AdminAuthDialog.AuthResultListener() {
                            public void onResult(boolean success) {
                                if (success) showPunchUserList(false, null);
                            }
                        };
                        showModal(new AdminAuthDialog(authResultListener));
                    }
                }
            }
        );
        actionPanel.setCenterClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Center-button punching is off in phases one and two. A missing KEY_MODE
                    // counts as phase three.
                    int appMode = AppPrefs.getInstance().getInt2("KEY_MODE", KokotimeRecorderApplication.phaseThree );
                    if ( appMode == KokotimeRecorderApplication.phaseOne || appMode == KokotimeRecorderApplication.phaseTwo ) return;
                    int punchIndex = actionPanel.getValue();
                    // In mode two an entry (index 0) first asks for the room, then punches with
                    // that number.
                    if ( AppPrefs.getInstance().isSubscriptionEnabled() && AppPrefs.getInstance().isSubscriptionModeTwo() && punchIndex == 0 ) {
                        RoomNumberPanel roomNumberPanel = new RoomNumberPanel( new RoomNumberPanel.RoomSelectListener() {
                            @Override
                            public void onRoomSelected( int roomNumber ) {
                                timerView = null; onPunchButton( Integer.valueOf( roomNumber ));
                            }
                        });
                        showModal(roomNumberPanel);
                        timerView = roomNumberPanel;
                        // The room panel is tracked only as timerView, with modalView left null.
                        // The back key and the background tap go through timerView.cancel, and
                        // NfcHandler keeps punching cards because it only checks modalView.
                        modalView = null;
                    } else {
                        onPunchButton( null );
                    }
                }
            }
        );
        if ( AppPrefs.getInstance().isKeyModeDefault() ) {
            getActionPanel().setEnabled(false);
        } else {
            getActionPanel().setEnabled(true);
        }
        actionPanel.setEnterClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    AppUtil.logDebug(TAG, "Error Message Button");
                    showModal(new AdminAuthDialog(new TabletConfigDialog()));
                }
            }
        );
        setupHook();

        SoundThread.initialize(getApplicationContext());
        SoundThread.getInstance().setSoundEnabled(AppPrefs.getInstance().getBoolean2("BEEP_PUNCH", true));
        // Starts the interval chain. Each tick reschedules itself 999 ms later only while isFront,
        // so after onStop the chain ends and is restarted only here.
        timerHandler.sendEmptyMessageDelayed(R.id.INTERVAL, 100L);

        flashSurfaceView.start();
        if (usbNfcReader != null) usbNfcReader.startScan();
        // Two ticks without a reader show the warning text; from then on the error text is shown.
        cardReaderWarnings = 2;
        // With RELEASE_SELECTION the saved punch selection is dropped on each start. Otherwise it
        // is restored a little after the main view appears.
        if ( AppPrefs.getInstance().getBoolean2("RELEASE_SELECTION", false) && -1 < MainService.getSelectedIndex() ) {
            MainService.setSelectedIndex(-1);
        }
        final int currentPunchIndex = MainService.getSelectedIndex();
        AppUtil.logDebug( TAG, "CurrentPunchIndex:" + currentPunchIndex );
        // The main view stays hidden behind the splash for 1.2 s. mainVisible turns true only
        // here, which gates the reader warnings in the tick.
        DialogHelper.getInstance().postDelayed(
            new Runnable() { public void run() {
                    if ( currentPunchIndex >= 0) {
                        AppUtil.logDebug(TAG, "Send punch select pos:" + currentPunchIndex );
                        Message message = Message.obtain();
                        message.what = R.id.ON_AUTO_SELECT_PUNCH_INDEX;
                        message.arg1 = currentPunchIndex;
                        timerHandler.sendMessageDelayed(message, 1000L );
                    }
                    findViewById(R.id.splashView).setVisibility( View.GONE );
                    flashSurfaceView.setVisibility(View.VISIBLE);
                    findViewById(R.id.Main).setVisibility( View.VISIBLE );
                    AppUtil.logDebug( TAG, "main VISIBLE");
                    mainVisible = true;
            } }, 1200L
        );
        MainService.getInstance().reloadOrganizationData(false);

        findViewById(R.id.ProcessingDialog).setVisibility(View.GONE);
    }

    private void finishOrKill() {
        try {
            // If posting the finish fails, the process is ended at once.
            DialogHelper.getInstance().postDelayed( new Runnable() { public void run() { finish(); } }, 100L);
        } catch ( Throwable ignore ) {
            System.exit(1);
        }
    }

    private void dismissDialogs() {
        if ( null != mainAlertDialog ) {
            try {
                mainAlertDialog.dismiss();
            } catch ( Throwable ignore ) { /* and ignore */ }
            mainAlertDialog = null;
        }
        if ( null != confirmDialog ) {
            try {
                confirmDialog.dismiss();
            } catch ( Throwable ignore ) { /* and ignore */ }
            confirmDialog = null;
        }
    }

    public static void scheduleRegisterCheck() {
        // The +1 keeps the value non-zero, since 0 means nothing is pending. It falls due on the
        // next interval tick.
        pendingRegisterMillis = System.currentTimeMillis() + 1;
    }

    private void enableNfcForeground() {
        // Null filters and tech lists make Android deliver every discovered tag to this activity
        // while it is in front. It needs the PendingIntent created in setupBuiltInNfc, so nothing
        // is enabled before that has run.
        if (null != nfcAdapter) nfcAdapter.enableForegroundDispatch(MainActivity.this, nfcPendingIntent, null, null);
    }

    private void sendStatusReport() {
        // Sent once per process, because the flag is static and never reset.
        if ( ! reportSent ) {
            reportSent = true;
            String tabletId = "";
            String orgName = "";
            long orgVersion = 0;
            if ( null != settings ) {
                tabletId = AppPrefs.getInstance().getApplicationUuid();
                orgName = settings.getName();
                orgVersion = settings.getV1018Date();
            }
            String usb = "NONE";
            if ( null != usbNfcReader ) usb = usbNfcReader.getReaderName();
            new ConfigReporter().sendConfigReport( this, tabletId, orgName, usb, orgVersion );
        }
    }

    private void setupBuiltInNfc() {
        AppUtil.logDebug( TAG, "setBuiltInNfc" );
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        Intent intent = new Intent(this, MainActivity.class);
        // SINGLE_TOP makes tag intents arrive in onNewIntent of the running activity instead of
        // starting a new one.
        intent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
        // From Android 12 the PendingIntent must state mutability. It has to be mutable because
        // the NFC system fills the tag extras into it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            nfcPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            nfcPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        }
        IntentFilter iFilter = new IntentFilter( NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            iFilter.addDataType( "*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }
    }

    private void showRoomCount() {
        int inCount = RoomManager.getInstance().getPresentCount();
        if (0 == inCount) {
            actionPanel.setText( getString(R.string.room_empty) );
        } else {
            actionPanel.setText( getString( R.string.in_room_people, inCount) );
        }
    }

    /**
     * Polls every 300 ms until the service instance exists, with a toast on each poll while the
     * service is not running. Once it exists the handler is registered, and only if still in
     * front.
     */
    private void retryStartService() {
        DialogHelper.getInstance().postDelayed(
            new Runnable() { public void run() {
                    if( !isServiceRunning() ) Toast.makeText(MainActivity.this, R.string.service_not_running, Toast.LENGTH_LONG).show();
                    if( MainService.getInstance() == null ) {
                        retryStartService();
                        AppUtil.logDebug( TAG, "Retry Start");
                    } else {
                        AppUtil.logDebug(TAG, "setMyHandler mIsFront:" + isFront);
                        if ( isFront ) {
                            MainService.getInstance().setMainActivityHandler(timerHandler);
                            setupCalendarView();
                        }
                    }
                }
            }, 300L
        );
    }

    public static MainActivity getInstance() {
        return instance;
    }

    private void showRoomClearPrompt() {
        RoomEntryDialog dialog = new RoomEntryDialog(new RoomEntryDialog.ResultCallback() {
            @Override
            public void onResult( boolean cleared ) {
                if ( cleared ) {
                    showRoomCount();
                    AppPrefs.getInstance().showToast(R.string.operation_room_clear, Toast.LENGTH_SHORT);
                }
                timerView = null;
            }
        });
        showModal( dialog );
        timerView = dialog;
        modalView = null;
    }

    private Dialog showRescueCardInvalid() {
        String title = getString(R.string.main_resucue_card_title);
        String message = getString(R.string.main_invalid_use_rescue_card_message);
        long now = System.currentTimeMillis();
        // Rescue cards are only valid while a punch is selected; a tap closes this notice.
        final FlashDialog dialog = actionPanel.createDialog(title, TextColor.Red, message, TextColor.Black, now );
        dialog.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    dialog.getDialog().cancel();
                } catch ( Throwable e ) {
                    AppUtil.logException( e );
                }
            }
        });
        return dialog.show();
    }

    private static void startExport() {
        exportDataCsv();
    }

    private void startAction2() {
        AppUtil.logDebug( TAG, "startAction()" );
        retryStartService();
    }

    private void handleShutdownIntent(Intent intent) {
        if ("android.intent.action.ACTION_SHUTDOWN".equals( intent.getAction() )) {
            // A Force extra gives -1 (exit at once); any other shutdown gives 1 (ask first); every
            // other intent clears the mode.
            shutdownMode = intent.getBooleanExtra("Force", false ) ? -1 : 1;
        } else {
            shutdownMode = 0;
        }
    }

    /**
     * Walks the whole view tree so a focused EditText nested anywhere loses focus.
     */
    private void clearEditFocus( ViewGroup container ) {
        for ( int ii = 0; ii < container.getChildCount(); ii++ ) {
            View child = container.getChildAt(ii);
            if (child instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) child;
                clearEditFocus( group );
            } else if (child instanceof EditText) {
                EditText txt = (EditText) child;
                txt.clearFocus();
            }
        }
    }

    private void sendPunchErrorMail( Employee user, long clickTime ) {
        long oldTimestamp = user.getMaxPunchTime();
        int maxIndex = user.getMaxPunchIndex();
        String oldPunchName = settings.getPunchName( maxIndex );
        String name = user.getName();
        String errorMsg;
        // 0 picks the plain failure text; a non-zero time gives the duplicate variant with both
        // times.
        if ( 0L == clickTime ) {
            errorMsg = PunchNotifier.buildDbErrorNormalText( oldTimestamp, oldPunchName, name );
        } else {
            errorMsg = PunchNotifier.buildDuplicateDbErrorText( oldTimestamp, clickTime, oldPunchName, name );
        }
        String toAddress = Organization.getInstance().getMailSendMailAddr();
        // Without a configured mail address the failure goes to the admin address.
        if ( toAddress.length() == 0 ) toAddress = Organization.getInstance().getAdminMail();
        String from = Organization.getInstance().getIdString();
        AppUtil.logDebug( TAG, "sendPunchRecordErrorMail:" + toAddress + " " + from + " " + errorMsg);
        PunchNotifier.getInstance().queueMail( errorMsg, "text/plain", toAddress, from );
    }

    private void processPunch(final CardData cardData, final Employee user, long clickTime) {
        AppUtil.logDebug(TAG, "Start Punch Proc" );
        // While a confirmation dialog is open every new punch is dropped. The dialog's cancel
        // listener clears confirmDialog and reopens punching.
        if (confirmDialog != null ) return;
        int index = actionPanel.getValue();
        // ignore a repeated touch of the same card within the guard time
        if ( !AppPrefs.getInstance().isKeyModeDefault() ) {
            if (lastPunchUser == null || !lastPunchUser.getCardString().equals(user.getCardString())) {
                AppUtil.logDebug(TAG, "NON DUPLICATION_PUNCH_GUARD_TIME : " + (System.currentTimeMillis() - lastPunchMillis));
                lastPunchUser = user;
                lastPunchMillis = System.currentTimeMillis();
            } else if ( index == -1 ) {
                if ( System.currentTimeMillis() - lastPunchMillis < 1500L ) {
                    AppUtil.logDebug(TAG, "DUPLICATION_PUNCH_GUARD_TIME_CARDCHECK : " + (System.currentTimeMillis() - lastPunchMillis));
                    return;
                }
            } else if ( System.currentTimeMillis() - lastPunchMillis < 3000L ) {
                AppUtil.logDebug(TAG, "DUPLICATION_PUNCH_GUARD_TIME_NORAML : " + (System.currentTimeMillis() - lastPunchMillis));
                return;
            }
        }
        // The selected value picks the action: -2 opens the log, -3 opens mail settings or the
        // room clear prompt, 0 and up records that punch, and anything else (-1) only shows the
        // card holder's last punch.
        if (index == -2) {
            SoundThread.getInstance().playLowBeep();
            AppUtil.logDebug( TAG, "Show Log Punch" );
            actionPanel.restoreSelection();
            Dialog2 dialog;
            if (   AppPrefs.getInstance().isSubscriptionEnabled() && AppPrefs.getInstance().isSubscriptionAppMode() ) {
                dialog = new RoomLogPanel();
            } else {
                dialog = new PunchLogDialog(user);
            }
            showModal(dialog);
        } else if (index == -3) {
            SoundThread.getInstance().playLowBeep();
            AppUtil.logDebug(TAG, "Mail Config Punch");
            actionPanel.restoreSelection();
            if ( null != user ) {
                if ( AppPrefs.getInstance().isSubscriptionEnabled() && AppPrefs.getInstance().isSubscriptionModeTwo() ) {
                    if ( !RoomManager.getInstance().isEmpty()) showRoomClearPrompt();
                    else AppPrefs.getInstance().showToast(R.string.room_empty_now, Toast.LENGTH_SHORT);
                } else {
                    MailSettingDialog dialog = new MailSettingDialog(user);
                    showModal(dialog);
                }
            }
        } else if ( 0 <= index ) {
            if ( 0L == clickTime ) {
                // The offset comes from the ON_CHANGE_TIME_DIFFS message, so a selection made
                // without a clickTime is stamped with the adjusted clock. The device clock alone
                // is not used.
                clickTime = System.currentTimeMillis() + DialogHelper.getInstance().getTimeOffset();
                // keep the millisecond part non-zero
                if ( 0L == clickTime % 1000L ) clickTime += 1L;
            }
            final int punchIndex = index;
            // in room mode the last digit of the time holds the punch index
            final long punchTime;
            if ( AppPrefs.getInstance().isSubscriptionEnabled() && AppPrefs.getInstance().isSubscriptionAppMode() ) {
                // In room mode the last decimal digit of the stored time is overwritten by the
                // punch index. For example clickTime 1234567 with index 1 gives 1234561. This only
                // round-trips while the index is a single digit, 0 to 9; callers reading the time
                // back must strip that digit.
                punchTime = ((clickTime / 10L) * 10L) + index;
            } else {
                punchTime = clickTime;
            }
            final int dayNumber = AppUtil.getDayNumber(punchTime, settings.getDateEdge());
            int indexIn = 0;
            int indexOut = 0;
            boolean isEnter = true;
            // Punch indexes pair up as in/out: an even index is the "in" of its pair, an odd one
            // the "out". For example index 3 gives in=2, out=3, and index 4 gives in=4, out=5.
            if ( punchIndex % 2 == 0 ) {
                indexIn = punchIndex;
                indexOut = punchIndex + 1;
            } else {
                indexIn = punchIndex - 1;
                indexOut = punchIndex;
                isEnter = false;
            }
            long timestampForInUser = user.getPunchTime(indexIn);
            long timestampForOutUser = user.getPunchTime(indexOut);
            // Punch times stored for another day count as no punch, so the first punch of a new
            // day never triggers the duplicate or skip prompts.
            if ( dayNumber != user.getPunchDate() ) {
                timestampForInUser = 0;
                timestampForOutUser = 0;
            }
            String confirmMessage = "";
            long oldtimestampmillis = 0;
            if ( user.isEnabled() ) {
                if ( AppPrefs.getInstance().isSubscriptionEnabled() ) {
                    String dbErrorMessage = "";
                    // A room entry by someone already present, or a room exit by someone absent,
                    // is refused with a toast. Neither is ever offered as a confirmation.
                    if ( AppPrefs.getInstance().isSubscriptionAppMode() ) {
                        boolean isPresent = RoomManager.getInstance().isPresent( user.getUuid() ) ;
                        if ( isPresent ) {
                            if (index == 0) dbErrorMessage = getString(R.string.main_punch_room_duplicate_entry, user.getName() );
                        }
                        else {
                            if (index == 1) dbErrorMessage = getString(R.string.main_punch_room_skip_entry, user.getName() );
                        }
                    }
                    if ( !dbErrorMessage.isEmpty() ) {
                        SoundThread.getInstance().playHighBeep();
                        AppPrefs.getInstance().showToastMessage( dbErrorMessage, Toast.LENGTH_LONG );
                        return;
                    }
                    SoundThread.getInstance().playLowBeep();
                } else {
                    // Confirmation rules for time clock mode: an "out" without an "in" today asks
                    // to skip. A second "in" or a second "out" on the same day asks to overwrite,
                    // and oldtimestampmillis keeps the earlier time for the mail text. A first
                    // "in" or first "out" goes through silently.
                    if (!isEnter && timestampForInUser == 0) {
                        SoundThread.getInstance().playHighBeep();
                        confirmMessage = getString(R.string.main_punch_confirmation_skip_in,
                            settings.getPunchName(indexIn), settings.getPunchName(indexOut));
                    } else if (isEnter && timestampForInUser != 0) {
                        SoundThread.getInstance().playHighBeep();
                        confirmMessage = getString(R.string.main_punch_confirmation_duplication,
                            AppUtil.formatTimeOfDay(timestampForInUser, Organization.getInstance().getDateEdge()), settings.getPunchName(indexIn));
                        oldtimestampmillis = timestampForInUser;
                    } else if (isEnter) {
                        SoundThread.getInstance().playLowBeep();
                    } else if (timestampForOutUser != 0) {
                        SoundThread.getInstance().playHighBeep();
                        confirmMessage = getString(R.string.main_punch_confirmation_duplication,
                            AppUtil.formatTimeOfDay(timestampForOutUser, Organization.getInstance().getDateEdge()), settings.getPunchName(indexOut));
                        oldtimestampmillis = timestampForOutUser;
                    } else {
                        SoundThread.getInstance().playLowBeep();
                    }
                }
            }
            // A non-empty message means the punch is written only from PunchConfirmListener once
            // OK is pressed. Otherwise it is written immediately below.
            if(!confirmMessage.isEmpty())
            {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                alertDialog.setTitle(R.string.dialog_title_confirmation);
                alertDialog.setMessage(confirmMessage);
                alertDialog.setPositiveButton( getString(android.R.string.ok), new PunchConfirmListener(MainActivity.this, user, dayNumber, punchIndex, punchTime, oldtimestampmillis, cardData) );
                alertDialog.setNegativeButton ( getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if ( AppPrefs.getInstance().getBoolean2("RELEASE_SELECTION", false) ) {
                                // With RELEASE_SELECTION a cancelled confirmation also clears the
                                // punch selection.
                                actionPanel.setValue(-1);
                            }
                            dialog.cancel();
                        } catch (Throwable e) { AppUtil.logException(e);  }
                    }
                });
                alertDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            // Clearing the field lets processPunch accept punches again.
                            confirmDialog = null;
                        }
                    }
                );
                confirmDialog = alertDialog.create();
                confirmDialog.show();
            }
            else
            {
                if(user.isEnabled()) {
                    if ( AppPrefs.getInstance().isSubscriptionEnabled() && AppPrefs.getInstance().isSubscriptionAppMode() ) {
                        Integer roomNumberArgument = cardData.getIndex();
                        // Mode two needs a room number for an entry. When the card or selection
                        // carried none, the record is written only after the room panel returns
                        // one, and this path returns early.
                        if ( AppPrefs.getInstance().isSubscriptionModeTwo() && null == roomNumberArgument && punchIndex == 0 ) {
                            RoomNumberPanel roomNumberPanel = new RoomNumberPanel( new RoomNumberPanel.RoomSelectListener() {
                                @Override
                                public void onRoomSelected( int roomNumber ) {
                                    timerView = null;
                                    String uuid = user.getUuid();
                                    RoomManager.getInstance().addRecord( dayNumber, punchIndex, uuid, punchTime, roomNumber );
                                    showRoomCount();
                                    punchDialog = showPunchDialog(user, 1, 0L);
                                    // If the card was already lifted before the room was picked,
                                    // no further UP event will come, so the dialog is closed on a
                                    // timer instead.
                                    if ( lastNfcEvent == R.id.USB_NFC_EVENT_UP ) {
                                        cancelPunchDialogLater( 1500L );
                                    }
                                    AppUtil.logDebug( TAG, "Return from Show Punch Dialog");
                                }
                            });
                            showModal(roomNumberPanel);
                            timerView = roomNumberPanel;
                            modalView = null;
                            sendStatusReport();
                            return;
                        }
                        // A missing room number is stored as room 0.
                        int roomNumber = null == roomNumberArgument ? 0 : roomNumberArgument.intValue();
                        String uuid = user.getUuid();
                        RoomManager.getInstance().addRecord( dayNumber, punchIndex, uuid, punchTime, roomNumber );
                        showRoomCount();
                    } else {
                        user.setPunchTimeForDate(dayNumber, punchIndex, punchTime);
                        // The write is posted 10 ms later so the punch dialog below is shown
                        // first. The database work and any failure mail run through
                        // PunchRetryTask.
                        DialogHelper.getInstance().postDelayed( new PunchRetryTask( MainActivity.this, user), 10L );
                    }
                }
                punchDialog = showPunchDialog(user, 1, 0L);
                AppUtil.logDebug(TAG, "Return from Show Punch Dialog");
            }
        } else {
            SoundThread.getInstance().playLowBeep();
            punchDialog = showPunchDialog(user, -1, 0L);
            actionPanel.restoreSelection();
        }
        sendStatusReport();
    }

    /**
     * Looks up the card's employee in the background and then punches, opens the admin menu or
     * shows the unregistered card dialog.
     */
    private void onCardPunch(CardData cardData, byte[] cardId) {
        AppUtil.logDebug(TAG, "onPunch:" + AppUtil.toHex(cardId, cardId.length));
        // A card touched while the employee list is open is ignored, so a list selection is not
        // mixed with a card punch.
        if(findViewById(R.id.SelectionView).getVisibility() == View.VISIBLE) {
            return;
        }
        // A rescue card opens the employee list, but only when a real punch (index 0 or up) is
        // selected.
        if (Organization.getInstance().hasRescue(cardId)) {
            if ( 0 <= actionPanel.getValue() ) {
                SoundThread.getInstance().playLowBeep();
                showPunchUserList(true, null);
            } else {
                SoundThread.getInstance().playMidBeep();
                AppUtil.logDebug(TAG, "onPunch:ivalid use of rescue card");
                punchDialog = showRescueCardInvalid();
            }
        } else {
            final CardData finalCardData = cardData;
            AsyncDatabase.RecordCallback onEmployeeCallback = new AsyncDatabase.RecordCallback() {
                public void onResult(Employee user) {
                    if (user != null) {
                        AppUtil.logDebug(TAG, "onPunch:found");
                        processPunch(finalCardData, user, 0L);
                    } else if (Organization.getInstance().hasCard(finalCardData.getUid()) ) {
                        AppUtil.logDebug(TAG, "onPunch:Organization Card Punch");
                        SoundThread.getInstance().playLowBeep();
                        AdminMenu.show2();
                    } else {
                        SoundThread.getInstance().playMidBeep();
                        AppUtil.logDebug(TAG, "onPunch:not found");
                        punchDialog = showNonRegisteredDialog();
                    }
                }
            };
            AsyncDatabase.getInstance().findRecordById( cardId, onEmployeeCallback );
        }
    }

    private void onPunchButton( Integer roomNumberArgument ) {
        AppUtil.logDebug(TAG, "Employee Punch Button");
        // In key mode the button opens the employee list, with photos unless KEY_NO_PHOTO is set.
        if ( AppPrefs.getInstance().isKeyModeDefault() ) showPunchUserList(!AppPrefs.getInstance().getBoolean2("KEY_NO_PHOTO", false), roomNumberArgument );
        int index = actionPanel.getValue();
        AppUtil.logDebug( TAG, "PunchButtonOnClickListener" + ":" + index );
        // The service keeps the selection, so initMainView can restore it after the activity is
        // recreated.
        MainService.setSelectedIndex(index);
    }

    private void showPunchUserList(final boolean passPhoto, final Integer roomNumberArgument) {
        final int mode = actionPanel.getValue();
        // Nobody can leave an empty room, so the list is not shown.
        if (AppPrefs.getInstance().isSubscriptionEnabled() && AppPrefs.getInstance().isSubscriptionAppMode() && 1 == mode && RoomManager.getInstance().isEmpty() ) {
            AppPrefs.getInstance().showToast(R.string.room_empty_now, Toast.LENGTH_SHORT);
            return;
        }
        AsyncDatabase.getInstance().fetchActiveRecords(
            new AsyncDatabase.RecordListCallback() {
                public void onResult( List<Employee> userList ) {
                    // An empty or null list opens nothing.
                    if ( null != userList && !userList.isEmpty() ) {
                        flashSurfaceView.setVisibility(View.GONE);
                        String modeName = "";
                        if ( mode == -2 ) modeName = getString(R.string.view_main_show_log);
                        else if ( mode == -3 ) modeName = getString(R.string.view_main_mail_config);
                        else {
                            modeName = settings.getPunchName( mode );
                            if ( AppPrefs.getInstance().isSubscriptionEnabled() && AppPrefs.getInstance().isSubscriptionAppMode() ) {
                                if ( mode == 0 ) modeName = getString( R.string.punchname_room_in );
                                else if ( mode == 1 ) modeName = getString( R.string.punchname_room_out );
                            }
                        }
                        DisplayMetrics metrics = getDisplayMetrics();
                        timerView = new SelectionController(MainActivity.this, metrics, userList, mode, modeName, passPhoto, new SelectionController.SelectionListener() {
                            public void onSelected( Employee user, long clickTime ) {
                                flashSurfaceView.setVisibility(View.VISIBLE);
                                // A clickTime of 0 means the list was closed without a choice.
                                if ( 0L != clickTime ) {
                                    timerView = null;
                                    AppUtil.logDebug( TAG, "ID:" + user.getCardString() + " time:" + clickTime );
                                    // Type -1 marks this as a selection rather than a real card,
                                    // which PunchConfirmListener relies on.
                                    CardData cardData = new CardData( -1, user.getCardBytes(), null, 0, 0);
                                    cardData.setIndex(roomNumberArgument);
                                    lastNfcEvent = R.id.USB_NFC_EVENT_TOUCH;
                                    processPunch(cardData, user, clickTime);
                                    // No card-up event follows a selection, so the dialog is
                                    // closed after 2 seconds.
                                    cancelPunchDialogLater(2000L);
                                } else {
                                    timerView = null;
                                }
                            }
                        });
                    }
                }
            }
        );
    }

    /**
     * Closes the punch dialog after the delay, as if the card had been lifted.
     */
    private void cancelPunchDialogLater( long delay ) {
        DialogHelper.getInstance().postDelayed(
            new Runnable() { public void run() {
                lastNfcEvent = R.id.USB_NFC_EVENT_UP;
                if ( null != punchDialog ) {
                    try {
                        punchDialog.cancel();
                        if ( AppPrefs.getInstance().getBoolean2("RELEASE_SELECTION", false) ) actionPanel.setValue(-1);
                    } catch (Throwable e) { AppUtil.logException(e); }
                    punchDialog = null;
                }
            } }, delay );
    }

    /**
     * Closes the timer-managed view and the current modal. closeAll forces persistent modals
     * closed; false is the soft close from the back key or a background tap.
     */
    private void cancelModalView2(boolean closeAll) {
        AppUtil.logDebug( TAG, "cancelModalView() isCloseAll:" + closeAll + " mModalView:" + modalView + " mTimerManagedView:" + timerView );
        if ( timerView != null ) {
            // A false return means the view has closed. True means it is still showing, for
            // example a dialog that has more than one step.
            if ( !timerView.cancel(closeAll) ) {
                flashSurfaceView.setVisibility(View.VISIBLE);
                timerView = null;
            }
        }
        if ( null != modalView ) {
            // closeAll also marks the admin menu to skip its next automatic show.
            if ( closeAll ) AdminMenu.skipNextShow = true;
            // A modal whose onBackPressed consumed the press survives a background tap or back key;
            // closeAll closes it without running its onBackPressed.
            if ( !closeAll && modalView.onBackPressed() ) return;
            cancelModal2();
        }
    }

    /**
     * Tears down everything tied to being in front: dialogs, modals, the account checker, the
     * service handler, sound, the USB reader and the flash view.
     */
    private void stopAll( boolean disablePreview ) {
        // onDestroy passes false, so after onStop has already run (isFront false) this returns
        // without repeating the teardown.
        if ( !isFront && !disablePreview ) {
            AppUtil.logDebug( TAG, "skip stopall");
            return;
        }
        AppUtil.logDebug( TAG, "stopall");
        dismissDialogs();
        cancelModalView2(true);
        if ( accountChecker != null ) {
            accountChecker.shutdown();
            accountChecker = null;
        }
        isFront = false;
        if ( MainService.getInstance() != null ) {
            AppUtil.logDebug( TAG, "MainService.setMainActivityHandler(null)");
            MainService.getInstance().setMainActivityHandler( null );
        }
        AppUtil.logDebug( TAG, "SoundTask.despose()");
        SoundThread.shutdown();
        if ( usbNfcReader != null ) {
            AppUtil.logDebug( TAG, "mUsbNfcReader.onPaused()");
            usbNfcReader.release();
        }
        if ( flashSurfaceView != null ) {
            AppUtil.logDebug( TAG, "OnStop main INVISIBLE");
            mainVisible = false;
            findViewById(R.id.Main).setVisibility( View.INVISIBLE );
            findViewById(R.id.splashView).setVisibility( View.VISIBLE );
            flashSurfaceView.stop();
        }
        if ( twitterOAuth ) {
            AppUtil.logDebug(TAG, "mTwitterOAuth set to FALSE");
            twitterOAuth = false;
        }
    }

    private void requestServiceExit() {
        DialogHelper.getInstance().post( new Runnable() {
            @Override
            public void run() {
                if ( isServiceRunning() ) {
                    LocalSocket clientSocket = new LocalSocket();
                    try {
                        // The service is asked to quit over its local socket with an "EXIT" line.
                        // The activity finishes whether or not that worked.
                        clientSocket.connect(new LocalSocketAddress(MainService.CANONICAL_NAME));
                        clientSocket.getOutputStream().write("EXIT\n".getBytes());
                    } catch ( IOException e ) {
                        AppUtil.logException( e );
                    } finally {
                        try { clientSocket.close(); } catch ( IOException ignore ) { /* and ignore */ }
                    }
                }
                finish();
            }
        });
    }

    private static void checkAccount() {
        AppUtil.logDebug( TAG, "checkAccount" );
        // The license check runs only with network and without a subscription. Status 0 marks the
        // license checked and 1 triggers the CSV export.
        if ( MainService.isNetworkReady() && !AppPrefs.getInstance().isSubscriptionEnabled() ) {
            accountChecker.registerAddress( new ApiClient.MessageCallback() {
                public void onMessage( int statusCode, String response ) {
                    AppUtil.logDebug( TAG, "checkAccount#onResult:" + statusCode );
                    if ( statusCode == 0 ) AppPrefs.getInstance().markAppsLicenseChecked();
                    else if ( 1 == statusCode ) startExport();
                }
            });
        }
    }

    private void startServerCheck() {
        // Clearing nextSyncMillis stops the tick from starting a second check while this one is in
        // flight. lastSyncMillis enforces at least 10 seconds between starts.
        nextSyncMillis = 0;
        lastSyncMillis = System.currentTimeMillis();
        PurchaseManager.getInstance().checkSubsPurchaseCommit(billingManager, new PurchaseManager.PurchaseResultCallback() {
            @Override
            public void onResultWithCode(int resultCode, String token, int purchaseState) {
                // Stops when the query failed or the subscription is already on, and retries 30
                // minutes later (1,800,000 ms) through the tick.
                if ( resultCode != 0 || AppPrefs.getInstance().isSubscriptionEnabled() ) {
                    nextSyncMillis = System.currentTimeMillis() + 1800000L;
                    return;
                }
                PurchaseManager.getInstance().checkInAppPurchaseCommit(billingManager, new PurchaseManager.PurchaseStatusCallback() {
                    @Override
                    public void onResult(int resultCode, String token) {
                        if ( resultCode != 0) {
                            nextSyncMillis = System.currentTimeMillis() + 1800000L;
                            return;
                        }
                        PurchaseManager.getInstance().postDataToServer(new PurchaseManager.PurchaseStatusCallback() {
                            @Override
                            public void onResult(int resultCode, String subscriptionData ) {
                                if ( 0 != resultCode ) return;
                                checkAccount();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Shows the result dialog for a punch. statusCode -1 shows a card check, and any other code
     * shows a recorded punch and queues mail or a tweet. Disabled users always see the invalid
     * user message.
     */
    public Dialog showPunchDialog( Employee user, int statusCode, long clickTime ) {
        AppUtil.logDebug( TAG, "Start Show Punch Dialog" );
        TextColor msgBackColor = TextColor.Black;
        TextColor fontColor = TextColor.Black;
        String title = "";
        long oldtimestampmillis = user.getMaxPunchTime();
        int maxIndex = user.getMaxPunchIndex();
        String oldPunchName = settings.getPunchName(maxIndex);
        // In room mode the last time and status come from the room records rather than the
        // employee's punches.
        if ( AppPrefs.getInstance().isSubscriptionEnabled() && AppPrefs.getInstance().isSubscriptionAppMode() ) {
            String uuid = user.getUuid();
            oldtimestampmillis = RoomManager.getInstance().getPunchTime( uuid );
            oldPunchName = getString( RoomManager.getInstance().isPresent( uuid ) ? R.string.punchname_room_in : R.string.punchname_room_out );
        }
        String dbErrorMsg = "";
        if ( !user.isEnabled() ) {
            fontColor = TextColor.Green;
            title = getResources().getString(R.string.punch_card_check_string);
            msgBackColor = TextColor.Red;
            dbErrorMsg = getResources().getString(R.string.punch_card_check_invaliduser);
        } else if ( -1 == statusCode ) {
            fontColor = TextColor.Green;
            title = getResources().getString(R.string.punch_card_check_string);
            String msg = "";
            // With no earlier punch the dialog shows the current time. Only non-subscription
            // installs show the no-data text.
            if (0L == oldtimestampmillis ) {
                msgBackColor = TextColor.Red;
                msg = (!AppPrefs.getInstance().isSubscriptionEnabled()) ? getResources().getString(R.string.punch_card_check_nodata) : "";
                oldtimestampmillis = System.currentTimeMillis();
            } else {
                msg = getResources().getString(R.string.punch_card_check_last) + ":" + oldPunchName;
            }
            dbErrorMsg = user.getName() + " " + msg;

        } else {
            dbErrorMsg = user.getName();
            if ( user.hasMail() && !AppPrefs.getInstance().isSubscriptionEnabled()) {
                String mailmsg;
                // A clickTime of 0 means a normal punch. A non-zero one is the confirmed overwrite
                // and gets the duplicate text with both times.
                if ( 0L == clickTime ) {
                    mailmsg = PunchNotifier.buildNormalMailText(oldtimestampmillis, oldPunchName );
                } else {
                    mailmsg = PunchNotifier.buildDuplicateMailText(oldtimestampmillis, clickTime, oldPunchName );
                }
                AppUtil.logDebug( TAG, "SendPunchMail:" + user.getMail() + " " + user.getName() + " " + mailmsg + getString(R.string.punch_mail_content_type) );
                PunchNotifier.getInstance().queueMail( mailmsg, getString(R.string.punch_mail_content_type), user.getMail(), user.getName() );
            }
            // Tweets are sent only when the locale equals Locale.JAPAN exactly, so plain Japanese
            // without the country does not match.
            boolean isJp = getResources().getConfiguration().locale.equals( Locale.JAPAN );
            if ( isJp && Organization.getInstance().isTwitterEnabled() ) {
                String token =  Organization.getInstance().getTwitterToken();
                String secret = Organization.getInstance().getTwitterSecret();
                // Both token and secret must be non-empty before anything is queued.
                if ( token.length() != 0 && secret.length() != 0 ) {
                    String msg;
                    if ( 0L == clickTime ) {
                        msg = PunchNotifier.buildTweetNormalText(oldtimestampmillis, oldPunchName, user.getName() );
                    } else {
                        msg = PunchNotifier.buildTweetDuplicateText(oldtimestampmillis, clickTime, oldPunchName, user.getName());
                    }
                    AppUtil.logDebug( TAG, "tweet:" + msg );
                    String fileName = "timeclock/" + Long.toString(oldtimestampmillis) + ".jpg";
                    AppUtil.logDebug( TAG, "fileName:" + fileName );
                    PunchNotifier.getInstance().queueTweet( token, secret, msg, fileName );
                }
            }
            title = oldPunchName;
        }
        AppUtil.logDebug( TAG, "Show Punch Dialog" );
        return actionPanel.createDialog(title, fontColor, dbErrorMsg, msgBackColor, oldtimestampmillis).show();
    }

    public void exitApp() {
        AppUtil.logDebug( TAG, "AppExit()" );
        requestServiceExit();
        finishOrKill();
    }

    @Override
    public void onError(int resultCode) {
        AppUtil.logDebug( TAG, "mGooglePlayPurchase:onConnect=" + resultCode );
        AppUtil.logDebug( TAG, "mGooglePlayPurchase:isReady=" + billingManager.isReady() );
        AppPrefs.getInstance().putLong2("SERVER_CHECK_TIMESTAMP", System.currentTimeMillis());
        // Every billing connect result is stamped into SERVER_CHECK_TIMESTAMP. A successful
        // connect (0) starts the subscription check chain.
        if ( 0 == resultCode )  startServerCheck();
    }

    @Override
    public void onPurchase(final int resultCode, com.android.billingclient.api.Purchase purchase) {
        // While a UserAddDialog is the modal, a single purchase result goes to its callback, which
        // is then dropped so later purchases take the normal path.
        if ( null != billingCallback && BillingManager.isPersonPurchase(purchase) && hasTimedModal() ) {
            billingCallback.onResult(resultCode, purchase );
            billingCallback = null;
            return;
        }
        // A null purchase ends any pending callback with the error code and inserts nothing.
        if ( null == purchase ) {
            if ( null != billingCallback ) billingCallback.onResult(resultCode, null );
            billingCallback = null;
            return;
        }
        PurchaseManager.getInstance().insertInAppPurchase(purchase, billingManager, new PurchaseManager.PurchaseStatusCallback() {
            @Override
            public void onResult(int insertResult, String purchaseData ) {
                // The outcome is decided by the purchase resultCode, not insertResult. Otherwise
                // the server check is retried about 10 seconds later on the tick.
                if ( 0 == resultCode ) checkAccount();
                else nextSyncMillis = System.currentTimeMillis() + 10000L;
            }
        });
    }

    public void setNfcListener(CardListener nfcListener) {
        this.nfcListener = nfcListener;
    }

    /**
     * Shows a modal over a clickable background. A tap on the background tries a soft close
     * through cancelModalView2(false).
     */
    public void showModal(final Dialog2 dialog) {
        // Only one modal is shown at a time, so any previous one is closed fully before the new
        // one opens.
        if (modalView != null) cancelModalView2(true);
        View modalBGView = findViewById(R.id.ModalBackground);
        modalBGView.setClickable(true);
        modalBGView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelModalView2(false);
            }
        });
        modalBGView.setVisibility(View.VISIBLE);
        modalView = dialog;
        dialog.show();
    }

    public void setBillingCallback(BillingManager.PurchaseCallback callback) {
        this.billingCallback = callback;
    }

    public void updateKeepScreenOn() {
        // The "darkness" setting keeps the screen on.
        if ( AppPrefs.getInstance().getBoolean2( "darkness", false ) ) {
            instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            AppUtil.logDebug( TAG, "anyUserAction set FLAG_KEEP_SCREEN_ON" );
        } else {
            instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            AppUtil.logDebug( TAG, "anyUserAction clr FLAG_KEEP_SCREEN_ON" );
        }
    }

    /**
     * Closes the admin menu, hides the keyboard and detaches any card listener before calling the
     * modal's onCancel, so cards punch again afterwards.
     */
    public void cancelModal2() {
        AppUtil.logDebug( TAG, "cancelModal() mModalView:" + modalView );
        AdminMenu.cancel3();
        hideKeyboard();
        setNfcListener(null);
        findViewById(R.id.ModalBackground).setVisibility(View.GONE);
        if ( null != modalView ) {
            modalView.onCancel();
            modalView = null;
        }
    }

    public ApiClient getAccountChecker() {
        return accountChecker;
    }

    public BillingManager getBillingManager() {
        return billingManager;
    }

    public MainView getActionPanel() {
        return actionPanel;
    }

    public void hideKeyboard() {
        View mainView = findViewById(R.id.mainRoot);
        clearEditFocus((ViewGroup) mainView);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mainView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public boolean isUsbNfcReady() {
        return usbNfcReader != null && usbNfcReader.isDeviceConnected();
    }

    public boolean isBillingReady() {
        return null != billingManager && billingManager.isReady();
    }

    public void initUsbNfc() {
        // Polling types follow the organization settings, so this must run after settings.open.
        usbNfcReader.setCardTypesEnabled( settings.isTypeAEnabled(), settings.isFelicaEnabled() );
    }

    public void showFlashView() {
        flashSurfaceView.setVisibility(View.VISIBLE);
    }

    public Dialog showNonRegisteredDialog() {
        String title = getString(R.string.main_non_register_card_title);
        String message = getString(R.string.main_non_register_card_message);
        long now = System.currentTimeMillis();
        final FlashDialog dialog = actionPanel.createDialog(title, TextColor.Red, message, TextColor.Black, now );
        dialog.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    dialog.getDialog().cancel();
                } catch ( Throwable e ) {
                    AppUtil.logException( e );
                }
            }
        });
        return dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppUtil.logDebug( TAG, "requestCode:" + requestCode + " resultCode:" + resultCode + " Intent:" + data );
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from request 10001 reopens the admin menu unless it is already showing.
        if ( requestCode == 10001 && !AdminMenu.isShowing() ) {
            AdminMenu.show2();
        }
    }

    @Override @SuppressLint({"InflateParams", "SourceLockedOrientationActivity"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtil.logDebug( TAG, "onCreate");
        exportRunning = false;
        // Without the required permissions the activity closes before any setup.
        if ( !DialogHelper.ensurePermissions(this, null)) {
            finish();
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler(this.getFilesDir()));
        handleShutdownIntent( getIntent() );
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_main);
        // Set early because the handlers, dialogs and static helpers reach this activity through
        // getInstance().
        instance = this;
        timerHandler = new TimerHandler();
        if (AppPrefs.getInstance() == null) {
            AppPrefs.init(this);
        }
        AsyncDatabase.init( MainActivity.this.getApplicationContext(), AppPrefs.getInstance().isSubscriptionEnabled() );
        AsyncDatabase.getInstance().initDatabase(
            new AsyncDatabase.BooleanCallback() {
                @Override
                public void onResult(boolean result) {
                    if ( !result ) {
                        DialogHelper.getInstance().post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.getInstance().showFatalError();
                                }
                            }
                        );
                    }
                }
            }
        );
        PurchaseManager.init( getApplicationContext() );
        if( !isServiceRunning() ) {
            AppUtil.logDebug( TAG, "start service at onCreate" );
            Intent intent = new Intent(this, MainService.class);
            intent.putExtra(MainActivity.class.getName(), "TRUE");
            startService(intent);
        }
        // DialogHelper posts to a Handler created here on the main thread, so the callbacks it
        // runs may touch views.
        DialogHelper.init(this, new Handler());
        modalView = null;
        nfcListener = null;
        AdminMenu.hide();
        accountChecker = new ApiClient();
        accountChecker.start();
        MailExporter.init();
        PunchNotifier.startSender( getApplicationContext() );
        AppUtil.logDebug( TAG, "OnCreate main INVISIBLE");
        mainVisible = false;
        setupBuiltInNfc();
        Crypto.syncNoop( this.getApplicationContext() );
        actionPanel = new MainView();
        actionPanel.initDateFormat( this );
        flashSurfaceView = (FlashMockSurfaceView)findViewById(R.id.mainFlashMockSurfaceView);
        flashSurfaceView.attach( this, actionPanel );
        flashSurfaceView.setVisibility(View.INVISIBLE);
        findViewById(R.id.Main).setVisibility( View.INVISIBLE );
        findViewById(R.id.splashView).setVisibility( View.VISIBLE );
        // These statics outlive the activity, so a new activity starts with no pending sync or
        // register work.
        nextSyncMillis = 0;
        pendingRegisterMillis = 0;
        lastSyncMillis = 0;
        nextRetryMillis = 0;
        billingManager = new BillingManager( getApplicationContext(), this );
        // Billing connects only after the database worker check, so its callbacks always find the
        // database ready.
        AsyncDatabase.getInstance().checkWorker( new AsyncDatabase.BooleanCallback() {
            @Override
            public void onResult( boolean checked ) {
                billingManager.startConnection();
            }
        });
    }

    @Override
    public void onDestroy() {
        stopAll( false );
        // Billing is ended after stopAll; the stopAll call here does nothing if onStop already
        // ran. billingManager is null when onCreate returned early.
        if ( null != billingManager ) billingManager.endConnection();
        super.onDestroy();
        AppUtil.logDebug( TAG, "onDestroy");
    }

    @Override
    public void onDisconnect() {}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppUtil.logDebug( TAG, "KEYCODE_BACK");
            View dlgView = findViewById(R.id.ProcessingDialog);
            // Back does nothing while the processing overlay is up. It closes modals when any are
            // open and otherwise falls through to the default behavior.
            if ( dlgView.getVisibility() == View.VISIBLE ) return false;
            if (modalView != null || timerView != null) {
                cancelModalView2(false);
            } else {
                return super.onKeyDown(keyCode, event);
            }
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppUtil.logDebug( TAG, "onNewIntent " + this.toString());
        handleShutdownIntent( intent );
        setIntent( intent );
        // Shutdown intents are handled in onResume and never reach card processing.
        if ( 0 != shutdownMode ) return;
        AppUtil.logDebug(TAG, "onNewIntent");
        if( !AppPrefs.getInstance().isKeyModeDefault()) {
            byte[] nfcId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
            if (nfcId != null) {
                StringBuilder sb = new StringBuilder();
                for (byte b : nfcId) {
                    sb.append(String.format("%02X", b));
                }
                AppUtil.logDebug(TAG, "nfc id:" + sb.toString());
                // The raw tag id is hashed twice with SHA-256 before lookup, so the built-in
                // reader produces the same double-hashed form that records are searched by. Type
                // -1 marks this as a non-USB card.
                byte[] buf = Sha256Utils.sha256Digest(nfcId);
                CardData cardData = new CardData(-1, Sha256Utils.sha256Digest(buf), null, 0, 0);
                Message message = Message.obtain();
                message.what = R.id.USB_NFC_EVENT_TOUCH;
                message.obj = cardData;
                nfcHandler.sendMessage(message);
                // The built-in reader reports no card removal, so a card-up event is faked 2
                // seconds after each touch.
                nfcHandler.sendEmptyMessageDelayed(R.id.USB_NFC_EVENT_UP, 2000L);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtil.logDebug(TAG, "onPause");
        if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtil.logDebug(TAG, "onResume:" + shutdownMode );
        if ( !DialogHelper.ensurePermissions(this, null)) {
            finish();
            return;
        }
        // -1 exits without asking. 1 asks first, and cancelling the dialog resumes normal
        // operation.
        if ( 0 != shutdownMode ) {
            boolean forceShutdown = (shutdownMode == -1);
            shutdownMode = 0;
            AppUtil.logDebug(TAG, "onResume#ACTION_SHUTDOWN");
            if ( forceShutdown ) {
                DialogHelper.getInstance().postDelayed( new Runnable() { public void run() {
                    exitApp();
                } }, 100L);
            } else {
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(MainActivity.this);
                dlgBuilder.setTitle(getString(R.string.app_name));
                dlgBuilder.setMessage(getString(R.string.application_exit));
                dlgBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        exitApp();
                    }
                });
                dlgBuilder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        AppUtil.logDebug(TAG, "onCancel");
                        // onStart skipped startup while a shutdown was pending, so cancelling the
                        // exit dialog has to do that startup here.
                        isFront = true;
                        startAction2();
                        enableNfcForeground();
                        if (nfcAdapter != null) nfcAdapter.enableForegroundDispatch(MainActivity.this, nfcPendingIntent, null, null);
                        dialog.dismiss();
                    }
                });
                AlertDialog dlg = dlgBuilder.create();
                dlg.setCanceledOnTouchOutside(true);
                dlg.show();
            }
        } else {
            enableNfcForeground();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AppUtil.logDebug(TAG, "onStart:" + shutdownMode );
        if ( 0 == shutdownMode ) {
            isFront = true;
            startAction2();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AppUtil.logDebug(TAG, "onStop");
        stopAll( true );
    }

    /**
     * Static so it holds no activity reference. It reaches the current activity through the static
     * instance field.
     */
    private static class TimerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Logged only in the background, to show messages arriving after stopAll.
            if ( !isFront ) AppUtil.logDebug( TAG, "handleMessage:" + msg.what );
            if (R.id.INTERVAL == msg.what) {
                if ( isFront ) {
                    // Rescheduling happens only while in front. A tick that arrives in the
                    // background ends the chain.
                    timerHandler.sendEmptyMessageDelayed(R.id.INTERVAL, 999L);
                    onIntervalTick();
                }
            } else if (R.id.ON_CHANGE_TIME_DIFFS == msg.what) {
                Long timestampDiffs = (Long) msg.obj;
                // A null or zero offset leaves the displayed clock and the punch stamp offset
                // unchanged.
                if ( null != timestampDiffs && 0L != timestampDiffs ) {
                    actionPanel.setTimeOffset( timestampDiffs );
                    DialogHelper.getInstance().setTimeOffset(timestampDiffs);
                }
            } else if (R.id.ON_CACHE_READY == msg.what) {
                // The service sends this once its cache is ready. The handler is registered with
                // the service only while in front, so initMainView runs only for a visible
                // activity.
                instance.initMainView();
            } else if (R.id.ON_AUTO_SELECT_PUNCH_INDEX == msg.what) {
                // The auto-select is re-sent every 500 ms until the panel reports it is
                // initialized, so the saved selection is never applied too early and lost.
                if ( !actionPanel.isInitialized() ) {
                    AppUtil.logDebug(TAG, "Resend punch select pos:" + msg.arg1 );
                    Message message = Message.obtain();
                    message.what = msg.what;
                    message.arg1 = msg.arg1;
                    timerHandler.sendMessageDelayed( message, 500L);
                } else {
                    AppUtil.logDebug(TAG, "set punch select pos:" + msg.arg1 );
                    actionPanel.setValue(msg.arg1);
                }
            }
        }
    }

    /**
     * Routes card touch and card-up events from both readers on the main thread.
     */
    @SuppressLint("HandlerLeak")
    class NfcHandler extends Handler {
        private NfcHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            // Any card event keeps the screen-on flag in line with the "darkness" setting.
            updateKeepScreenOn();
            // Cards are ignored entirely in key mode.
            if( !AppPrefs.getInstance().isKeyModeDefault()) {
                // A registered listener, such as an open dialog, takes all card events. Punching
                // happens only with no listener, no modal and no admin menu.
                if ( null != nfcListener ) {
                    if ( msg.what == R.id.USB_NFC_EVENT_TOUCH ) {
                        lastNfcEvent = R.id.USB_NFC_EVENT_TOUCH;
                        CardData cardData = (CardData) msg.obj;
                        nfcListener.onCardTouch( cardData );
                    }
                    if ( msg.what == R.id.USB_NFC_EVENT_UP ) {
                        lastNfcEvent = R.id.USB_NFC_EVENT_UP;
                        nfcListener.onCardUp();
                    }
                } else if ( modalView == null && !AdminMenu.isShowing() ) {
                    if ( msg.what == R.id.USB_NFC_EVENT_TOUCH ) {
                        CardData cardData = (CardData) msg.obj;
                        onCardPunch( cardData, cardData.getUid() );
                        lastNfcEvent = R.id.USB_NFC_EVENT_TOUCH;
                    }
                    if ( msg.what == R.id.USB_NFC_EVENT_UP ) {
                        lastNfcEvent = R.id.USB_NFC_EVENT_UP;
                        if ( null != punchDialog ) {
                            try {
                                punchDialog.cancel();
                                if ( AppPrefs.getInstance().getBoolean2("RELEASE_SELECTION", false) ) actionPanel.setValue(-1);
                            } catch (Throwable e) { AppUtil.logException(e); }
                            punchDialog = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles OK on the duplicate or skip prompt. It writes the punch, updates the record, then
     * registers or deletes it, and shows the result dialog with the earlier time.
     */
    static class PunchConfirmListener implements DialogInterface.OnClickListener {
        final MainActivity activity;
        final Employee employee;
        final int dayNumber;
        final int punchIndex;
        final long punchTime;
        final long confirmedTime;
        final CardData cardData;

        PunchConfirmListener(MainActivity activity, Employee employee, int dayNumber, int punchIndex, long punchTime, long confirmedTime, CardData cardData) {
            this.activity = activity;
            this.employee = employee;
            this.dayNumber = dayNumber;
            this.punchIndex = punchIndex;
            this.punchTime = punchTime;
            this.confirmedTime = confirmedTime;
            this.cardData = cardData;
        }

        @Override
        public void onClick(DialogInterface dialog, int item) {
            try {
                dialog.cancel();
            } catch (Throwable e ) {
                AppUtil.logException(e);
            }
            // Room mode writes nothing here: the dialog is closed and nothing is recorded, shown
            // or mailed.
            if ( AppPrefs.getInstance().isSubscriptionAppMode() ) return;
            employee.setPunchTimeForDate( dayNumber, punchIndex, punchTime);
            AsyncDatabase.getInstance().updateRecord( employee, new ConfirmRegisterCallback(this) );
            if (employee.isNewEmployee()) AsyncDatabase.getInstance().registerRecord( employee, new LogRegStateTask(this) );
            else AsyncDatabase.getInstance().updateLastPunch( employee, new ConfirmRetryCallback(this) );
            // Type -1 marks a card built from a list selection, which never produces a card-up
            // event, so the dialog closes itself after 2 seconds. For a real card the dialog stays
            // until the card is lifted.
            if (cardData.getType() == -1) {
                activity.punchDialog = null;
                final Dialog dialog2 = activity.showPunchDialog(employee, 1, confirmedTime);
                DialogHelper.getInstance().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                dialog2.cancel();
                            } catch (Throwable e ) {
                                AppUtil.logException(e);
                            }
                        }
                    },
                2000L
                );
            } else {
                activity.punchDialog = activity.showPunchDialog(employee, 1, confirmedTime);
                // When the card was lifted while the confirmation was open, the UP event was
                // already consumed, so a new one is queued to close this dialog.
                if ( activity.lastNfcEvent == R.id.USB_NFC_EVENT_UP ) activity.nfcHandler.sendEmptyMessageDelayed(R.id.USB_NFC_EVENT_UP, 2000L);
            }
        }

        static class ConfirmRegisterCallback implements AsyncDatabase.BooleanCallback {
            final PunchConfirmListener listener;
            ConfirmRegisterCallback(PunchConfirmListener listener) {
                this.listener = listener;
            }
            @Override
            public void onResult( boolean result ) {
                // A failed write is mailed. A successful one in subscription mode schedules the
                // register post for the next tick.
                if ( !result ) listener.activity.sendPunchErrorMail( listener.employee, listener.confirmedTime );
                else if ( AppPrefs.getInstance().isSubscriptionEnabled() ) scheduleRegisterCheck();
            }
        }

        static class LogRegStateTask implements Runnable {
            final PunchConfirmListener listener;
            LogRegStateTask(PunchConfirmListener listener) {
                this.listener = listener;
            }
            @Override
            public void run() {
                scheduleRegisterCheck();
                AppUtil.logDebug( TAG, "reg state:" + listener.employee.isNewEmployee() );
            }
        }

        static class ConfirmRetryCallback implements AsyncDatabase.BooleanCallback {
            final PunchConfirmListener listener;
            ConfirmRetryCallback(PunchConfirmListener listener) {
                this.listener = listener;
            }
            @Override
            public void onResult( boolean result ) {
                if ( !result ) listener.activity.sendPunchErrorMail( listener.employee, listener.confirmedTime );
            }
        }
    }

    /**
     * Writes an unconfirmed punch the same way as PunchConfirmListener. Failures are mailed with
     * clickTime 0, so the plain failure text is used.
     */
    static class PunchRetryTask implements Runnable {
        final MainActivity activity;
        final Employee employee;
        PunchRetryTask(MainActivity activity, Employee employee) {
            this.activity = activity;
            this.employee = employee;
        }
        @Override
        public void run() {
            AsyncDatabase.getInstance().updateRecord( employee, new RetryRegisterCallback(this) );
            if (employee.isNewEmployee()) AsyncDatabase.getInstance().registerRecord( employee, new LogRetryRegStateTask(this) );
            else AsyncDatabase.getInstance().updateLastPunch( employee, new RetryCallback(this) );
        }

        static class RetryRegisterCallback implements AsyncDatabase.BooleanCallback {
            final PunchRetryTask listener;
            RetryRegisterCallback(PunchRetryTask listener) {
                this.listener = listener;
            }
            @Override
            public void onResult(boolean result) {
                if (!result) listener.activity.sendPunchErrorMail(listener.employee, 0L );
                else if (AppPrefs.getInstance().isSubscriptionEnabled()) scheduleRegisterCheck();
            }
        }

        static class LogRetryRegStateTask implements Runnable {
            final PunchRetryTask listener;
            LogRetryRegStateTask(PunchRetryTask listener) {
                this.listener = listener;
            }
            @Override
            public void run() {
                scheduleRegisterCheck();
                AppUtil.logDebug(TAG, "reg state:" + listener.employee.isNewEmployee() );
            }
        }

        static class RetryCallback implements AsyncDatabase.BooleanCallback {
            final PunchRetryTask listener;
            RetryCallback(PunchRetryTask listener) {
                this.listener = listener;
            }
            @Override
            public void onResult(boolean result) {
                if (!result) listener.activity.sendPunchErrorMail( listener.employee, 0L );
            }
        }
    }

}
