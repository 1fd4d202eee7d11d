/*
 * Coordinates purchases with local storage and the server. Public methods queue work on a
 * one-thread executor, and results come back as codes posted through DialogHelper to a callback.
 * uploadPendingData sends queued rows in batches, and in-app purchases are consumed through
 * BillingManager only after that upload returns 0. Starting a subscription moves employee and
 * punch records into a fresh SubsDatabase, while the in-app paths swap back to KokoTimeDatabase.
 * init must run first, or getInstance returns null.
 */
package com.jalmeno.kokotime_recorder.util;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.api.ServerClient;
import com.jalmeno.kokotime_recorder.billing.BillingManager;
import com.jalmeno.kokotime_recorder.data.DataItem;
import com.jalmeno.kokotime_recorder.data.Employee;
import com.jalmeno.kokotime_recorder.data.KokoTimeDatabase;
import com.jalmeno.kokotime_recorder.data.Organization;
import com.jalmeno.kokotime_recorder.data.RoomSettings;
import com.jalmeno.kokotime_recorder.data.SubsDatabase;
import com.jalmeno.kokotime_recorder.service.MainService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseManager {
    public interface PurchaseStatusCallback {
        void onResult(int resultCode, String message);
    }

    public interface PurchaseResultCallback {
        void onResultWithCode(int resultCode, String message, int receiptCode);
    }

    private static final String logTag = "l";
    /**
     * Set only by init; each init call replaces it with a new manager, executor and database.
     */
    private static PurchaseManager instance;

    /**
     * Package-visible because InAppCommitTask and InAppCommitCallback use it; InAppCommitTask and
     * migrateLocalRecords also replace it, so the kind of database held changes at runtime.
     */
    KokoTimeDatabase database;
    private ServerClient serverClient;
    /**
     * With one thread, tasks submitted here run one after another in submit order, not in
     * parallel.
     */
    private ExecutorService executor = null;

    public static void init(Context context) {
        instance = new PurchaseManager();
        instance.executor = Executors.newFixedThreadPool(1);

        instance.database = AppPrefs.getInstance().isSubscriptionEnabled() ? new SubsDatabase(context) : new KokoTimeDatabase(context);
        instance.serverClient = new ServerClient();
    }

    public static PurchaseManager getInstance() {
        return instance;
    }

    public static String getErrorMessage(int errorCode) {
        // Success maps to an empty string without a resource lookup.
        if (errorCode == 0) {
            return "";
        }
        return AppPrefs.getInstance().getContext().getString(getErrorResId(errorCode));
    }

    /**
     * Several codes share one message. The default branch also covers positive or other codes,
     * such as a nonzero value passed through from serverClient.fetchResultCode in
     * insertSubsPurchase.
     */
    public static int getErrorResId(int errorCode) {
        switch (errorCode) {
            case -13:
                return R.string.error_data_processing;

            case -12:
            case -11:
            case -10:
            case -9:
            case -8:
                return R.string.error_access_database;

            case -7:
                return R.string.error_server_while_purchasing;

            case -5:
            case -6:
                return R.string.google_play_data_error_while_purchasing;

            case -3:
            case -4:
                return R.string.google_play_error_while_purchasing;

            case -2:
                return R.string.error_network_while_purchasing;

            case -1:
                return R.string.error_network_exception;

            default:
                return R.string.error_access_server_while_purchasing;
        }
    }

    /**
     * BillingSetupListener re-queries purchases after the consume, before the callback gets its
     * final code.
     */
    final void acknowledgePurchase(Purchase purchase, BillingManager billingManager, PurchaseStatusCallback callback) {
        billingManager.consumePurchase(purchase, new BillingSetupListener(this, billingManager, callback));
    }

    /**
     * Returns 0 once nothing is pending, -2 with no network, -9 if the organization change cannot
     * be queued, or the code of the first failing batch from sendPurchaseData.
     */
    final int uploadPendingData() {
        if (!MainService.isNetworkReady()) {
            return -2;
        }

        if (Organization.getInstance().isModified()) {
            DataItem dataItem = Organization.getInstance().toMailConfig();
            if (!database.insertPostData(dataItem)) {
                return -9;
            }
        }

        // Send pending data in batches of 100 until none is left or a batch fails
        while (true) {
            // Example: 250 queued rows go out as batches of 100, 100 and 50 if each sent batch is
            // removed by deletePostDataUpTo, and the fourth select, being empty, returns 0.
            List<DataItem> dataItems = database.selectPostData(100);
            AppUtil.logDebug(logTag, "post data count = " + dataItems.size());
            if (dataItems.size() == 0) {
                return 0;
            }
            int result = sendPurchaseData(dataItems);
            if (result != 0) {
                return result;
            }
        }
    }

    private int sendPurchaseData(List<DataItem> dataItems) {
        // The batch's largest key is the bound handed to deletePostDataUpTo, which runs only after
        // the server returned 0.
        long maxKeyId = 0;
        try {
            JSONArray records = new JSONArray();
            for (DataItem dataItem: dataItems) {
                long keyId = dataItem.getKey();
                if (keyId > maxKeyId) {
                    maxKeyId = keyId;
                }
                records.put(dataItem.toJson());
            }
            String email = AppPrefs.getInstance().getString3("APPS_MAILADDRESS_KEY", "");
            String uuid = AppPrefs.getInstance().getApplicationUuid();
            int result = serverClient.uploadConfig(email, uuid, records);
            // A nonzero server result becomes -7, a failed delete -11, and any exception, JSON
            // errors included, -1.
            if (result != 0) {
                return -7;
            }

            return database.deletePostDataUpTo(maxKeyId) ? 0 : -11;

        } catch (Exception e) {
            return -1;
        }
    }

    public void insertInAppPurchase(final Purchase purchase, final BillingManager billingManager, final PurchaseStatusCallback callback) {
        AppUtil.logDebug(logTag, "insertInAppPurchase");
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // In-app purchases are refused with -10 while subscriptions are enabled, the same
                // code used when saving the purchase fails.
                if (AppPrefs.getInstance().isSubscriptionEnabled()) {
                    notifyCallback(callback, -10, null);
                    return;
                }
                com.jalmeno.kokotime_recorder.data.Purchase purchaseItem = new com.jalmeno.kokotime_recorder.data.Purchase(purchase);
                if (database.savePurchaseItem(purchaseItem) < 0) {
                    notifyCallback(callback, -10, null);
                    return;
                }
                // Consuming starts only when the upload returns 0; otherwise the upload's code is
                // reported, and checkInAppPurchaseCommit runs the same save, upload and consume
                // steps through InAppCommitCallback.
                int result = uploadPendingData();
                if (0 == result) {
                    acknowledgePurchase(purchase, billingManager, callback);
                } else {
                    notifyCallback(callback, result, null);
                }
            }
        });
    }

    public void postUpdateEmployee(final Employee employee, final PurchaseStatusCallback callback) {
        AppUtil.logDebug(logTag, "postUpdateEmployee");
        executor.submit(new Runnable() {
            @Override
            public void run() {
                int result;
                // MainService.updateRecord is posted through DialogHelper instead of running on
                // the executor thread, and the upload does not wait for it.
                if (database.updateEmployeeData(employee)) {
                    DialogHelper.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            MainService.getInstance().updateRecord(employee);
                        }
                    });
                    result = uploadPendingData();
                } else {
                    result = -8;
                }
                notifyCallback(callback, result, null);
            }
        });
    }

    public void checkInAppPurchaseCommit(final BillingManager billingManager, PurchaseStatusCallback callback) {
        AppUtil.logDebug(logTag, "checkInAppPurchaseCommit");
        executor.submit(new InAppCommitTask(this, callback, billingManager));
    }

    public void checkSubsPurchaseCommit(BillingManager billingManager, PurchaseResultCallback callback) {
        AppUtil.logDebug(logTag, "checkSubsPurchaseCommit");
        // Posts result 0 with receipt code -1 right away, without a billing query or the executor.
        notifyCallbackWithCode(callback, 0, null, -1);
    }

    public void postDataToServer(final PurchaseStatusCallback callback) {
        AppUtil.logDebug(logTag, "postDataToServer");
        executor.submit(new Runnable() {
            @Override
            public void run() {
                int result = uploadPendingData();
                notifyCallback(callback, result, null);
            }
        });
    }

    public void insertSubsPurchase(final String sku, final PurchaseStatusCallback queryCallback) {
        AppUtil.logDebug(logTag, "insertSubsPurchase");
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Each step runs only if the previous one returned 0: flush old rows, migrate
                // records, ask the server via fetchResultCode, mark the subscription active in
                // AppPrefs, then upload the migrated rows from the new SubsDatabase.
                int result = uploadPendingData();
                if (result == 0) {
                    try {
                        result = migrateLocalRecords();
                        if (result == 0) {
                            result = serverClient.fetchResultCode();
                            if (result == 0) {
                                AppPrefs.getInstance().enableSubscription();
                                AppPrefs.getInstance().setSuspendSubscription(false);
                                AppPrefs.getInstance().setSubscriptionToken("promotion");
                                AppPrefs.getInstance().setSubscriptionSkuId(sku);
                                result = uploadPendingData();
                            }
                        }
                    } catch (Exception e) {
                        // Exceptions here become -7, while migrateLocalRecords catches its own and
                        // returns -12.
                        AppUtil.logException(e);
                        result = -7;
                    }
                }
                notifyCallback(queryCallback, result, null);
            }
        });
    }

    /**
     * Rebuilds the upload queue for subscription mode. It reads employees and recent time lists
     * from a KokoTimeDatabase and turns them into DataItems. It then makes a cleared SubsDatabase
     * the shared database and inserts them, returning 0 or -12.
     */
    private int migrateLocalRecords() {
        try {
            if (database instanceof SubsDatabase) {
                database = new KokoTimeDatabase(AppPrefs.getInstance().getContext());
            }
            List<Employee> emplyees = database.selectAllEmployees();

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MONTH, -2);
            // A yyyymmdd integer for the day two months back, with +1 because Calendar.MONTH is
            // zero-based; it is the bound passed to selectTimeListFrom.
            int dateTo = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);

            List<RoomSettings> timeList = database.selectTimeListFrom(dateTo);

            List<DataItem> dataItems = new ArrayList<>();
            for (Employee emp: emplyees) {
                dataItems.add(emp.buildRecordFor(11));
            }

            for (RoomSettings item: timeList) {
                JSONObject dataJson = new JSONObject();
                // Each RoomSettings row supplies the uuid from getName, the punch date from
                // getCapacity and a JSON array of punch times from getCode.
                String uuid = item.getName();
                int date = item.getCapacity();
                dataJson.put("uuid", uuid);
                dataJson.put("punchDate", date);
                JSONArray punchArray = new JSONArray(item.getCode());
                // The latest punch time becomes the record's id
                long key = 0;
                // Example: punch times [900, 1730, 1200] give key 1730, and an empty array leaves
                // the id "0".
                for (int i = 0 ; i < punchArray.length(); ++i) {
                    long punchTime = punchArray.getLong(i);
                    if (punchTime > key) {
                        key = punchTime;
                    }
                }
                dataJson.put("punchTime", punchArray);

                DataItem dataItem = new DataItem();
                dataItem.setDataId(String.valueOf(key));
                dataItem.setDataType(2);
                dataItem.setDataJson(dataJson.toString());
                dataItems.add(dataItem);
            }

            for (Employee emp: emplyees) {
                DataItem punchDataItem = emp.buildRecordFor(2);
                if (punchDataItem != null) {
                    dataItems.add(punchDataItem);
                }
            }

            // The new SubsDatabase becomes the shared database before the insert, and it stays in
            // place if an exception follows.
            database = new SubsDatabase(AppPrefs.getInstance().getContext());
            ((SubsDatabase)database).clearPostData();

            AppUtil.logDebug(logTag, "PostData count:" + dataItems.size());

            return database.insertPostDataList(dataItems) ? 0 : -12;

        } catch (Exception e) {
            AppUtil.logException(e);
            return -12;
        }
    }

    /**
     * callback must be non-null, because the posted Runnable calls it directly.
     */
    void notifyCallback(final PurchaseStatusCallback callback, final int resultCode, final String message) {
        AppUtil.logDebug(logTag, "asyncCallback:" + resultCode + " " + message);
        DialogHelper.getInstance().post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(resultCode, message);
            }
        });
    }

    /**
     * Same posting as notifyCallback, for callbacks that also take a receipt code.
     */
    private void notifyCallbackWithCode(final PurchaseResultCallback callback, final int resultCode, final String message, final int receiptCode) {
        AppUtil.logDebug(logTag, "asyncCallback:" + resultCode + " " + message);
        DialogHelper.getInstance().post(new Runnable() {
            @Override
            public void run() {
                callback.onResultWithCode(resultCode, message, receiptCode);
            }
        });
    }

}
