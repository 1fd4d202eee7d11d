/*
 * Drives the subscription screen: show() binds the views, verifies purchases through
 * PurchaseManager and then loads the server status. onSubscriptionLoaded then picks one of several
 * screens (stopped, contract, plan details, trial, activation offer, repurchase) from the stored
 * flags and the returned SKU, count, expiry, state and token. Plan buttons carry a SKU id as their
 * tag, which onClick hands to buySubscription. The export button starts a chain through
 * AsyncDatabase, ExportCallback and ExportWriteCallback. Callbacks post their UI work through
 * DialogHelper, so the view fields must be bound by show() before any of them run.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.api.ApiClient;
import com.jalmeno.kokotime_recorder.api.ServerClient;
import com.jalmeno.kokotime_recorder.billing.BillingManager;
import com.jalmeno.kokotime_recorder.data.AsyncDatabase;
import com.jalmeno.kokotime_recorder.service.MainService;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.DialogHelper;
import com.jalmeno.kokotime_recorder.util.PurchaseManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class SubscriptionDialog implements Dialog2, View.OnClickListener {
    private static final String TAG = SubscriptionDialog.class.getSimpleName();
    /**
     * Parallel to SKU_IDS: index i is the registration limit of the plan sold as SKU_IDS[i], so
     * both arrays must keep the same length and order; the index arithmetic below assumes 50 first
     * and steps of 100 after it.
     */
    private static final int[] PLAN_LIMITS = {50, 100, 200, 300, 400, 500};
    private static final String[] SKU_IDS = {
            "n50.subs.sku", "n100.subs.sku", "n200.subs.sku", "n300.subs.sku",
            "n400.subs.sku", "n500.subs.sku"
    };
    private TextView stateMessage;
    private Button upButton;
    private Button downButton;
    private TextView transEmployeeText;
    private Button exportEmployeeButton;
    private Button checkSubscriptionButton;
    private Button nextButton;

    /**
     * Despite its name this is an ApiClient, started once in the constructor; loadSubscriptionData
     * and syncSubscription query the server through it.
     */
    private final ApiClient billingManager = new ApiClient();

    SubscriptionDialog() {
        billingManager.start();
    }

    /**
     * Takes a message resource id and shows it via DialogHelper; cancelling it closes this dialog,
     * while the String overload below shows a toast instead.
     */
    private void showMessage(int messageId) {
        DialogHelper.getInstance().showMessage(messageId, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                close();
            }
        });
    }

    /**
     * Called from billing callbacks, so the dialog is built inside a posted Runnable. A null
     * message falls back to the text BillingManager.onError gives for the response code;
     * confirming closes this dialog.
     */
    private void showErrorMessage(final int responseCode, final String message) {
        DialogHelper.getInstance().post(new Runnable() {
            @Override
            public void run() {
                BillingManager billing = MainActivity.getInstance().getBillingManager();
                final String message_ = (message != null) ? message : billing.onError(responseCode);
                DialogHelper.getInstance().showDialog("", message_,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                close();
                            }
                        });
            }
        });
    }

    /**
     * Offered when subscriptions are not yet enabled locally but the server reports an unexpired
     * SKU containing the vendor suffix with state 0. expireAt is epoch milliseconds, shown as
     * yyyy/MM/dd in the device's default locale and time zone.
     */
    private void showActivateSubscriptionDialog(final int points, final String skuId, long expireAt) {
        stateMessage.setText("有効なサブスクリプションを検知しました。");
        stateMessage.setVisibility(View.VISIBLE);
        String expireAtTxt = new SimpleDateFormat("yyyy/MM/dd").format(new Date(expireAt));
        String message = points
                + "人まで登録可能できるサブスクリプション\n"
                + "(有効期限:"
                + expireAtTxt
                + ")がご利用可能です。\n"
                + "サブスクリプションを有効にしますか？\n"
                + "「はい」を選択すると登録データ移行処理を開始します。";
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
        builder.setTitle(R.string.app_name);
        builder.setMessage(message);
        builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.getInstance().findViewById(R.id.ProcessingDialog).setVisibility(View.VISIBLE);
                // On response 0 the local database is re-initialised with the true flag, clocking
                // is disabled and the last subscription config time is reset to 0. The cache
                // rebuild and the closing notice then run in a posted Runnable. Any other code
                // goes to handleLoadError, which hides the overlay shown just above.
                PurchaseManager.getInstance().insertSubsPurchase(skuId, new PurchaseManager.PurchaseStatusCallback() {
                    public void onResult(int responseCode, String purchase) {
                        if (responseCode == 0) {
                            AsyncDatabase.init(AppPrefs.getInstance().getContext(), true);
                            MainActivity.getInstance().getActionPanel().setClockEnabled(false);
                            AppPrefs.getInstance().setLastSubscriptionConfig(0L);

                            DialogHelper.getInstance().post(new Runnable() {
                                @Override
                                public void run() {
                                    MainService.getInstance().recreateDataCache();
                                    MainActivity.getInstance().findViewById(R.id.ProcessingDialog).setVisibility(View.GONE);
                                    DialogHelper.getInstance().showDialog("",
                                            "管理者メニューに「サーバーデータ取得」が追加されました。このボタンをタップしてサーバーからデータを取得してください。",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    close();
                                                }
                                            });
                                }
                            });
                        } else {
                            handleLoadError(responseCode, null);
                        }
                    }
                });
            }
        });
        builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                close();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Only result 0 leads on to loadSubscriptionData; any other code shows an error that uses the
     * purchases string as its message.
     */
    private void verifyPurchase(final BillingManager billing) {
        PurchaseManager.getInstance().checkSubsPurchaseCommit(billing, new PurchaseManager.PurchaseResultCallback() {
            @Override
            public void onResultWithCode(int resultCode, String purchases, int updateFlag) {
                if (resultCode == 0)
                {
                    loadSubscriptionData();
                }
                else
                {
                    showErrorMessage(resultCode, purchases);
                }
            }
        });
    }

    private void showMessage(String message) {
        DialogHelper.getInstance().showToast(message,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        close();
                    }
                });
    }

    /**
     * Shown when a SKU exists but cannot be activated. The up button offers the smallest plan that
     * fits the current count.
     */
    private void showSubscriptionState(String skuId, int count) {
        hideAllButtons();
        int points;
        // A SKU ending in "jalmeno" gets the purchase label, and any other SKU gets the repurchase
        // label.
        boolean vendorSku = skuId != null && skuId.endsWith("jalmeno");
        int index = 0;
        // A count of 50 or less keeps index 0 (50). Above that the smallest plan that holds the
        // count: 60 and 100 give 1 (100), 150 gives 2 (200); above 500 it stays at 500.
        if (count > 50) {
            index = Math.min((count + 99) / 100, PLAN_LIMITS.length - 1);
        }
        points = PLAN_LIMITS[index];
        String msg = "サブスクリプション購入\nサブスクリプションで " + count + "人 登録されております。";
        msg += "前回のサブスクリプションで登録されたデータは、そのままご利用いただけます。";
        if (vendorSku)
        {
            upButton.setText("サブスクリプション購入(登録上限" + points + "人)");
        }
        else
        {
            upButton.setText("サブスクリプション再購入(登録上限" + points + "人)");
        }
        // onClick passes this tag to buySubscription, so the button text and the tag must come
        // from the same index.
        upButton.setTag(SKU_IDS[index]);
        upButton.setVisibility(View.VISIBLE);
        stateMessage.setText(msg);
        stateMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Used for the license plan: it reports the limit and the expiry date, and sets up no buttons.
     */
    private void showContractState(String skuId, int count, long expireAt) {
        String msg = "現在登録上限" + BillingManager.pointsForSku(skuId) + "人 のサブスクリプションをご契約中です。";
        String expireAtTxt = new SimpleDateFormat("yyyy/MM/dd").format(new Date(expireAt));
        msg += "\nご利用中サブスクリプションの有効期限は" + expireAtTxt + "です。";
        stateMessage.setText(msg);
        stateMessage.setVisibility(View.VISIBLE);
    }

    /**
     * The order of checks matters. The locally enabled flag wins, and within it suspension or
     * termination beats the plan type. When not enabled, an empty SKU means no subscription yet,
     * and an unexpired SKU with the vendor suffix, positive points and state 0 is offered for
     * activation. Everything else falls to the repurchase screen. plan holds the server's TOKEN
     * field.
     */
    private void onSubscriptionLoaded(String skuId, int count, long expireAt, int state, String plan) {
        AppUtil.logDebug(TAG, "startUp skuId:"+skuId+", count:"+count+", state:"+state);
        int points = BillingManager.pointsForSku(skuId);
        if (AppPrefs.getInstance().isSubscriptionEnabled()) {
            if (AppPrefs.getInstance().isSubscriptionSuspended() || AppPrefs.getInstance().isSubscriptionTerminated()) {
                showSubscriptionStopped();
            }
            else {
                if (plan.equals("license")) {
                    showContractState(skuId, count, expireAt);
                }
                else {
                    showSubscriptionDetails(skuId, count, expireAt);
                }
            }
        }
        else if (skuId.isEmpty()) {
            showTrialInfo();
        }
        else if (points > 0 && skuId.contains("jalmeno") && expireAt > System.currentTimeMillis() && state == 0) {
            showActivateSubscriptionDialog(points, skuId, expireAt);
        }
        else {
            showSubscriptionState(skuId, count);
        }
    }

    /**
     * A non-null message is shown as a toast; otherwise a non-zero code is mapped to a resource
     * message, and code 0 with no message only hides the overlay.
     */
    private void handleLoadError(int statusCode, String message)
    {
        MainActivity.getInstance().findViewById(R.id.ProcessingDialog).setVisibility(View.GONE);
        if (message != null)
        {
            showMessage(message);
        }
        else if (statusCode != 0)
        {
            showMessage(PurchaseManager.getErrorResId(statusCode));
        }
    }

    /**
     * Receives the SKU tag from the plan buttons; it only logs it and shows a not-supported toast,
     * and no purchase starts.
     */
    private void buySubscription(String skuId)
    {
        AppUtil.logDebug(TAG, "buySubscriptionItem : " +skuId);
        Toast.makeText(MainActivity.getInstance().getApplicationContext(), "Currently not supported.", Toast.LENGTH_LONG).show();
    }

    /**
     * Lists the current plan. For SKUs without the vendor suffix it offers the neighbouring plans
     * as downgrade and upgrade, plus a note on the registrations; for vendor SKUs it appends the
     * expiry date instead.
     */
    private void showSubscriptionDetails(String skuId, int count, long expireAt) {
        hideAllButtons();
        boolean vendorSku = skuId != null && skuId.endsWith("jalmeno");
        int points = 0;
        int index = 0;

        points = BillingManager.pointsForSku(skuId);
        String msg = "現在登録上限" + points + "人 のサブスクリプションをご契約中です。";
        if (!vendorSku) {
            msg += "\nサブスクリプションを変更するにはボタンをタップしてください。";

            // index of the current plan in PLAN_LIMITS
            if (points > 50) {
                // Points of 100 to 500 map to index 1 to 5. For example, 300 gives 3, so the down
                // button offers 200 (index 2) and the up button 400 (index 4). At 500 the
                // increment reaches 6 and no upgrade is shown; at 50 the index stays 0 and no
                // downgrade is shown.
                index = points / 100;
            }
            if (index > 0) {
                downButton.setText("サブスクリプションダウングレード(登録上限" + PLAN_LIMITS[index - 1] + "人)");
                downButton.setTag(SKU_IDS[index-1]);
                downButton.setVisibility(View.VISIBLE);
            }

            index++;
            if (index < PLAN_LIMITS.length) {
                upButton.setText("サブスクリプションアップグレード(登録上限" + PLAN_LIMITS[index] + "人)");
                upButton.setTag(SKU_IDS[index]);
                upButton.setVisibility(View.VISIBLE);
            }

            // Only the 50-person SKU shows the current count; any other SKU shows the warning that
            // registrations over a downgraded limit are deleted.
            String transMsg = ("n50.subs.sku".equals(skuId))
                    ? "現在 " + count + "人 登録されております。"
                    : "ダウングレードでの登録上限を超えていた場合は、全ての登録は削除されます。ブラウザーから削除された従業員を選択して復元してください。";
            transMsg += "\n\n";
            transEmployeeText.setText(transMsg);
            transEmployeeText.setVisibility(View.VISIBLE);
        }

        if (vendorSku) {
            String expireAtTxt = new SimpleDateFormat("yyyy/MM/dd").format(new Date(expireAt));
            msg += "\nご利用中サブスクリプションの有効期限は" + expireAtTxt + "です。";
        }
        stateMessage.setText(msg);
        stateMessage.setVisibility(View.VISIBLE);
    }

    @Override
    public void show() {
        // The views are looked up again on every show and must be bound before the purchase checks
        // below, because those callbacks end up writing to them.
        View dialog = MainActivity.getInstance().findViewById(R.id.SubscriptionDialog);
        dialog.setVisibility(View.VISIBLE);

        stateMessage = (TextView) dialog.findViewById(R.id.subscription_state_message);
        upButton = (Button) dialog.findViewById(R.id.subscription_up);
        downButton = (Button) dialog.findViewById(R.id.subscription_down);
        transEmployeeText = (TextView) dialog.findViewById(R.id.trans_employee);
        exportEmployeeButton = (Button) dialog.findViewById(R.id.export_employee);
        checkSubscriptionButton = (Button) dialog.findViewById(R.id.check_subscription);
        nextButton = (Button) dialog.findViewById(R.id.nextButton);

        stateMessage.setMaxLines(20);
        transEmployeeText.setMaxLines(20);

        hideAllButtons();

        upButton.setOnClickListener(this);
        downButton.setOnClickListener(this);

        View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        };
        dialog.findViewById(R.id.imgBtnBack).setOnClickListener(backListener);

        final BillingManager billing = MainActivity.getInstance().getBillingManager();
        // With subscriptions already enabled, only the subscription purchase is verified.
        // Otherwise the in-app purchase is checked first, and a zero response chains into the same
        // verification.
        if (AppPrefs.getInstance().isSubscriptionEnabled()) {
            verifyPurchase(billing);
        } else {
            PurchaseManager.getInstance().checkInAppPurchaseCommit(billing, new PurchaseManager.PurchaseStatusCallback(){
                @Override
                public void onResult(int responseCode, String message)
                {
                    if (responseCode == 0) {
                        verifyPurchase(billing);
                    } else {
                        showErrorMessage(responseCode, message);
                    }
                }
            });
        }

        // Ignored while suspended. A missing directory yields null and a notice; otherwise the
        // export (re)writes the file.
        exportEmployeeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!AppPrefs.getInstance().isSubscriptionSuspended()) {
                    File file = getExportFile();
                    if (file == null) {
                        DialogHelper.getInstance().showInfo("エクスポートデータにアクセスできません。");
                        return;
                    }
                    exportData();
                }
            }
        });
    }

    /**
     * Re-queries the server with the stored token and SKU. Status 0 clears both the suspended and
     * terminated flags and reloads the screen; 5 marks it suspended and 2 marks it terminated.
     * Other statuses and non-zero result codes change nothing.
     */
    private void syncSubscription() {
        String oldPlan = AppPrefs.getInstance().getSubscriptionToken();
        String oldSKU = AppPrefs.getInstance().getSubscriptionSkuId();
        billingManager.fetchSubscription(oldPlan, oldSKU, true, new ApiClient.SubscriptionCallback() {
            @Override
            public void onSubscription(int resultCode, int status) {
                if (resultCode == 0)
                {
                    if (status == 0) {
                        AppPrefs.getInstance().setSuspendSubscription(false);
                        AppPrefs.getInstance().setTerminateSubscription(false);
                        DialogHelper.getInstance().showInfo("サブスリプションが有効になりました。");
                        DialogHelper.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                loadSubscriptionData();
                            }
                        });
                    }
                    else if (status == 5) {
                        AppPrefs.getInstance().setSuspendSubscription(true);
                    }
                    else if (status == 2) {
                        AppPrefs.getInstance().setTerminateSubscription(true);
                        DialogHelper.getInstance().showInfo("サブスリプションが解約されております。");
                    }
                }
            }
        });
    }

    /**
     * Shows the processing overlay until the status reply arrives; the reply is handled in a
     * posted Runnable, which hides the overlay first.
     */
    private void loadSubscriptionData() {
        final View dialog = MainActivity.getInstance().findViewById(R.id.SubscriptionDialog);
        final View processingDialog = MainActivity.getInstance().findViewById(R.id.ProcessingDialog);
        processingDialog.setVisibility(View.VISIBLE);

        billingManager.fetchStatus(new ApiClient.JsonCallback() {
            @Override
            public void onResult(final int resultCode, final JSONObject resultObject) {
                DialogHelper.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        processingDialog.setVisibility(View.GONE);
                        int status = resultCode;
                        if (resultCode == 0)
                        {
                            try {
                                // A missing field or a wrong type throws here and becomes status
                                // -998, which then goes through ServerClient.errorMessage like a
                                // server error code.
                                int count = resultObject.getInt("COUNT");
                                String skuId = resultObject.getString("SKUID");
                                long expireAt = resultObject.getLong("EXPIRE_AT");
                                int state = resultObject.getInt("STATE");
                                String token = resultObject.getString("TOKEN");

                                onSubscriptionLoaded(skuId, count, expireAt, state, token);
                                return;
                            }
                            catch (Exception e) {
                                AppUtil.logException(e);
                                status = -998;
                            }
                        }

                        String message = ServerClient.errorMessage(AppPrefs.getInstance().getContext(), status);
                        // When no message exists for the status, nothing is shown and the dialog
                        // stays open with the overlay hidden.
                        if (message != null)
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
                            builder.setMessage(message);
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog2) {
                                    dialog.setVisibility(View.GONE);
                                    close();
                                }
                            });
                            builder.create().show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows the overlay, then fetches all employee records. ExportCallback and ExportWriteCallback
     * take over from there, and ExportWriteCallback hides the overlay once the file is written or
     * fails.
     */
    private void exportData()
    {
        File file = getExportFile();
        if (file != null) {
            MainActivity.getInstance().findViewById(R.id.ProcessingDialog).setVisibility(View.VISIBLE);
            AsyncDatabase.getInstance().fetchAllRecords(new ExportCallback(this, file));
        }
        else {
            DialogHelper.getInstance().showInfo("内臓SDカードに書き込みできません。");
        }
    }

    /**
     * Always the same file name in the app's external files directory, so each export overwrites
     * the previous one; returns null when that directory is unavailable.
     */
    private File getExportFile(){
        File dir = AppPrefs.getInstance().getExternalFilesDir();
        if (dir != null) {
            return new File(dir, "usb_timeclock_export.dat");
        }
        return null;
    }

    /**
     * The trial screen has two steps. The first shows the info text and a next button. A click on
     * it switches to the purchase text, the 50-person up button and the export button, and hides
     * the next button.
     */
    private void showTrialInfo() {
        hideAllButtons();
        String text = "・複数台(複数拠点)の端末で打刻することができるサービスです。\n" +
                "・打刻ユーザ（従業員等）の管理は全てブラウザーで行ます。\n" +
                "・サブスクリプションをご購入後のお試し期間は30日です。\n" +
                "・現在のご登録をサブスクリプションに引き継ぐことができます。\n" +
                "・サブスクリプションご解約後にアプリを再インストールすると現在の打刻ユーザ登録に戻ります。\n" +
                "　この時打刻データは初期化されます。\n" +
                "\n" +
                "※サブスクリプションは現在のアカウントで登録されます。\n" +
                "サブスクリプションご利用中の変更ができません。\n" +
                "ご注意ください。";
        stateMessage.setText(text);

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String text = "新規サブスクリプションの購入\n" +
                        "登録上限50人を超えるサブスクリプションは、本サブスクリプションのアップグレード購入となります。30日のお試し期間が終了すると、自動的に正規の定期購入に切り替わります。";
                stateMessage.setText(text);
                upButton.setText("お試し付きサブスクリプション購入(登録上限" + PLAN_LIMITS[0] + "人)");
                upButton.setVisibility(View.VISIBLE);
                text = "\n\n他のサブスクリプションに現在のデータを移行するためには移行データを作成します。" +
                        "\n端末のアカウントをサブスクリプションご購入のアカウントに変更した後にアプリを最インストールしてください。サブスクリプションが有効後に、作成したデータを登録できます。";
                transEmployeeText.setText(text);
                transEmployeeText.setVisibility(View.VISIBLE);
                exportEmployeeButton.setText("移行データを作成する");
                exportEmployeeButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.GONE);
            }
        });
        nextButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shown while the stored flags say suspended or terminated; its only action is a check button
     * that calls syncSubscription.
     */
    private void showSubscriptionStopped(){
        hideAllButtons();
        String msg = "サブスクリプションの停止を検知しました。\n" +
                "ボタンをタップしてサブスクリプションの状態を確認してください。\n" +
                "サブスクリプションの一時停止解除、再購入はGooglePlayから行ってください。";
        stateMessage.setText(msg);

        upButton.setVisibility(View.GONE);
        downButton.setVisibility(View.GONE);
        transEmployeeText.setVisibility(View.GONE);
        exportEmployeeButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);

        checkSubscriptionButton.setText("サブスクリプションを確認する");
        checkSubscriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                syncSubscription();
            }
        });
        checkSubscriptionButton.setVisibility(View.VISIBLE);
    }

    /**
     * Hides every optional control but leaves stateMessage visible with its text.
     */
    private void hideAllButtons(){
        upButton.setVisibility(View.GONE);
        downButton.setVisibility(View.GONE);
        transEmployeeText.setVisibility(View.GONE);
        exportEmployeeButton.setVisibility(View.GONE);
        checkSubscriptionButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
    }

    /**
     * Closes through MainActivity.cancelModal2; the anonymous listeners above call this rather
     * than onCancel.
     */
    public void close() {
        MainActivity.getInstance().cancelModal2();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Hides the subscription view and returns to the admin menu.
     */
    @Override
    public void onCancel() {
        View v = MainActivity.getInstance().findViewById(R.id.SubscriptionDialog);
        v.setVisibility(View.GONE);
        AdminMenu.show2();
    }

    @Override
    public void onClick(View v) {
        // Only views tagged with a String SKU act; the up and down buttons both go to
        // buySubscription with that tag.
        Object tagStr = v.getTag();
        if (tagStr instanceof String) {
            final String tag = (String) tagStr;

            switch (v.getId()) {
                case R.id.subscription_up:
                case R.id.subscription_down:
                    buySubscription(tag);
                    break;
            }
        }
    }
}
