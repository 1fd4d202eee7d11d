/*
 * Startup gate of the recorder app: onCreate chooses first-time setup, a restore for a device
 * whose fingerprint differs from the saved organization, a local database conversion or migration,
 * or MainActivity. First setup is a chain of callbacks: purchase check, database reset, an
 * encrypted server account lookup, then either a new organization with an admin password or a
 * download of its employees and purchases, ending with the card-reader choice and a welcome
 * dialog. Worker results are posted to mHandler so dialogs are built on the main thread. mDialog
 * tracks the one visible dialog, and mExiting stops further dialogs once exiting starts.
 */
package com.jalmeno.kokotime_recorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalmeno.kokotime_recorder.api.ApiClient;
import com.jalmeno.kokotime_recorder.api.ServerClient;
import com.jalmeno.kokotime_recorder.billing.BillingManager;
import com.jalmeno.kokotime_recorder.data.AsyncDatabase;
import com.jalmeno.kokotime_recorder.data.DataItem;
import com.jalmeno.kokotime_recorder.data.DatabaseHelper;
import com.jalmeno.kokotime_recorder.data.Employee;
import com.jalmeno.kokotime_recorder.data.KokoTimeDatabase;
import com.jalmeno.kokotime_recorder.data.Organization;
import com.jalmeno.kokotime_recorder.data.Purchase;
import com.jalmeno.kokotime_recorder.data.SyncRequestBuilder;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.Crypto;
import com.jalmeno.kokotime_recorder.util.DialogHelper;
import com.jalmeno.kokotime_recorder.util.HexUtil;
import com.jalmeno.kokotime_recorder.util.VersionMigration;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartupActivity extends Activity {

    /**
     * Package-visible so that PasswordConfirmListener logs under the same tag.
     */
    static final String TAG = StartupActivity.class.getSimpleName();

    /**
     * State codes for MigrationProgressListener. The two done codes start the next step, and every
     * error constant is -1. A listener therefore cannot tell from the state alone which step
     * failed.
     */
    private final static int MIGRATION_DONE_CODE = 999;
    private final static int CONVERSION_DONE_CODE = 99;
    private final static int BACKUP_COPY_ERROR_CODE = -1;
    private final static int CONVERSION_ERROR_CODE = -1;

    private final static int DB_INIT_ERROR_CODE = -1;
    private final static int DB_LIST_ERROR_CODE = -1;
    private final static int EMPLOYEE_COPY_ERROR_CODE = -1;
    private final static int PURCHASE_COPY_ERROR_CODE = -1;
    private final static int RECORD_SYNC_ERROR_CODE = -1;
    private final static int BACKUP_QUERY_ERROR_CODE = -1;
    private final static int BACKUP_ERROR_CODE = -1;

    /**
     * Completion signal for the employee and purchase writes. Both writers post it through
     * mHandler, so it runs on the main thread.
     */
    private interface ResultCallback {
        void onResult(boolean ok);
    }

    /**
     * Created in onCreate after the permission check. Network, database and migration results are
     * posted through it so that views and dialogs are touched only on the main thread.
     */
    Handler mHandler;
    /**
     * The single dialog currently shown. Each new dialog is stored here and each close path sets
     * it to null, so dismissDialog and onPause can close whatever is on screen.
     */
    Dialog mDialog;
    /**
     * Fingerprint taken from the server's account config. showConfirmationAccounts2 compares it
     * with mDeviceFingerprint to decide whether the account is registered to this device.
     */
    private String mServerFingerprint=null;
    /**
     * Hash from AppUtil.getDeviceHash. An empty value stops startup with an exit dialog. It is
     * written into the organization when the organization is rebuilt and again when the password
     * dialog is saved.
     */
    private String mDeviceFingerprint=null;
    /**
     * The organization being set up. remakeOrganizationData2 builds it, and the later server
     * requests read its admin mail, id and JSON config. If it is still null after the config
     * check, a new account is created.
     */
    private Organization mOrganization=null;
    /**
     * The most recently enqueued HTTP call, kept so that onPause can cancel it. The failure path
     * clears it on the main thread.
     */
    private Call mCall=null;
    /**
     * Set when an exit dialog is queued or the activity pauses. showExitDialog2 and
     * showCardReaderModeDialog return early once it is set, so only the first exit reason is ever
     * shown.
     */
    private boolean mExiting=false;
    /**
     * Becomes true only when the user agrees to restore onto a mismatched device. It skips the
     * fingerprint question, forces a newly generated UUID, and sends successfully written
     * purchases straight to the welcome dialog.
     */
    private boolean mRestoring=false;

    /**
     * Billing connection created by connectBilling and reached by the callback classes through
     * this field. It is ended and nulled after restorePurchase sends its request, after a failed
     * query, or when the server error dialog is closed.
     */
    BillingManager mBillingHelper;

    /**
     * Progress from the migration threads, called on those threads. state is a step number, a done
     * code or -1. current and total are -1 except during per-employee copying.
     */
    private interface MigrationProgressListener {
        void onProgress(int state_code,int current,int total);
    }

    /**
     * Last setup step. It saves the admin mail, the setup flag and default mode values, then asks
     * how cards are read. The confirmed row is turned into a mode and a no-photo flag.
     */
    private void showCardReaderModeDialog() {
        if (mExiting) {
            return;
        }
        AppUtil.logDebug(TAG,"selectPunchType()");

        // Closes the progress or password dialog still showing, so that this dialog can take its
        // place in mDialog.
        dismissDialog();

        String adr=mOrganization.getAdminMail();

        AppPrefs.getInstance().putString2("APPS_MAILADDRESS_KEY", adr);
        AppPrefs.getInstance().putBoolean2("APPS_SETUPD_KEY", true);

        // Defaults are stored before the question appears, so a mode (phaseThree, with photos) is
        // saved even if no choice is ever confirmed.
        AppPrefs.getInstance().putInt2("KEY_MODE", KokotimeRecorderApplication.phaseThree);
        AppPrefs.getInstance().putBoolean2("KEY_NO_PHOTO", false);

        // One flag per row, with row 0 preselected to match the checked item passed to
        // setSingleChoiceItems. The array has four slots even when only three rows are shown.
        final boolean selected[] = {true, false, false, false};

        ArrayList<String> actions = new ArrayList<String>();
        // Row order depends on NFC. With an adapter the rows are built-in, built-in plus USB,
        // don't use, and don't use without photo. Without one the list is USB, don't use, and
        // don't use without photo.
        int id = R.string.view_tablet_config_cardreader_usb2;
        if (NfcAdapter.getDefaultAdapter(this) != null) {
            actions.add(getString(R.string.view_tablet_config_cardreader_builtin));
            id = R.string.view_tablet_config_cardreader_builtin_and_usb2;
        }
        actions.add(getString(id));
        actions.add(getString(R.string.view_tablet_config_cardreader_dont_use));
        actions.add(getString(R.string.view_tablet_config_cardreader_dont_use_non_photo));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.select_dialog_singlechoice, android.R.id.text1, actions);
        AlertDialog.Builder builder = new AlertDialog.Builder(StartupActivity.this);
        builder.setTitle(getString(R.string.view_first_title_card_reader_mode));
        builder.setCancelable(false);

        builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                // All flags are cleared before the tapped row is set, so exactly one row stays
                // marked.
                for (int i=0;i<selected.length;i++) {
                    selected[i]=false;
                }
                selected[which]= true;
            }
        });
        builder.setPositiveButton(AppPrefs.getInstance().getStringById(android.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                mDialog=null;
                AppUtil.logDebug(TAG, "set null to mDialog");

                // Finds the first marked row. If none is marked, the index falls back to 0.
                int index;
                for (index = 0; index < selected.length;index++) {
                    if (selected[index]) {
                        break;
                    }
                }
                if (index >= selected.length) {
                    index = 0;
                }

                int mode;
                boolean np=false;
                // NFC is checked again because row meanings shift. For example, "no photo" is
                // index 3 with NFC but index 2 without; both give phaseThree with np true.
                if (NfcAdapter.getDefaultAdapter(StartupActivity.this) != null) {
                    if (index == 0) {
                        mode=KokotimeRecorderApplication.phaseOne;
                    } else if (index == 1) {
                        mode=KokotimeRecorderApplication.phaseTwo;
                    } else {
                        if (index==3) {
                            np=true;
                        }
                        mode=KokotimeRecorderApplication.phaseThree;
                    }
                } else {
                    if (index == 0) {
                        mode=KokotimeRecorderApplication.phaseTwo;
                    } else {
                        if (index==2) {
                            np=true;
                        }
                        mode=KokotimeRecorderApplication.phaseThree;
                    }
                }

                AppPrefs.getInstance().putInt2("KEY_MODE", mode);
                AppPrefs.getInstance().putBoolean2("KEY_NO_PHOTO",np);

                // phaseThree or an active subscription goes straight to the welcome dialog. Other
                // modes first invalidate records that have no card, and the message then depends
                // on the count returned.
                if (mode == KokotimeRecorderApplication.phaseThree || AppPrefs.getInstance().isSubscriptionEnabled()) {
                    showWelcome(getString(R.string.first_setup_confirmation_registered_message));
                } else {
                    AsyncDatabase.getInstance().invalidateNonCardedRecords(new AsyncDatabase.IntCallback() {
                        @Override
                        public void onResult(final int count) {
                            // The count arrives from AsyncDatabase's side, so the dialog is built
                            // inside a post to mHandler.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    int id=R.string.first_setup_confirmation_registered_message;
                                    // A positive count selects the card-recovery message; zero or
                                    // a negative count keeps the registered message.
                                    if (count != 0) {
                                        if (count > 0) {
                                            id=R.string.first_setup_confirmation_recover_iccard_message;
                                        }
                                    }
                                    showWelcome(getString(id));
                                }
                            });
                        }
                    });
                }
            }
        });

        mDialog=builder.create();
        mDialog.show();
        AppUtil.logDebug(TAG, "set instance to mDialog");

    }

    /**
     * Restore prompt for a fingerprint mismatch. Yes sets mRestoring and looks up the saved
     * account on the server; No ends with the exit dialog.
     */
    private void showConfirmationRestore() {

        AppUtil.logDebug(TAG,"showConfirmationRestore");

        // The mail saved by the earlier setup, or empty if none was saved. It is both shown as the
        // title and used for the lookup.
        final String adr = AppPrefs.getInstance().getString3("APPS_MAILADDRESS_KEY", "");

        AlertDialog.Builder builder = new AlertDialog.Builder(StartupActivity.this);
        builder.setTitle(adr);
        builder.setMessage(getString(R.string.view_main_check_mac_address_error));
        builder.setCancelable(false);

        builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel is wrapped so that a failure, for example a dialog that is already gone,
                // is only logged and the flow still continues.
                try {
                    dialog.cancel();
                } catch (Throwable th) {
                    AppUtil.logException(th);
                }

                mDialog=null;
                AppUtil.logDebug(TAG, "set null to mDialog");

                mRestoring=true;
                checkServerAccount2(adr);
            }
        });
        builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    dialog.cancel();
                } catch (Throwable th) {
                    AppUtil.logException(th);
                }

                mDialog=null;
                AppUtil.logDebug(TAG, "set null to mDialog");

                showExitDialog2(R.string.view_main_check_mac_address_cancel, "");
            }
        });

        mDialog=builder.create();
        mDialog.show();
        AppUtil.logDebug(TAG, "set instance to mDialog");

    }

    /**
     * Admin-password dialog. The positive button gets its real listener only after show, because a
     * builder listener always closes the dialog. That would make it impossible to keep the dialog
     * open and show a validation error.
     */
    @SuppressLint("InflateParams")
    private void showPasswordView2() {

        AppUtil.logDebug(TAG, "showPasswordView()");

        final LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        final View dialogView = inflater.inflate(R.layout.dialog_initial_password_settings,null);
        final View errorView = dialogView.findViewById(R.id.errMessage);
        // The terminal-name and app-mode rows are shown only with an active subscription, matching
        // saveInitialSettings, which reads them only then.
        if (!AppPrefs.getInstance().isSubscriptionEnabled()) {
            dialogView.findViewById(R.id.row_terminal_name).setVisibility(View.GONE);
            dialogView.findViewById(R.id.row_app_mode).setVisibility(View.GONE);
        }
        errorView.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(StartupActivity.this);
        builder.setView(dialogView);
        builder.setCancelable(false);
        builder.setTitle(AppPrefs.getInstance().getStringById(R.string.view_first_welcome));
        // Empty placeholder that only makes the button exist. Its click handling is replaced by
        // PasswordConfirmListener below.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Log.d("alertDialog","onClick.NegativeButton");

                hideSoftKeyboard();

                dialog.dismiss();

                mDialog=null;
                AppUtil.logDebug(TAG, "set null to mDialog");

                // The exit dialog is posted so that it is built after this click handler and the
                // dismiss have completed.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showExitDialog2(R.string.view_main_check_mac_address_cancel, "");
                    }
                });
            }
        });

        final AlertDialog alertDialog = builder.create();
        mDialog = alertDialog;
        alertDialog.show();
        AppUtil.logDebug(TAG, "set instance to mDialog");

        // getButton returns the button only once the dialog has been shown, so this must follow
        // show().
        Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new PasswordConfirmListener(this,dialogView,errorView,alertDialog));
    }

    /**
     * First step of first setup: fetches this install's stored subscription state through
     * ApiClient. A valid stored subscription is enabled locally and the data is reset; all other
     * cases fall through to the billing connection. The three conditions are: not yet enabled
     * locally, STATE 1, and a SKU id ending in the package string.
     */
    private void checkPurchaseState() {
        final ApiClient client=new ApiClient();
        client.start();
        client.fetchConfig(new ApiClient.JsonCallback() {
            @Override
            public void onResult(int errorCode,JSONObject obj) {

                if (errorCode == 0) {
                    try {
                        // The subscription menu is switched on as soon as a config arrives, before
                        // its state is examined.
                        AppPrefs.getInstance().setEnableSubscriptionMenu(true);
                        String skuId, token;
                        final String packageName="examplevendor";
                        skuId = obj.getString("SKUID");
                        int state;
                        state = -1;
                        // A missing STATE leaves state at -1, which never passes the check below.
                        if (obj.has("STATE")) {
                            state = obj.getInt("STATE");
                        }
                        if (!AppPrefs.getInstance().isSubscriptionEnabled() && state == 1 && skuId.endsWith(packageName)) {
                            //有効なサブスクリプション購入
                            token = obj.getString("TOKEN");
                            AppPrefs.getInstance().enableSubscription();
                            AppPrefs.getInstance().setSuspendSubscription(false);
                            AppPrefs.getInstance().setSubscriptionToken(token);
                            AppPrefs.getInstance().setSubscriptionSkuId(skuId);

                            // An EXPIRE_AT earlier than the current time in milliseconds still
                            // enables the subscription, but marks it terminated.
                            long dt = obj.getLong("EXPIRE_AT");
                            if (dt < System.currentTimeMillis()) {
                                AppPrefs.getInstance().setTerminateSubscription(true);
                            }
                            resetAndInitialize();
                        } else {
                            connectBilling(client);
                        }
                    } catch (Exception e) {
                        AppUtil.logException(e);
                        showServerError(-998);
                    }
                } else {
                    showServerError(errorCode);
                }
            }
        });
    }

    /**
     * Runs version migration, then starts MainActivity and finishes this activity so that Back
     * does not return to startup.
     */
    private void launchMainActivity() {
        VersionMigration.migrateIfNeeded(this);
        AppUtil.logDebug(TAG, "Send startActivity intent to MainActivity");
        startActivity(new Intent(StartupActivity.this, MainActivity.class));
        finish();
    }
    /**
     * Restore path for a fingerprint mismatch. It requires the Play Store package and a connected
     * network, initialises AsyncDatabase with false, creates the database, and only on success
     * asks the user whether to restore.
     */
    private void startRestore2() {
        AppUtil.logDebug(TAG, "startRestore()");
        Runnable runnable;

        if (!AppPrefs.getInstalledAppPackages(this).contains("com.android.vending")) //Google Play check
        {
            runnable = new Runnable() {
                @Override
                public void run() {
                    showExitDialog2(R.string.init_error_googleplay, "");
                }
            };
            // Error dialogs on this path are delayed by 2000 ms, leaving the splash layout on
            // screen until then.
            mHandler.postDelayed(runnable, 2000);

       } else {

            if (isNetworkReady()) {
                AsyncDatabase.init(getApplicationContext(), false);
                AsyncDatabase.getInstance().initDatabase(new AsyncDatabase.BooleanCallback() {
                    @Override
                    public void onResult(final boolean ok) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                if (ok) {
                                    showConfirmationRestore();
                                } else {
                                    showExitDialog2(R.string.fatal_error, "");
                                }
                            }
                        });
                    }
                });
            } else {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        showExitDialog2(R.string.init_error_network, "");
                    }
                };

                mHandler.postDelayed(runnable, 2000);
            }

        }
    }
    /**
     * Non-subscription branch after resetAndInitialize. It makes the same Play Store and network
     * checks as the restore path, shows the setup views, and looks up the account under the saved
     * mail, which is empty on a fresh install.
     */
    private void startUp2() {

        AppUtil.logDebug(TAG, "startUp()");
        Runnable runnable;

        if (!AppPrefs.getInstalledAppPackages(this).contains("com.android.vending")) //Google Play check
        {
            runnable = new Runnable() {
                @Override
                public void run() {
                    showExitDialog2(R.string.init_error_googleplay, "");
                }
            };
            mHandler.postDelayed(runnable, 2000);

        } else {

            if (isNetworkReady()) {

                findViewById(R.id.splashView).setVisibility(View.VISIBLE);
                findViewById(R.id.FirstSetupSelect).setVisibility(View.VISIBLE);
                findViewById(R.id.ProcessingDialog).setVisibility(View.GONE);

                String current=AppPrefs.getInstance().getString3("APPS_MAILADDRESS_KEY", "");
                checkServerAccount2(current);
            } else {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        showExitDialog2(R.string.init_error_network, "");
                    }
                };

                mHandler.postDelayed(runnable, 2000);
            }
        }
    }

    /**
     * Reads the whole body as a string. A read failure is logged and returns null, which callers
     * treat the same as no response.
     */
    private String readResponseBody(Response response) {
        String rx;
        try {
            rx=response.body().string();
        } catch (Exception e) {
            AppUtil.logException(e);
            rx=null;
        }
        return rx;
    }
    /**
     * Verifies the purchase token with the server for the purchase's first product. State 0 or 6
     * enables the subscription unsuspended, 5 enables it suspended, and any other state changes no
     * preference. Every successful reply then calls resetAndInitialize; a failed one shows the
     * server error.
     */
    void restorePurchase(com.android.billingclient.api.Purchase p,final ApiClient client) {
        final String token=p.getPurchaseToken();
        client.fetchSubscription(token, (String) p.getProducts().get(0), false, new ApiClient.SubscriptionCallback() {
            @Override
            public void onSubscription(int code, int state) {

                if (code == 0) {

                    switch (state) {
                        case 0:
                        case 6:
                            AppPrefs.getInstance().enableSubscription();
                            AppPrefs.getInstance().setSuspendSubscription(false);
                            AppPrefs.getInstance().setSubscriptionToken(token);
                            break;
                        case 5:
                            AppPrefs.getInstance().enableSubscription();
                            AppPrefs.getInstance().setSuspendSubscription(true);
                            AppPrefs.getInstance().setSubscriptionToken(token);
                            break;
                        default:
                            break;
                    }

                    resetAndInitialize();

                } else {
                    showServerError(code);
                }
            }
        });
        // The billing connection is ended as soon as the request is handed to ApiClient, not when
        // the answer arrives.
        mBillingHelper.endConnection();
        mBillingHelper=null;
    }
    /**
     * Starts a billing connection whose events go to BillingStateCallback, which carries client on
     * to restorePurchase.
     */
    private void connectBilling(ApiClient client) {
        mBillingHelper = new BillingManager(getApplicationContext(),new BillingStateCallback(this,client));
        mBillingHelper.startConnection();
    }

    /**
     * Builds the ACTION 0 account lookup with a fresh random key. It sends the request only once
     * the progress dialog is visible, so the dismissDialog in the reply closes that dialog.
     */
    private void checkServerAccount2(final String current) {

        AppUtil.logDebug(TAG, "checkServerAccount()");

        try {
            JSONObject jo= new JSONObject();
            jo.put("ACTION", 0);
            jo.put("ACCOUNT", current);

            // The hex of the 16 random UUID bytes forms KEY. getAccountInfo decrypts the server's
            // TOKEN with this same string, so it is passed along rather than regenerated.
            UUID key = UUID.randomUUID();
            final String sKey = HexUtil.toHex(HexUtil.uuidToBytes(key));
            jo.put("KEY", sKey);
            final String txdata=jo.toString();

            showProgressDialog2(R.string.first_setup_confirmation_server_account, new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    getAccountInfo(txdata,current,sKey);
                }
            });

        } catch (Exception e) {
            AppUtil.logException(e);
            // A failure while building the JSON exits with server error 01.
            showExitDialog2(R.string.init_error_server, "01");
        }

    }

    private interface ServerResponseCallback {
        void onResponse2(String rx);
    }
    /**
     * Shared transport for all setup requests. It encrypts the UTF-8 request with RSA into Base64,
     * posts it as plain text, and hands the body string to callback on the main thread via
     * mHandler. The string is null on a network failure or an unreadable body.
     */
    private void postToServer(String txdata,final ServerResponseCallback callback) throws UnsupportedEncodingException {

        AppUtil.logDebug(TAG, "ServerCall txdata = " + txdata);

        final MediaType MEDIA_TYPE_MARKDOWN
                = MediaType.parse("text/plain; charset=utf-8");

        OkHttpClient client = new OkHttpClient();

        byte[] b=Crypto.rsaEncryptToBase64(txdata.getBytes("UTF-8"));

        Log.d(TAG,"1 base64:"+new String(b));

        final Request request = new Request.Builder()
                .url("https://recorder-server.example:443/api/act.cgi")
                .header("Content-Type", "text/plain")
                .header("Accept-Charset", "utf-8")
                .post(RequestBody.create(MEDIA_TYPE_MARKDOWN, b))
                .build();

        // 30 s to connect and 60 s to read. A timeout goes to onFailure and so produces a null
        // response.
        client.setConnectTimeout(30000L, TimeUnit.MILLISECONDS);
        client.setReadTimeout(60000L, TimeUnit.MILLISECONDS);

        // Stored before enqueue so that onPause can cancel a request that is still running.
        mCall = client.newCall(request);

        AppUtil.logDebug(TAG, "enqueue:https://recorder-server.example:443/api/act.cgi");
        mCall.enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {

                AppUtil.logException(e);
                AppUtil.logDebug(TAG, "onFailure:https://recorder-server.example:443/api/act.cgi");

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCall = null;
                        callback.onResponse2(null);
                    }
                });
            }

            @Override
            public void onResponse(Response response) {

                AppUtil.logDebug(TAG, "onResponse:https://recorder-server.example:443/api/act.cgi");

                final String rx=readResponseBody(response);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse2(rx);
                    }
                });

            }
        });
    }

    /**
     * Sends ACTION 3 to bind the account to a new UUID. RESULT 0 goes on to the config upload. No
     * response or any other RESULT gives server error 06, and an unparsable reply gives
     * data-encode error 03.
     */
    private void updateAccount(final String current,final String UUID) {

        AppUtil.logDebug(TAG,"httpPostUpdateAccount()");
        String txdata = "{\"ACTION\":3,\"ACCOUNT\":\"" + current + "\",\"UUID\":\"" + UUID + "\"}";
        try {
            postToServer(txdata, new ServerResponseCallback() {
                @Override
                public void onResponse2(String rx) {

                    // Closes the progress dialog shown by sendNewTerminalId2 before any next
                    // dialog appears.
                    dismissDialog();

                    int errorCode = -1;
                    if (rx != null) {
                        AppUtil.logDebug(TAG, "rxdata = " + rx);
                        try {
                            JSONObject jo = new JSONObject(rx);
                            errorCode = jo.getInt("RESULT");
                        } catch (Exception e) {
                            AppUtil.logException(e);
                            errorCode = -2;
                        }
                    }

                    if (errorCode == 0) {
                        sendUpdateOrganizationConfig2();
                    } else {
                        int id = R.string.init_error_server;
                        String postfix = "06";
                        if (-2 == errorCode) {
                            id = R.string.init_error_data_encode;
                            postfix = "03";
                        }
                        showExitDialog2(id, postfix);
                    }
                }
            });
        } catch (Exception e2) {
            AppUtil.logException(e2);
            showExitDialog2(R.string.init_error_server, "07");
        }
    }

    /**
     * Handles the account lookup reply. With RESULT 0 and a non-empty TOKEN, the token is
     * AES-decrypted with the request KEY and a fixed IV, then its last character is dropped to
     * give the config JSON. Any parse or decrypt failure leaves config empty, which
     * showConfirmationAccounts2 treats as no existing account.
     */
    private void getAccountInfo(String txdata,final String current,final String key) {

        AppUtil.logDebug(TAG,"httpGetAccountInfo()");
        try {
            postToServer(txdata,new ServerResponseCallback() {
                @Override
                public void onResponse2(String rx) {

                    dismissDialog();

                    JSONObject jo;
                    String token, config;
                    config = "";
                    // No response at all exits with server error 02, before any account decision.
                    if (rx == null) {
                        showExitDialog2(R.string.init_error_server, "02");
                    } else {
                        AppUtil.logDebug(TAG, "rxdata = " + rx);
                        try {
                            jo = new JSONObject(rx);
                            if (jo.getInt("RESULT") == 0 && jo.has("TOKEN")) {
                                token = jo.getString("TOKEN");
                                AppUtil.logDebug(TAG, "token:" + token);
                                if (token.length() > 0) {
                                    byte[] ret;
                                    final String TX_IV = "379c5f2defdf43fc8b8575a9840c6e5f";
                                    ret = Crypto.aes128WithIv(token,key.getBytes(),TX_IV.getBytes());
                                    if (ret != null && ret.length > 0) {
                                        AppUtil.logDebug(TAG, "ret:" + ret.length);
                                        config = new String(ret, "UTF-8");
                                        // One trailing character is always removed from the
                                        // decrypted text; for example, 120 decrypted characters
                                        // leave 119 for the JSON parser.
                                        config = config.substring(0, config.length() - 1);
                                        AppUtil.logDebug(TAG, "Configs:" + config);
                                    }
                                }
                            }
                        } catch (Exception e2) {
                            AppUtil.logException(e2);
                        }

                        showConfirmationAccounts2(current, config);
                    }
                }
            });
        } catch (Exception e) {
            AppUtil.logException(e);
            showExitDialog2(R.string.init_error_server, "03");
        }
    }

    /**
     * An empty list skips the write and goes straight to the purchase download. Otherwise the
     * purchase step runs only after a successful import; a failed import exits with file-write
     * error 05.
     */
    private void recoverEmployeeDataAll2(JSONArray records) {
        AppUtil.logDebug(TAG, "recoverEmployeeDataAll()");
        if (records.length() == 0 ) {
            httpGetPurchaseDataAll2();
        } else {
            writeEmployeeDataAll2(records, new ResultCallback() {
                @Override
                public void onResult(boolean ok) {

                    if (ok) {
                        httpGetPurchaseDataAll2();
                    } else {
                        showExitDialog2(R.string.init_error_filewrite, "05");
                    }
                }
            });
        }
    }
    /**
     * Passes the array to AsyncDatabase.importRecords and reposts the result to the main thread
     * before calling back.
     */
    private void writeEmployeeDataAll2(JSONArray employees,final ResultCallback callback) {
        AppUtil.logDebug(TAG, "writeEmployeeDataAll()");

        AsyncDatabase.getInstance().importRecords(employees, new AsyncDatabase.BooleanCallback() {
            @Override
            public void onResult(final boolean ok) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(ok);
                    }
                });

            }
        });
    }
    /**
     * Subscription path: applies the server's organization values and saves them. If any employees
     * were decrypted they are written first, then the card-reader choice follows. A failed save
     * exits with file-write error 05.
     */
    private void setSubscriptionDataAll2(JSONObject organization,JSONArray employees) {
        AppUtil.logDebug(TAG, "setSubscriptionDataAll()");
        try {
            mOrganization.applyDefaults(organization);
            mOrganization.save();
        } catch (Throwable e) {
            showExitDialog2(R.string.init_error_filewrite, "05");
            return;
        }

        // A null array, as left by an unreadable employee list, is handled like an empty one.
        if (employees== null || employees.length()==0) {
            showCardReaderModeDialog();
        } else {
            writeEmployeeDataAll2(employees,new ResultCallback() {
                @Override
                public void onResult(boolean ok) {
                    if (ok) {
                        showCardReaderModeDialog();
                    } else {
                        showExitDialog2(R.string.init_error_filewrite, "05");
                    }
                }
            });
        }
    }

    /**
     * Returns 0 when both trimmed entries are 4 to 32 characters long and equal; otherwise returns
     * a string resource id for the message. For example, "abc" fails on length before equality is
     * checked, while "abcd" and "abce" give the differ error.
     */
    int validatePasswords(View dialogView) {

        String adminPass, adminPass2;

        EditText editText=(EditText)dialogView.findViewById(R.id.EditTextAdminPassword);
        adminPass = editText.getText().toString().trim();
        editText=(EditText)dialogView.findViewById(R.id.EditTextReAdminPassword);
        adminPass2 = editText.getText().toString().trim();

        int ret = 0;
        int len = adminPass.length();
        int mlen = 4;

        if (len < mlen || adminPass2.length() < mlen || (len > 32 || adminPass2.length() > 32)) {
            ret = R.string.password_length_error;
        } else if (!adminPass.equals(adminPass2)) {
            ret = R.string.password_differ_error;
        }
        return ret;
    }

    /**
     * Deletes the organization file and rebuilds the Organization singleton for UUID with the
     * admin mail, the optional JSON config and this device's fingerprint, then saves it. Any
     * throwable returns null, and each caller turns null into a file-write exit.
     */
    private Organization remakeOrganizationData2(String config,String UUID,String current) {

        AppUtil.logDebug(TAG,"remakeOrganizationData()");
        Organization organization =null;
        clearLocalOrganizationData2();

        organization = Organization.getInstance();
        try {
            organization.open(getPackageName(),UUID);
            organization.setId(UUID);
            organization.setAdminMail(current);
            // A null config, as on the new-account paths, leaves the organization without server
            // values.
            if (config != null) {
                organization.applyJsonConfig(config);
            }
            organization.setFingerprint(mDeviceFingerprint);
            organization.save();
        } catch (Throwable th) {
            organization=null;
        }
        return organization;
    }
    /**
     * Terminating error for server codes. It goes through runOnUiThread because ApiClient
     * callbacks may call it off the main thread.
     */
    private void showServerError(int resultCode) {

        final int errorCode=resultCode;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int id;
                id=R.string.server_error_connection;
                // -999 keeps the connection-error title; any other code, such as -998, uses the
                // processing-error title.
                if (errorCode != -999) {
                    id=R.string.server_error_processing;
                }
                String error=ServerClient.errorMessage(getApplicationContext(),errorCode);
                String title=getString(id);
                String message=error+"\n"+ getString(R.string.application_terminate);

                AlertDialog.Builder builder = new AlertDialog.Builder(StartupActivity.this);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog also ends a billing connection if one is still open.
                        if (mBillingHelper!=null) {
                            mBillingHelper.endConnection();
                            mBillingHelper=null;
                        }
                        finish();
                    }
                });
                mDialog=builder.create();
                mDialog.setCanceledOnTouchOutside(true);
                mDialog.show();
            }
        });
    }
    /**
     * Terminating billing error for a non-zero code, called from the billing callbacks. The dialog
     * is built through runOnUiThread, and its button only finishes the activity.
     */
    void showGooglePlayError(int errorCode) {

        // the message is read now, while the billing connection is still there
        final String error=mBillingHelper.onError(errorCode);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(StartupActivity.this);
                builder.setTitle(getString(R.string.google_play_error));
                builder.setMessage(error+"\n"+ getString(R.string.application_terminate));
                builder.setCancelable(false);
                builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                mDialog=builder.create();
                mDialog.setCanceledOnTouchOutside(true);
                mDialog.show();
            }
        });
    }
    /**
     * Last download of the recovery chain. An empty list goes to the card-reader choice even when
     * restoring. After a successful write, a restore goes to the welcome dialog and a normal setup
     * goes to the card-reader choice; a failed write exits with file-write error 06.
     */
    void recoverPurchaseDataAll2(JSONArray purchases) {
        AppUtil.logDebug(TAG, "recoverPurchaseDataAll()");
        if (purchases.length() == 0) {
            showCardReaderModeDialog();
        } else {
            writePurchaseDataAll2(purchases, new ResultCallback() {
                @Override
                public void onResult(boolean ok) {
                    if (ok) {
                        if (mRestoring) {
                            showWelcome(getString(R.string.first_setup_confirmation_registered_message));
                        } else {
                            showCardReaderModeDialog();
                        }
                    } else {
                        showExitDialog2(R.string.init_error_filewrite, "06");
                    }
                }
            });
        }
    }
    /**
     * Passes the downloaded purchases to AsyncDatabase.replaceRecords and reports the result on
     * the main thread.
     */
    private void writePurchaseDataAll2(JSONArray purchases,final ResultCallback callback) {
        AppUtil.logDebug(TAG, "writePurchaseDataAll()");

        AsyncDatabase.getInstance().replaceRecords(purchases, new AsyncDatabase.BooleanCallback() {
            @Override
            public void onResult(final boolean ok) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(ok);
                    }
                });
            }
        });
    }
    /**
     * Uploads a new organization (ACTION 11); RESULT 0 moves on to the card-reader choice. A
     * non-zero RESULT exits with data-encode error 01, an unparsable reply with 02, and no
     * response with server error 04.
     */
    private void postAccountInfo(String txdata) {
        AppUtil.logDebug(TAG, "httpPostAccountInfo");

        try {
            postToServer(txdata,new ServerResponseCallback() {
                @Override
                public void onResponse2(String rx) {

                    dismissDialog();

                    int id;
                    String postfix;
                    if (rx == null) {
                        id=R.string.init_error_server;
                        postfix="04";
                    } else {
                        AppUtil.logDebug(TAG, "rxdata = " + rx);
                        id=R.string.init_error_data_encode;
                        try {
                            JSONObject jo = new JSONObject(rx);
                            if (jo.getInt("RESULT") == 0) {
                                showCardReaderModeDialog();
                                // Returning here skips the shared exit dialog at the end; only the
                                // catch and null-response cases reach it.
                                return;
                            }
                            showExitDialog2(R.string.init_error_data_encode, "01");
                            return;
                        } catch (Exception e) {
                            AppUtil.logException(e);
                            postfix="02";
                        }
                    }
                    showExitDialog2(id, postfix);
                }
            });
        } catch (Exception e) {
            AppUtil.logException(e);
            showExitDialog2(R.string.init_error_server, "05");
        }
    }

    /**
     * Shows the progress dialog and sends the UUID update only once it is visible, so the reply's
     * dismissDialog closes it.
     */
    private void sendNewTerminalId2(final String adr, final String uuid) {

        AppUtil.logDebug(TAG, "sendNewTerminalId()");
        showProgressDialog2(R.string.first_setup_confirmation_server_account, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                updateAccount(adr,uuid);
            }
        });
    }
    /**
     * Final confirmation. OK switches to the processing view and starts MainActivity 500 ms later.
     * This activity is not finished here; onPause finishes it when MainActivity comes to the
     * front.
     */
    void showWelcome(String message) {

        AppUtil.logDebug(TAG, "welcome() " + message);
        dismissDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(StartupActivity.this);
        builder.setTitle(getString(R.string.first_setup_confirmation_registered_title));
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.cancel();
                } catch (Throwable th) {
                    AppUtil.logException(th);
                }
                mDialog=null;
                AppUtil.logDebug(TAG, "set null to mDialog");

                findViewById(R.id.splashView).setVisibility(View.VISIBLE);
                findViewById(R.id.FirstSetupSelect).setVisibility(View.GONE);
                findViewById(R.id.ProcessingDialog).setVisibility(View.VISIBLE);

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(StartupActivity.this, MainActivity.class);
                        startActivity(intent);
                    }
                }, 500);
            }
        });
        mDialog=builder.create();
        mDialog.show();
        AppUtil.logDebug(TAG, "set instance to mDialog");

    }

    /**
     * Decides the account path from the decrypted server config. The config is accepted only if it
     * parses, its ID is 16 bytes of hex and its ADMINMAIL equals the mail that was looked up; the
     * organization is then rebuilt from it. Otherwise mOrganization stays null and a new account
     * is created.
     */
    private void showConfirmationAccounts2(final String current,final String config) {

        AppUtil.logDebug(TAG, "showConfirmationAccounts()");

        // fix stays empty, so the exit dialog from the No button shows no code suffix.
        final String fix;
        mOrganization = null;
        fix = "";
        if (!AppUtil.isBlank(config)) {

            try {
                JSONObject o = new JSONObject(config);
                String uuid,adr;
                uuid=o.getString("ID");
                adr=o.getString("ADMINMAIL");
                mServerFingerprint = o.getString("FINGERPRINT");
                AppUtil.logDebug(TAG, "id:" + uuid);
                AppUtil.logDebug(TAG, "FingerPrint:" + mServerFingerprint.equals(mDeviceFingerprint));
                // fromHex must give 16 bytes, meaning a 32-digit hex id. Any other length, or a
                // different mail, counts as no account.
                if (HexUtil.fromHex(uuid).length != 16 || !current.equals(adr)) {
                    mOrganization = null;
                } else {
                    mOrganization = remakeOrganizationData2(config, uuid, current);
                    if (mOrganization == null) {
                        //error process in remakeOrganizationData
                        showExitDialog2(R.string.init_error_filewrite, "01");
                        return;
                    }
                }

            } catch (Exception e) {
                AppUtil.logException(e);
                // A parse failure, including a missing ID, ADMINMAIL or FINGERPRINT key, also
                // counts as no account.
                mOrganization = null; // same as null data
            }
        }

        // New-account branch: clears local data, reuses the installation UUID from AppPrefs,
        // builds the organization without server config and asks for the admin password.
        if (mOrganization == null) {
            clearLocalData2();
            final String UUID = AppPrefs.getInstance().getApplicationUuid();
            AppUtil.logDebug(TAG, "Gen UUID:" + UUID);
            mOrganization = remakeOrganizationData2(null, UUID, current);
            if (mOrganization != null) {
                showPasswordView2();
                return;
            }
            showExitDialog2(R.string.init_error_filewrite, "02");
            return;
        }

        // Not restoring: a different server fingerprint means the account belongs to another
        // device, so the user must agree before this device takes it over. A matching fingerprint
        // adopts the server's id as the application UUID and starts recovery.
        if (!mRestoring) {
            if (!mServerFingerprint.equals(mDeviceFingerprint)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(StartupActivity.this);
                builder.setTitle(current);
                builder.setMessage(getString(R.string.first_setup_confirmation_exist_message));
                builder.setCancelable(false);
                builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.cancel();
                        } catch (Throwable th) {
                            AppUtil.logException(th);
                        }
                        mDialog=null;
                        AppUtil.logDebug(TAG, "set null to mDialog");

                        // Takeover clears local data (only when no subscription is active) and
                        // rebuilds the organization from the server config under this install's
                        // UUID. The UUID is then registered with the server.
                        clearLocalData2();

                        String UUID = AppPrefs.getInstance().getApplicationUuid();
                        AppUtil.logDebug(TAG, "Gen UUID:" + UUID);
                        mOrganization = remakeOrganizationData2(config, UUID, current);
                        if (mOrganization != null) {
                            //renew account creation
                            sendNewTerminalId2(current, UUID);
                        } else {
                            //write error
                            showExitDialog2(R.string.init_error_filewrite, "03");
                        }
                    }
                });
                builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.cancel();
                        } catch (Throwable th) {
                            AppUtil.logException(th);
                        }
                        mDialog=null;
                        AppUtil.logDebug(TAG, "set null to mDialog");

                        showExitDialog2(R.string.view_main_check_mac_address_cancel, fix);
                    }
                });

                mDialog=builder.create();
                mDialog.show();
                AppUtil.logDebug(TAG, "set instance to mDialog");
                return;
            }

            final String UUID = mOrganization.getIdString();
            // The stored application UUID is replaced by the account's id, so later requests
            // identify this device as that organization.
            AppPrefs.getInstance().setApplicationUuid(UUID);
            recoverConfig2();
            return;
        } else {
            // A restore gets a freshly generated UUID rather than the saved one, and is then
            // registered the same way as a takeover.
            final String UUID = AppPrefs.getInstance().generateApplicationUuid();
            AppUtil.logDebug(TAG, "Gen new UUID:" + UUID);
            mOrganization = remakeOrganizationData2(config, UUID, current);
            if (mOrganization != null) {
                sendNewTerminalId2(current, UUID);
                return;
            }
            showExitDialog2(R.string.init_error_filewrite, "031");
            return;
        }
    }

    /**
     * With no active subscription, deletes the organization file and the kokotimedb2 database.
     * With a subscription it leaves both in place.
     */
    private void clearLocalData2() {
        AppUtil.logDebug(TAG, "clearLocalData()");
        if (!AppPrefs.getInstance().isSubscriptionEnabled()) {
            clearLocalOrganizationData2();
            File database = getDatabasePath("kokotimedb2");
            database.delete();
        }
    }

    /**
     * Deletes the organization file at the path AppPrefs gives, if that file exists.
     */
    private void clearLocalOrganizationData2() {
        AppUtil.logDebug(TAG, "clearLocalOrganizationData()");
        String pathname=AppPrefs.getInstance().getOrganizationFilePath();
        File file=new File(pathname);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * First local upgrade step, used when DB_VERS is empty. It runs DatabaseMigrationThread, and
     * on CONVERSION_DONE_CODE schedules startDatabaseMigration 100 ms later. Any other state only
     * updates the progress text, so after an error the screen stays on a line ending in "(-1)".
     */
    private void startDatabaseConversion() {

        MigrationProgressListener listener;

        listener = new MigrationProgressListener() {
            @Override
            public void onProgress(int state,int current,int total) {
                if (CONVERSION_DONE_CODE == state) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startDatabaseMigration();
                        }
                    }, 100);
                } else {
                    final String message= getString(R.string.db_migration) + " ... (" + String.valueOf(state) + ")";

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AppUtil.logDebug(TAG,"update message:"+message);
                            TextView textView=(TextView)findViewById(R.id.textViewMigration);
                            textView.setText(message);
                        }
                    });
                }
            }
        };

        new DatabaseMigrationThread(this,listener).start();

    }
    /**
     * Second local step, also started directly when DB_VERS is 3. It runs DataSyncThread; on
     * MIGRATION_DONE_CODE it stores DB_VERS 4 and launches MainActivity. Otherwise it shows the
     * step, e.g. "(4)", plus "[ 2 / 10 ]" while employees are copied.
     */
    private void startDatabaseMigration() {

        MigrationProgressListener listener;

        listener = new MigrationProgressListener() {
            @Override
            public void onProgress(final int state,int current,int total) {
                if (MIGRATION_DONE_CODE == state) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AppPrefs.getInstance().putString2("DB_VERS", "4");
                            launchMainActivity();
                        }
                    }, 100);
                } else {
                    // Negative states are errors. Only the code is shown, and nothing further is
                    // scheduled, so the activity stays on the migration screen.
                    if (state < 0) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                String message=getString(R.string.db_migration)+" ... ("+String.valueOf(state)+")";
                                AppUtil.logDebug(TAG,"update message:"+message);
                        TextView textView=(TextView)findViewById(R.id.textViewMigration);
                        textView.setText(message);
                    }
                });
                } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                String message=getString(R.string.db_migration)+" ... ("+String.valueOf(state)+")";
                                // current is -1 for every report except employee copying, which
                                // passes its 1-based index and the total.
                                if (current!=-1) {
                                    message = message + "\n[ " + current + " / " + total + " ]";
                                }
                                AppUtil.logDebug(TAG,"update message:"+message);
                                TextView textView=(TextView)findViewById(R.id.textViewMigration);
                                textView.setText(message);
                            }
                        });
                    }
                }
            }
        };

        new DataSyncThread(this,listener).start();

    }
    /**
     * Closes whatever mDialog holds and clears it. A dismiss failure is only logged, so callers
     * can always go on to show their next dialog.
     */
    void dismissDialog() {
        AppUtil.logDebug(TAG, "Dialog Dismiss");
        try {
            if (mDialog != null) {
                mDialog.dismiss();
            }
        } catch (Exception e) {
            AppUtil.logException(e);
        }
        mDialog = null;
        AppUtil.logDebug(TAG, "set null to mDialog");

    }
    /**
     * Shows a non-cancelable spinner and runs listener once it is on screen. Callers start their
     * network request from that listener, so the request's dismissDialog finds this dialog in
     * mDialog.
     */
    private void showProgressDialog2(int msgID, final DialogInterface.OnShowListener listener) {

        AppUtil.logDebug(TAG, "showProgressDialog()");
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(msgID));

        progressDialog.setOnShowListener(listener);

        progressDialog.setCancelable(false);
        progressDialog.show();
        mDialog=progressDialog;
        AppUtil.logDebug(TAG, "set instance to mDialog");

        AppUtil.logDebug(TAG, "ProgressDialog Show");

    }

    /**
     * Terminal message. The first call sets mExiting and posts the dialog; later calls return
     * early. OK, cancel or a touch outside finishes the activity.
     */
    private void showExitDialog2(int resId, final String errorCode)
    {
        AppUtil.logDebug(TAG, "showExitDialog()");

        if (mExiting) {
            return;
        }
        mExiting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                // show dialog
                dismissDialog();

                AlertDialog.Builder builder = new AlertDialog.Builder(StartupActivity.this);
                builder.setTitle(getString(R.string.app_name));
                String message = getString(resId);
                // A non-empty code is appended in parentheses, e.g. "<message> (06)"; an empty or
                // null code leaves the message as it is.
                if (errorCode != null && errorCode.length() > 0) {
                    message += (" (" + errorCode + ")");
                }
                builder.setMessage(message);

                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mDialog=null;
                        AppUtil.logDebug(TAG, "set null to mDialog");
                        finish();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        mDialog=null;
                        AppUtil.logDebug(TAG, "set null to mDialog");
                        finish();
                    }
                });
                mDialog=builder.create();
                mDialog.setCanceledOnTouchOutside(true);
                mDialog.show();
                AppUtil.logDebug(TAG, "set instance to mDialog");

            }
        });
    }

    /**
     * Runs after the password dialog closes. With a subscription it stores the terminal name and
     * app mode, then downloads the subscription config. Otherwise it saves the organization and
     * uploads it with ACTION 11 behind a progress dialog; a failure there exits with file-write
     * error 04.
     */
    void saveInitialSettings(View v) {

        AppUtil.logDebug(TAG,"initSave()");

        if (AppPrefs.getInstance().isSubscriptionEnabled()) {
            String tname=((EditText)v.findViewById(R.id.EditTextTerminalName)).getText().toString().trim();
            // The mode is 1 when app_mode_enter_exit is checked, 2 for app_mode_number, and 0 when
            // neither is checked.
            int mode=0;
            if (((RadioButton)v.findViewById(R.id.app_mode_enter_exit)).isChecked()) {
                mode=1;
            } else if (((RadioButton)v.findViewById(R.id.app_mode_number)).isChecked()) {
                mode=2;
            }
            AppPrefs.getInstance().setSubscriptionTerminalName(tname);
            AppPrefs.getInstance().setSubscriptionAppMode(mode);
        }

        String adminPass = ((EditText)v.findViewById(R.id.EditTextAdminPassword)).getText().toString().trim();
        // Password and fingerprint go into mOrganization in both branches. The subscription branch
        // saves them later, in setSubscriptionDataAll2.
        mOrganization.setAdminPass(adminPass);

        mOrganization.setFingerprint(mDeviceFingerprint);

        if (AppPrefs.getInstance().isSubscriptionEnabled()) {
            httpGetSubscriptionConfigAll2();
        } else {

            AppUtil.logDebug(TAG, "mOrganization.UUID:" + mOrganization.getIdString());

            AppPrefs.getInstance().putString2("APPS_MAILADDRESS_KEY", mOrganization.getAdminMail());

            try {
                mOrganization.save();

                JSONObject obj = new JSONObject();
                obj.put("ACTION", 11);
                obj.put("ACCOUNT", mOrganization.getAdminMail());
                obj.put("UUID", mOrganization.getIdString());
                obj.put("CONFIG", mOrganization.toJson());

                final String txdata = obj.toString();

                AppUtil.logDebug(TAG, "UUID:" + obj.getString("UUID"));
                AppUtil.logDebug(TAG, "POST:" + txdata);

                showProgressDialog2(R.string.first_setup_confirmation_server_account_register,
                        new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                postAccountInfo(txdata);
                            }
                        });

            } catch (Exception e) {
                AppUtil.logException(e);
                showExitDialog2(R.string.init_error_filewrite, "04");
            }
        }
    }
    /**
     * Walks the view tree recursively and clears focus from every EditText it finds.
     */
    void clearAllFocus(ViewGroup viewGroup) {
        AppUtil.logDebug(TAG, "allUnForcas()");

        View view;
        for(int i=0;i<viewGroup.getChildCount();i++){
            view=viewGroup.getChildAt(i);
            if(view instanceof ViewGroup){
                clearAllFocus((ViewGroup)view);
            } else if(view instanceof EditText){
                view.clearFocus();
            }
        }
    }
    /**
     * Clears focus under mainRoot, sets the window to keep the keyboard hidden, then hides it
     * using mainRoot's window token. The current layout must contain mainRoot.
     */
    final void hideSoftKeyboard() {
        AppUtil.logDebug(TAG, "hideSoftKeybord()");

        View mainRoot = findViewById(R.id.mainRoot);
        clearAllFocus((ViewGroup)mainRoot);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        InputMethodManager iMManager = (InputMethodManager) StartupActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        iMManager.hideSoftInputFromWindow(mainRoot.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Downloads employees for recovery with ACTION 103. CONFIGS is decrypted with this request's
     * KEY and the organization id as the IV, trimmed by one character and parsed as a JSON array.
     * An empty CONFIGS gives an empty array, and RESULT 0 without CONFIGS leaves records null.
     */
    private void httpGetEmployeeDataAll() {

        AppUtil.logDebug(TAG, "httpGetEmloyeeDataAll()");

        UUID key = UUID.randomUUID();
        final String sKey = HexUtil.toHex(HexUtil.uuidToBytes(key));
        final String adr=mOrganization.getAdminMail();
        final String uuid=mOrganization.getIdString();

        String txdata = "{\"ACTION\":103,\"ACCOUNT\":\"" + adr + "\",\"UUID\":\"" + uuid + "\",\"KEY\":\""+sKey+"\"}";
        try {
            postToServer(txdata, new ServerResponseCallback() {
                @Override
                public void onResponse2(String rx) {

                    JSONArray records = null;
                    int errorCode = -1;
                    if (rx != null) {
                        AppUtil.logDebug(TAG, "rxdata = " + rx);
                        try {
                            JSONObject jo = new JSONObject(rx);
                            errorCode = jo.getInt("RESULT");
                            if (errorCode == 0 && jo.has("CONFIGS")) {
                                String config = jo.getString("CONFIGS");
                                AppUtil.logDebug(TAG,"CONFIGS:"+config);
                                if (config.length() > 0) {
                                    // A null or empty decrypt result leaves config empty, and
                                    // parsing "" as an array throws, so this case ends as
                                    // data-encode error 06.
                                    byte[] ret = Crypto.aes128WithIv(config,sKey.getBytes(),uuid.getBytes());
                                    config = "";
                                    if (ret != null && ret.length > 0) {
                                        AppUtil.logDebug(TAG, "ret:" + ret.length);
                                        config = new String(ret, "UTF-8");
                                        config = config.substring(0, config.length() - 1);
                                        AppUtil.logDebug(TAG, "Configs:" + config);
                                    }
                                    AppUtil.logDebug(TAG,"CONFIGS:"+config);
                                    records = new JSONArray(config);
                                } else {
                                    records = new JSONArray();
                                }
                            }
                        } catch (Exception e) {
                            AppUtil.logException(e);
                            errorCode = -2;
                        }
                    }

                    // A parse or decrypt failure sets -2 and gives data-encode error 06. No
                    // response, a non-zero RESULT or a missing CONFIGS gives server error 08.
                    if (errorCode == 0 && records != null) {
                        recoverEmployeeDataAll2(records);
                    } else {
                        int id = R.string.init_error_server;
                        String postfix = "08";
                        if (-2 == errorCode) {
                            id = R.string.init_error_data_encode;
                            postfix = "06";
                        }
                        showExitDialog2(id, postfix);
                    }
                }
            });
        } catch (Exception e) {
            AppUtil.logException(e);
            showExitDialog2(R.string.init_error_server, "09");
        }
    }

    /**
     * Same exchange as the employee download, but with ACTION 202 and the PURCHASES field. Bad
     * data exits with suffix 07, other failures with 10, and a failure to send with 11.
     */
    private void httpGetPurchaseDataAll2() {

        AppUtil.logDebug(TAG, "httpGetPurchaseDataAll()");

        UUID key = UUID.randomUUID();
        final String sKey = HexUtil.toHex(HexUtil.uuidToBytes(key));
        final String adr=mOrganization.getAdminMail();
        final String uuid=mOrganization.getIdString();

        String txdata = "{\"ACTION\":202,\"ACCOUNT\":\""+adr+"\",\"UUID\":\""+uuid+"\",\"KEY\":\"" + sKey + "\"}";
        try {
            postToServer(txdata, new ServerResponseCallback() {
                @Override
                public void onResponse2(String rx) {

                    JSONArray records = null;
                    int errorCode = -1;
                    if (rx != null) {
                        AppUtil.logDebug(TAG, "rxdata = " + rx);

                        try {
                            JSONObject jo = new JSONObject(rx);
                            errorCode = jo.getInt("RESULT");

                            if (errorCode == 0 && jo.has("PURCHASES")) {
                                String config = jo.getString("PURCHASES");
                                AppUtil.logDebug(TAG,"PURCHASES:"+config);
                                if (config.length() > 0) {
                                    byte[] ret = Crypto.aes128WithIv(config,sKey.getBytes(),uuid.getBytes());
                                    config = "";
                                    if (ret != null && ret.length > 0) {
                                        AppUtil.logDebug(TAG, "ret:" + ret.length);
                                        config = new String(ret, "UTF-8");
                                        config = config.substring(0, config.length() - 1);
                                        AppUtil.logDebug(TAG, "Configs:" + config);
                                    }
                                    AppUtil.logDebug(TAG,"PURCHASES:"+config);
                                    records = new JSONArray(config);
                                } else {
                                    records = new JSONArray();
                                }
                            }

                        } catch (Exception e) {
                            AppUtil.logException(e);
                            errorCode = -2;
                        }
                    }

                    if (errorCode == 0 && records!= null) {
                        recoverPurchaseDataAll2(records);
                    } else {
                        int id = R.string.init_error_server;
                        String postfix = "10";
                        if (-2 == errorCode) {
                            id = R.string.init_error_data_encode;
                            postfix = "07";
                        }
                        showExitDialog2(id, postfix);
                    }
                }
            });
        } catch (Exception e2) {
            AppUtil.logException(e2);
            showExitDialog2(R.string.init_error_server, "11");
        }
    }
    /**
     * Subscription setup download (ACTION 401) using the saved mail, the subscription token and
     * the application UUID. The organization and each employee entry are decrypted separately
     * through ApiClient.decrypt with this request's key and the UUID.
     */
    private void httpGetSubscriptionConfigAll2() {

        AppUtil.logDebug(TAG,"httpGetSubscriptionConfigAll()");

        UUID key = UUID.randomUUID();

        final String sKey = HexUtil.toHex(HexUtil.uuidToBytes(key));
        final String adr=AppPrefs.getInstance().getString3("APPS_MAILADDRESS_KEY", "");
        final String uuid=AppPrefs.getInstance().getApplicationUuid();

        String txdata = "{\"ACTION\":401,\"TIME\":0,\"ACCOUNT\":\""+adr+"\",\"TOKEN\":\""+AppPrefs.getInstance().getSubscriptionToken()+
                "\",\"UUID\":\""+uuid+"\",\"KEY\":\"" + sKey + "\"}";
        try {
            postToServer(txdata,new ServerResponseCallback() {
                @Override
                public void onResponse2(String rx) {

                    int errorCode = -1;
                    JSONObject organization=null;
                    JSONArray employees=null;
                    long time=0;

                    if (rx != null) {
                        AppUtil.logDebug(TAG, "rxdata = " + rx);
                        try {
                            JSONObject jo = new JSONObject(rx);
                            errorCode = jo.getInt("RESULT");
                            // ORGANIZATION, EMPLOYEES and TIME must all be present; otherwise
                            // organization stays null and setup exits.
                            if (errorCode == 0 && jo.has("ORGANIZATION") && jo.has("EMPLOYEES") && jo.has("TIME")) {
                                String config = jo.getString("ORGANIZATION");
                                AppUtil.logDebug(TAG,"ORGANIZATION:"+config);
                                String org = ApiClient.decrypt(sKey, uuid, config);
                                if (config.length() > 0) {
                                    AppUtil.logDebug(TAG, "Organization:" + org);
                                    organization = new JSONObject(org);
                                } else {
                                    organization = null;
                                }
                                try {
                                    JSONArray crys = jo.getJSONArray("EMPLOYEES");
                                    employees = new JSONArray();
                                    // An empty EMPLOYEES array and the first entry that decrypts
                                    // to an empty string both leave employees null. Entries
                                    // decrypted before that are dropped.
                                    if (crys.length() > 0) {
                                        for (int i = 0; i < crys.length(); i++) {
                                            AppUtil.logDebug(TAG, "crypt:" + crys.getString(i));
                                            String crypt = ApiClient.decrypt(sKey, uuid, crys.getString(i));
                                            if (crypt.isEmpty()) {
                                                employees = null;
                                                break;
                                            } else {
                                                JSONObject config1 = new JSONObject(crypt);
                                                employees.put(config1);
                                            }
                                        }
                                    } else {
                                        employees = null;
                                    }
                                } catch (Exception e) {
                                    // an unreadable employee list is dropped, the organization is kept
                                    employees = null;
                                    throw e;
                                }

                                time = jo.getLong("TIME");
                            }

                        } catch (Exception e) {
                            AppUtil.logException(e);
                        }
                    }

                    // Setup continues with a usable organization even if the employee block
                    // failed, in which case time stays 0. TIME is stored as the last config time,
                    // and a sync request is queued in the database.
                    if (organization != null) {

                        setSubscriptionDataAll2(organization,employees);

                        AppPrefs.getInstance().setLastSubscriptionConfig(time);
                        final DataItem order = new SyncRequestBuilder().buildRequest();
                        AsyncDatabase.getInstance().saveDataItem(order,null);
                    } else {
                        int id = R.string.init_error_server;
                        String postfix = "08";
                        // RESULT 0 without a usable organization means the data could not be read,
                        // so the data-encode message is shown. No response or a non-zero RESULT
                        // gives a server error.
                        if (0 == errorCode) {
                            id = R.string.init_error_data_encode;
                            postfix = "06";
                        }
                        showExitDialog2(id, postfix);
                    }
                }
            });
        } catch (Exception e2) {
            AppUtil.logException(e2);
            showExitDialog2(R.string.init_error_server, "09");
        }
    }
    /**
     * Shows the progress dialog and uploads the organization config only once it is visible.
     */
    private void sendUpdateOrganizationConfig2() {

        AppUtil.logDebug(TAG,"sendUpdateOrganizationConfig()");

        showProgressDialog2(R.string.first_setup_confirmation_server_account,
                new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        httpPostUpdateConfig2();
                    }
                });
    }
    /**
     * Uploads the organization's JSON config under ACTION 4 and, on RESULT 0, starts recovery of
     * employees and purchases. The outer catch covers toJson failing (data-encode 05); the inner
     * one covers a failure preparing the request (server 07).
     */
    private void httpPostUpdateConfig2() {

        AppUtil.logDebug(TAG, "httpPostUpdateConfig()");
        String txdata;

        final String adr = mOrganization.getAdminMail();
        final String uuid = mOrganization.getIdString();

        try {
            txdata = "{\"ACTION\":4,\"ACCOUNT\":\"" + adr + "\",\"UUID\":\"" + uuid + "\",\"CONFIG\":" + mOrganization.toJson() + "}";
            try {
                postToServer(txdata, new ServerResponseCallback() {
                    @Override
                    public void onResponse2(String rx) {

                        dismissDialog();

                        int errorCode = -1;
                        if (rx != null) {
                            AppUtil.logDebug(TAG, "rxdata = " + rx);
                            try {
                                JSONObject jo = new JSONObject(rx);
                                errorCode = jo.getInt("RESULT");
                            } catch (Exception e) {
                                AppUtil.logException(e);
                                errorCode = -2;
                            }
                        }

                        if (errorCode == 0) {
                            recoverConfig2();
                        } else {
                            int id = R.string.init_error_server;
                            String postfix = "06";
                            if (-2 == errorCode) {
                                id = R.string.init_error_data_encode;
                                postfix = "04";
                            }
                            showExitDialog2(id, postfix);
                        }
                    }
                });
            } catch (Exception e) {
                AppUtil.logException(e);
                showExitDialog2(R.string.init_error_server, "07");
            }

        } catch (Exception e2) {
            AppUtil.logException(e2);
            showExitDialog2(R.string.init_error_data_encode, "05");
        }
    }

    /**
     * True only when an active network exists and reports connected. No active network returns
     * false.
     */
    private boolean isNetworkReady() {
        AppUtil.logDebug(TAG,"isReadyNetwork()");

        ConnectivityManager mConnectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return false;
        }

        return activeNetwork.isConnected();
    }

    /**
     * Clears local data, initialises AsyncDatabase for the current subscription flag and creates
     * the database. On success a subscription creates a new organization directly, and otherwise
     * the server account check runs. A failure exits with a fatal error.
     */
    final void resetAndInitialize() {

        clearLocalData2();

        AsyncDatabase.init(getApplicationContext(), AppPrefs.getInstance().isSubscriptionEnabled());
        AsyncDatabase.getInstance().initDatabase(new AsyncDatabase.BooleanCallback() {
            @Override
            public void onResult(final boolean ok) {
                if (ok) {
                    // DB_VERS 4 is written before the post, so a later onCreate finds a version
                    // other than 3 and skips conversion.
                    AppPrefs.getInstance().putString2("DB_VERS", "4");
                }
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (ok) {
                            if (AppPrefs.getInstance().isSubscriptionEnabled()) {
                                createNewOrganization();
                            } else {
                                startUp2();
                            }

                        } else {
                            showExitDialog2(R.string.fatal_error, "");
                        }
                    }
                });
            }
        });

    }
    /**
     * Subscription path: builds an organization from the saved mail and installation UUID without
     * server config, then asks for the admin password.
     */
    private void createNewOrganization() {

        clearLocalData2();

        final String UUID = AppPrefs.getInstance().getApplicationUuid();
        final String current=AppPrefs.getInstance().getString3("APPS_MAILADDRESS_KEY", "");
        AppUtil.logDebug(TAG,"Gen UUID:"+UUID);

        mOrganization = remakeOrganizationData2(null, UUID, current);
        if (mOrganization == null) {
            showExitDialog2(R.string.init_error_filewrite, "02");
            return;
        }
        showPasswordView2();
    }
    /**
     * Handler of the create-account button. It hides the button, shows the processing view and
     * starts the purchase check.
     */
    private void startFirstSetup() {
        KokotimeRecorderApplication.setAppVersion();

        findViewById(R.id.FirstSetupCreateAccountButton).setVisibility(View.GONE);
        findViewById(R.id.splashView).setVisibility(View.VISIBLE);
        findViewById(R.id.FirstSetupSelect).setVisibility(View.GONE);
        findViewById(R.id.ProcessingDialog).setVisibility(View.VISIBLE);

        checkPurchaseState();

    }
    /**
     * Starts recovery behind a progress dialog. Employees come first, then purchases, and then
     * either the card-reader choice or the welcome dialog.
     */
    private void recoverConfig2() {

        AppUtil.logDebug(TAG,"recoverConfig()");

        showProgressDialog2(R.string.first_setup_confirmation_server_account,
                new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        httpGetEmployeeDataAll();
                    }
                });
    }

    /**
     * Converts the encrypted kokotimedb in place. It backs the file up (or restores it from an
     * existing backup), runs cipher_migrate, then deletes the backup. A failed step reports -1 and
     * stops the thread.
     */
    private class DatabaseMigrationThread extends Thread {
        private final Context mContext;
        private final MigrationProgressListener mListener;
        private boolean mFailed=false;

        public DatabaseMigrationThread(Context context,MigrationProgressListener listener){
            mContext=context;
            mListener=listener;
        }

        private void checkMigrationState() {

        }

        private void doCopy() {
            File src,dst;

            src=getDatabasePath("kokotimedb");
            dst=getDatabasePath("kokotimedb.backup");
            // An existing backup is copied back over the database before converting, so conversion
            // starts from the backed-up file.
            if (dst.exists()) {
                AppUtil.logDebug(TAG,"doCopy from backup");
                try {
                    org.apache.commons.io.FileUtils.copyFile(dst, src, true);
                    mListener.onProgress(1, -1, -1);
                } catch (IOException e) {
                    e.printStackTrace();
                    mFailed=true;
                    mListener.onProgress(BACKUP_COPY_ERROR_CODE, -1, -1);
                }
            } else {
                AppUtil.logDebug(TAG,"doCopy to backup");
                // The copy goes to a .part file that is then renamed, so the backup name appears
                // only after a complete copy. A failed rename counts as a copy error.
                File dstTemp = getDatabasePath("kokotimedb.part");
                try {
                    org.apache.commons.io.FileUtils.copyFile(src, dstTemp, true);
                    if (!dstTemp.renameTo(dst)) {
                        throw new IOException("rename failed");
                    }
                    mListener.onProgress(1, -1, -1);
                } catch (IOException e) {
                    e.printStackTrace();
                    mFailed=true;
                    mListener.onProgress(BACKUP_COPY_ERROR_CODE, -1, -1);
                }
            }
        }

        private void doConversion() {
            AppUtil.logDebug(TAG,"doConversion");

            SQLiteDatabase.loadLibs(mContext.getApplicationContext());

            SQLiteDatabaseHook hook=new SQLiteDatabaseHook() {
                @Override
                public void preKey(SQLiteDatabase database) {
                    AppUtil.logDebug(TAG,"migration preKey");
                }

                @Override
                public void postKey(SQLiteDatabase database) {
                    AppUtil.logDebug(TAG,"migration postKey");
                    String state="3";
                    if (!AppPrefs.getInstance().getString3("DB_VERS", "").equals(state)) {
                        Cursor c = database.rawQuery("PRAGMA cipher_migrate;", new String[]{});
                        if (c != null) {
                            if (c.moveToFirst()) {
                                String res = c.getString(0);
                                AppPrefs.getInstance().putString2("DB_VERS", state);
                                AppUtil.logDebug(TAG, "conversion complete:" + res);
                            } else {
                                AppUtil.logDebug(TAG, "conversion failed:" + "moveToFirst");
                            }
                            c.close();
                        } else {
                            AppUtil.logDebug(TAG, "conversion failed:" + "cursor null");
                        }
                    }
                }
            };

            // Opening with the hook triggers the conversion in postKey. The database is closed at
            // once because only that side effect is needed.
            SQLiteDatabase.openOrCreateDatabase(getDatabasePath("kokotimedb"), "DB_PASSPHRASE_PLACEHOLDER", null, hook).close();

            int code;
            code=CONVERSION_ERROR_CODE;
            // Success is judged from DB_VERS afterwards: "3" reports step 2, and anything else
            // reports the error and stops before doRemove.
            if (AppPrefs.getInstance().getString3("DB_VERS", "").equals("3")) {
                code=2;
            } else {
                mFailed=true;
            }
            mListener.onProgress(code,-1,-1);
        }

        private void doRemove() {
            AppUtil.logDebug(TAG,"doRemove");
            File file=getDatabasePath("kokotimedb.backup");
            file.delete();
            mListener.onProgress(CONVERSION_DONE_CODE,-1,-1);
        }

        @Override
        public void run() {
            doCopy();
            if (mFailed) {
                return;
            }
            doConversion();
            checkMigrationState();
            if (mFailed) {
                return;
            }
            doRemove();
        }
    }

    /**
     * Copies data from the old DatabaseHelper store into KokoTimeDatabase in a fixed chain. The
     * order is employees, then each employee's time list, purchases, pending post data in pages,
     * information, a backup copy to Downloads, and the done code. Each step reports its number,
     * and any failed insert reports -1 and ends the chain.
     */
    private class DataSyncThread extends Thread {
        private final Context mContext;
        private final MigrationProgressListener mListener;

        private DatabaseHelper mDbs;
        private KokoTimeDatabase mDb;

        /**
         * Pending records to insert as post data. It starts with the organization's mail config if
         * modified, gains unsent employees and purchases, and later holds each page returned by
         * selectPostData.
         */
        private List<DataItem> mPunchRecords = new ArrayList<DataItem>();
        private List<String> mEmployeeIds = new ArrayList<String>();

        public DataSyncThread(Context context, MigrationProgressListener listener) {
            mContext=context;
            mListener=listener;
        }

        private void reportMigrated() {
            mListener.onProgress(MIGRATION_DONE_CODE,-1,-1);
        }

        private void backupToDownloads() {
            File downloadDir=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File backup=new File(downloadDir,"kokotimedb.backup");
            // An existing backup in Downloads is kept and not overwritten; migration still reports
            // done.
            if (backup.exists()) {
                reportMigrated();
            } else {
                File src = getDatabasePath("kokotimedb");
                AppUtil.logDebug(TAG,"doCopy to external backup");
                try {
                    org.apache.commons.io.FileUtils.copyFile(src,backup, true);
                    reportMigrated();
                } catch (IOException e) {
                    e.printStackTrace();
                    mListener.onProgress(BACKUP_ERROR_CODE, -1 ,-1);
                }
            }
        }

        private void collectRecords() {
            List<Employee> employees;

            employees=mDbs.selectAllEmployees();

            // Employee ids are collected only after the bulk insert succeeds; syncEmployees then
            // copies their time lists.
            if (mDb.insertEmployeesForMigration(employees)) {

                if (employees!=null) {
                    for(Employee e:employees) {
                        mEmployeeIds.add(e.getUuidHex());
                    }
                }

                employees=mDbs.selectNonSendedEmployees();
                if (employees!=null && employees.size()>0) {
                    for(Employee e:employees) {
                        DataItem data;
                        data=e.buildRecordFor(1);
                        mPunchRecords.add(data);
                    }
                }

                mListener.onProgress(3,-1,-1);
                syncEmployees();
            }else {
                mListener.onProgress(DB_LIST_ERROR_CODE,-1,-1);
            }
        }

        private void checkAndBackup() {
            if (mDb.insertInformationForMigration(mDbs.selectInformation(false))) {
                mListener.onProgress(7, -1,-1);
                backupToDownloads();
            } else {
                mListener.onProgress(BACKUP_QUERY_ERROR_CODE,-1,-1);
            }
        }

        /**
         * Pages through post data. The collected pending items are inserted first. selectPostData
         * is then called with -1 and afterwards with the key of the previous page's last record,
         * each page being inserted on the next pass. An empty or null page moves on to the
         * information step; for example, pages ending at keys 50 and 100 lead to calls with -1, 50
         * and 100.
         */
        private void syncPunches() {
            long id=-1;
            do {
                if (mPunchRecords.size()>0) {
                    if (!mDb.insertPostDataForMigration(mPunchRecords)) {
                        mListener.onProgress(RECORD_SYNC_ERROR_CODE,-1,-1);
                        break;
                    }
                }
                mPunchRecords=mDbs.selectPostData(id);
                if (mPunchRecords==null || mPunchRecords.size()==0) {
                    mListener.onProgress(6,-1,-1);
                    checkAndBackup();
                    break;
                }
                id=mPunchRecords.get(mPunchRecords.size()-1).getKey();
            } while (true);
        }

        private void syncPurchases() {
            if (mDb.insertPurchasesForMigration(mDbs.selectAllPurchases())) {
                List<Purchase> purchases;
                purchases=mDbs.selectNonSendedPurchases();
                if (purchases!=null && purchases.size()>0) {
                    for(Purchase p:purchases) {
                        DataItem data=p.toDataItem();
                        mPunchRecords.add(data);
                    }
                }
                mListener.onProgress(5,-1,-1);
                syncPunches();
            } else {
                mListener.onProgress(PURCHASE_COPY_ERROR_CODE,-1,-1);
            }
        }

        /**
         * Copies each collected employee's time list, reporting step 4 with a 1-based count such
         * as 3 of 10. The first failed insert stops before purchases.
         */
        private void syncEmployees() {
            int total=mEmployeeIds.size();
            int index=0;
            for(String id:mEmployeeIds) {
                if (!mDb.insertTimeListForMigration(mDbs.selectTimeList(id))) {
                    mListener.onProgress(EMPLOYEE_COPY_ERROR_CODE,-1,-1);
                    return;
                }
                mListener.onProgress(4,++index,total);
            }
            syncPurchases();
        }
        @Override
        public void run() {
            // A modified organization adds its mail config as the first record in mPunchRecords.
            if (Organization.getInstance()!=null && Organization.getInstance().isModified()) {
                mPunchRecords.add(Organization.getInstance().toMailConfig());
            }

            File legacy=getDatabasePath("kokotimedb2");
            if (legacy.exists()) {
                legacy.delete();
            }

            mDbs=new DatabaseHelper(mContext);
            // The old store must pass checkDatabase and the new one closeDatabase; either failure
            // falls through to DB_INIT_ERROR_CODE.
            if (mDbs.checkDatabase()) {
                AppUtil.logDebug(TAG,"dbs init complete");

                mDbs.ensureSchema();

                AppUtil.logDebug(TAG,"dbs init update complete");

                mDb=new KokoTimeDatabase(mContext);
                if (mDb.closeDatabase()) {
                    AppUtil.logDebug(TAG,"db init complete");

                    mDb.release();

                    AppUtil.logDebug(TAG,"db init update complete");

                    collectRecords();
                    return;
                }
                AppUtil.logDebug(TAG,"db init error");
            } else {
                AppUtil.logDebug(TAG,"dbs init error");
            }
            mListener.onProgress(DB_INIT_ERROR_CODE, -1, -1);
        }
    }

    /**
     * Routes startup. Missing permissions finish the activity at once. An empty fingerprint leads,
     * after two seconds, to an exit dialog whose message depends on whether Wi-Fi is on. A
     * finished setup with the same mail but a different fingerprint goes to restore. Otherwise the
     * setup checks below decide between first setup and DB_VERS handling.
     */
    @SuppressLint({"InflateParams", "SourceLockedOrientationActivity"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtil.logDebug(TAG,"onCreate");
        AppPrefs.init(this);

        if (!DialogHelper.ensurePermissions(this, null)) {
            finish();
            return;
        }

        // Created before DialogHelper.init and before any path below posts to it.
        mHandler = new Handler();
        // ApiClient posts its callbacks through DialogHelper, so it is set up here as well.
        DialogHelper.init(this, mHandler);

        Crypto.syncNoop(getApplicationContext());

        mDeviceFingerprint=AppUtil.getDeviceHash(this);
        AppUtil.logDebug(TAG,"get finger print:"+mDeviceFingerprint);

        mRestoring=false;
        if (mDeviceFingerprint.length()==0) {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.activity_startup);

            findViewById(R.id.splashView).setVisibility(View.VISIBLE);
            findViewById(R.id.FirstSetupSelect).setVisibility(View.GONE);
            findViewById(R.id.ProcessingDialog).setVisibility(View.GONE);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //wifi check
                    int id;
                    WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (manager.isWifiEnabled()) {
                        id= R.string.init_fingerprint_error;
                    }else {
                        id= R.string.init_request_network_start;
                    }
                    showExitDialog2(id,"");
                }
            }, 2000);
            return;
        }

        final String mailAddress;
        File file;

        file=new File(AppPrefs.getInstance().getOrganizationFilePath());
        if (AppPrefs.getInstance().getBoolean2("APPS_SETUPD_KEY", false)) {

            mailAddress=AppPrefs.getInstance().getString3("APPS_MAILADDRESS_KEY", "");
            final String checkUuid=AppPrefs.getInstance().getString3("APPLICATION_UUID_KEY", "");
            if (checkUuid.length()>0) {
                Log.d(TAG, "CurrentID:" + checkUuid);
                if (file.exists()) {
                    try {

                        // The organization is opened only to compare mail and fingerprint. Unless
                        // restore starts, the singleton is reset afterwards.
                        Organization.getInstance().open(this.getPackageName(),checkUuid);
                        if (mailAddress.equals(Organization.getInstance().getAdminMail())) {
                            AppUtil.logDebug(TAG,"Match Mail Addr");
                            //check device
                            if (!mDeviceFingerprint.equals(Organization.getInstance().getFingerprint())) {
                                AppUtil.logDebug(TAG, "Mismatch finger print");

                                this.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                setContentView(R.layout.activity_startup);

                                findViewById(R.id.splashView).setVisibility(View.VISIBLE);
                                findViewById(R.id.FirstSetupSelect).setVisibility(View.GONE);
                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                                startRestore2();
                                return;
                            }
                        }
                    } catch (Exception e) {
                        AppUtil.logException(e);
                    }
                    Organization.reset();
                }
            }
        }

        // do-while(false) lets each check break out with first set to true. Setup is needed when
        // the setup flag, the organization file, all three database files or the UUID is missing.
        // It is also needed when opening the organization fails or its fingerprint differs.
        boolean first;
        do {
            if (!AppPrefs.getInstance().getBoolean2("APPS_SETUPD_KEY", false)) {
                first = true;
                break;
            }

            if (!file.exists()) {
                first = true;
                break;
            }

            if (!(getDatabasePath("kokotimedb2").exists() ||
                    getDatabasePath("kokotimedb").exists() ||
                    getDatabasePath("kokotimedbsubs").exists())) {
                first = true;
                break;
            }

            final String checkUuid=AppPrefs.getInstance().getString3("APPLICATION_UUID_KEY", "");
            if (checkUuid.length()==0) {
                first = true;
                break;
            }
            first=true;
            try {
                Organization.getInstance().open(this.getPackageName(),checkUuid);
                //check device
                first=!mDeviceFingerprint.equals(Organization.getInstance().getFingerprint());
            }catch (Exception e) {
            }
        } while (false);

        if (first) {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.activity_startup);

            findViewById(R.id.FirstSetupCreateAccountButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startFirstSetup();
                }
            });
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        } else {

            final String DB_VERS = AppPrefs.getInstance().getString3("DB_VERS", "");
            // An empty DB_VERS needs conversion, "3" needs data migration, and any other value,
            // such as "4", goes straight to MainActivity.
            if (DB_VERS.length() != 0 && !DB_VERS.equals("3")) {

                launchMainActivity();

            } else {

                this.requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                setContentView(R.layout.activity_migration);
                Runnable runnable;
                if (DB_VERS.length() == 0) {
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            startDatabaseConversion();
                        }
                    };
                } else {
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            startDatabaseMigration();
                        }
                    };
                }
                mHandler.postDelayed(runnable, 100);
            }
        }
    }
    @Override
    public void onDestroy() {

        AppUtil.logDebug(TAG,"onDestroy");
        super.onDestroy();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppUtil.logDebug(TAG,"onNewIntent "+intent);

    }
    /**
     * Any pause ends startup. New dialogs are blocked, the pending HTTP call is canceled, the
     * tracked dialog is closed and the activity finishes.
     */
    @Override
    public void onPause() {
        super.onPause();
        AppUtil.logDebug(TAG,"onPause");

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mExiting=true;

        if (mCall!=null) {
            mCall.cancel();
            mCall=null;
        }

        if (mDialog != null) {
            try {
                mDialog.dismiss();
            } catch (Exception e) {
                AppUtil.logException(e);
            }
            mDialog=null;
            AppUtil.logDebug(TAG, "set null to mDialog");
        }
        finish();
    }
    @Override
    public void onResume() {
        super.onResume();
        AppUtil.logDebug(TAG,"onResume");

        // Permissions are checked again on every resume; if one is missing, startup closes.
        if (!DialogHelper.ensurePermissions(this, null)) {
            finish();
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        AppUtil.logDebug(TAG,"onStart");

    }
    @Override
    public void onStop() {
        super.onStop();
        AppUtil.logDebug(TAG,"onStop");
    }

}
