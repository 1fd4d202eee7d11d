/*
 * Runs server requests one at a time on a single background thread and hands each result code and
 * JSON reply to a callback. start() must run before any fetch or submit method, because they all
 * dereference the executor and ServerClient that start() creates, and shutdown() nulls both again.
 * JsonCallback results are delivered directly on the worker thread. Subscription and message
 * results are posted through DialogHelper and are dropped once the client is disabled.
 * Organization data arrives encrypted and is decrypted here, field by field, before the callback
 * sees it.
 */
package com.jalmeno.kokotime_recorder.api;

import com.jalmeno.kokotime_recorder.data.Organization;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.Crypto;
import com.jalmeno.kokotime_recorder.util.DialogHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiClient {
    private static final String TAG = "a";

    /**
     * Receives the RESULT code and, only when that code is 0, the SUBSCRIPTION value; otherwise
     * the second argument is 0.
     */
    public interface SubscriptionCallback {
        public void onSubscription(int result, int subscription);
    }

    /**
     * Within this class the second argument is always passed as null, so receivers get only the
     * result code.
     */
    public interface MessageCallback {
        public void onMessage(int result, String mailaddress);
    }

    public interface JsonCallback {
        public void onResult(int result, JSONObject json);
    }

    /**
     * Gates only notifySubscription and notifyMessage; JsonCallback results are delivered whether
     * or not this is set.
     */
    private boolean enabled;
    /**
     * Fixed pool of one thread, so submitted requests run strictly in submission order and never
     * overlap.
     */
    private ExecutorService executor;
    private ServerClient api;

    public ApiClient() {
        executor = null;
        api = null;
        enabled = false;
    }

    /**
     * Returns "" when crypt is empty or when Crypto yields null or no bytes, and callers treat ""
     * as a decryption failure. Account and password bytes are passed to Crypto together with the
     * ciphertext.
     */
    public static String decrypt(String account, String password, String crypt) {

        AppUtil.logDebug(TAG, "getCryptData:" + crypt);
        String decode = "";
        if (crypt.length() > 0) {

            /* 復号 */
            byte[] ret = Crypto.aes128WithIv(crypt, account.getBytes(), password.getBytes());

            if (ret != null && ret.length > 0) {
                AppUtil.logDebug(TAG, "ret:" + ret.length);

                String utf8EncodedHex = AppUtil.bytesToUtf8(ret);
                // Drops the final character of the decoded text, so a decoded "Tanaka" followed by
                // one trailing character comes back as "Tanaka".
                decode = utf8EncodedHex.substring(0, utf8EncodedHex.length() -1);
            }
            AppUtil.logDebug(TAG, "Employee:" + decode);

        }
        return decode;
    }


    /**
     * The enabled check runs on the calling worker thread before posting, so results finishing
     * after shutdown() are discarded rather than delivered.
     */
    private void notifySubscription(final int result, final int subscription,
                                    final SubscriptionCallback callback) {
        if (enabled == false) {
            return;
        }
        DialogHelper.getInstance().post(new Runnable() {

            @Override
            public void run() {
                if (callback != null) {
                    callback.onSubscription(result, subscription);
                }
            }

        });
    }

    private void notifyMessage(final int result,
                               final MessageCallback callback) {
        if (enabled == false) {
            return;
        }
        DialogHelper.getInstance().post(new Runnable() {

            @Override
            public void run() {
                if (callback != null) {
                    callback.onMessage(result, null);
                }
            }

        });
    }

    /**
     * Clears enabled first so results still in flight are suppressed, then cancels the server
     * client and interrupts the worker. Calling this before start(), or calling it twice,
     * dereferences null fields.
     */
    public void shutdown() {

        enabled = false;
        api.cancel2();
        api = null;
        executor.shutdownNow();
        executor = null;
        AppUtil.logDebug(TAG, "shutdownNow()");
    }

    /**
     * Fetches the subscription configuration for the account, then replaces the encrypted
     * ORGANIZATION, EMPLOYEES and DEL_EMPLOYEES entries with plain text. Result is -999 when the
     * server returns nothing or the reply isn't valid JSON, and -998 when any decryption fails. An
     * exception part way through is only logged, leaving result and resultObject as they were at
     * that point.
     */
    public void fetchOrganization(String account, final JsonCallback callback) {

        final String accountId = account;

        executor.submit(new Runnable() {

            @Override
            public void run() {
                JSONObject resultObject = null;
                int result = -999;

                // Read on the worker thread at run time, so it reflects the Organization state
                // when the task runs, not when it was submitted.
                final String password = Organization.getInstance().getIdString();

                String api_ret = api.fetchSubscriptionConfig(accountId);

                if (api_ret != null) {

                    AppUtil.logDebug(TAG, api_ret);

                    try {
                        resultObject = new JSONObject(api_ret);


                        if (resultObject.has("RESULT")) {
                            result = resultObject.getInt("RESULT");
                        }




                        /* 復号  組織情報  社員一覧   削除社員一覧 */
                        if (result == 0 && resultObject.has("ORGANIZATION")) {
                            // Each decryption stage runs only while result is still 0, so the
                            // first failure skips all later stages.
                            String crypt = resultObject.getString("ORGANIZATION");
                            AppUtil.logDebug(TAG, "crypt organization:" + crypt.length() + " " + crypt);
                            // An empty ORGANIZATION string is treated as absent and removed
                            // instead of being decrypted.
                            if (crypt.isEmpty()) {
                                resultObject.remove("ORGANIZATION");
                            } else {

                                final String decrypt = decrypt(accountId, password, crypt);
                                // On failure the encrypted ORGANIZATION value is left in the
                                // object, but the callback sees result -998.
                                if (decrypt.isEmpty()) {
                                    result = -998;
                                } else {
                                    resultObject.put("ORGANIZATION", decrypt);
                                }
                            }
                        }

                        if (result == 0 && resultObject.has("EMPLOYEES")) {

                            JSONArray encrypt = resultObject.getJSONArray("EMPLOYEES");
                            // Removed before decrypting, so the key comes back only when every
                            // entry decrypted and at least one was present. An empty array or a
                            // failed entry leaves EMPLOYEES missing.
                            resultObject.remove("EMPLOYEES");

                            if (encrypt.length() > 0) {
                                JSONArray decrypt = new JSONArray();

                                for (int i = 0; i < encrypt.length(); i++) {

                                    AppUtil.logDebug(TAG, "crypt:" + encrypt.getString(i));

                                    String empName = decrypt(accountId, password, encrypt.getString(i));
                                    // One bad entry aborts the whole list: with three entries
                                    // where the second fails, the first is discarded and result
                                    // becomes -998.
                                    if (empName.isEmpty()) {
                                        result = -998;
                                        break;
                                    } else {
                                        decrypt.put(empName);
                                    }
                                }
                                if (result == 0) {
                                    if (decrypt.length() > 0) {
                                        resultObject.put("EMPLOYEES", decrypt);
                                    }
                                }


                            }
                        }


                        if (result == 0 && resultObject.has("DEL_EMPLOYEES")) {

                            JSONArray encrypt = resultObject.getJSONArray("DEL_EMPLOYEES");
                            // Same scheme as EMPLOYEES: the key is restored only when all entries
                            // decrypt.
                            resultObject.remove("DEL_EMPLOYEES");

                            if (encrypt.length() > 0) {
                                JSONArray decrypt = new JSONArray();

                                for (int i = 0; i < encrypt.length(); i++) {

                                    AppUtil.logDebug(TAG, "crypt:" + encrypt.getString(i));

                                    String empName = decrypt(accountId, password, encrypt.getString(i));
                                    if (empName.isEmpty()) {
                                        result = -998;
                                        break;
                                    } else {
                                        decrypt.put(empName);
                                    }
                                }
                                if (result == 0) {
                                    if (decrypt.length() > 0) {
                                        resultObject.put("DEL_EMPLOYEES", decrypt);
                                    }
                                }


                            }
                        }

                    } catch (Exception e) {
                        AppUtil.logException(e);
                    }
                }
                if (callback != null) {
                    callback.onResult(result, resultObject);
                }
            }
        });
    }

    /**
     * Calls the server's account-info request. Result is -999 when the reply is null and -998 on
     * any exception, including a reply without RESULT.
     */
    public void fetchStatus(final JsonCallback callback) {

        executor.submit(new Runnable() {

            @Override
            public void run() {
                JSONObject resultObject = null;
                int result = -999;
                try {
                    resultObject = api.fetchAccountInfo();
                    if (resultObject != null) {
                        result = resultObject.getInt("RESULT");
                    }
                } catch (Exception e) {
                    AppUtil.logException(e);
                    result = -998;
                }
                // Not null-checked, unlike fetchOrganization, so a null callback throws inside the
                // worker task.
                callback.onResult(result, resultObject);

            }

        });

    }

    /**
     * Sends one record for the employee and reports the server's RESULT, using the same -999 and
     * -998 conventions as fetchStatus.
     */
    public void submitRecord(final String employee, final int datetime,
                             final JsonCallback callback) {

        executor.submit(new Runnable() {

            @Override
            public void run() {
                JSONObject resultObject = null;
                int result = -999;
                try {

                    // Integer division drops the two lowest decimal digits of datetime, e.g. 93045
                    // becomes 930.
                    resultObject = api.fetchRecord(employee, datetime / 100);

                    if (resultObject != null) {
                        result = resultObject.getInt("RESULT");
                    }
                } catch (Exception e) {
                    AppUtil.logException(e);
                    result = -998;

                }
                callback.onResult(result, resultObject);

            }

        });

    }

    /**
     * サブスクリプション情報を取得する
     */

    public void fetchSubscription(final String orderId,
                                  final String purchaseToken, final boolean force,
                                  final SubscriptionCallback callback) {

        // Verifies the purchase with the server and posts the outcome through notifySubscription.
        // Any Throwable, including a missing RESULT or SUBSCRIPTION key, is reported as result -1
        // with subscription 0.
        executor.submit(new Runnable() {

            @Override

            public void run() {
                int result = -999;
                int subscription = 0;
                try {
                    JSONObject resultObject = api.verifyPurchase(orderId,
                            purchaseToken, force);
                    if (resultObject != null) {
                        result = resultObject.getInt("RESULT");
                        if (result == 0) {
                            subscription = resultObject.getInt("SUBSCRIPTION");
                        }
                    }
                    notifySubscription(result, subscription, callback);
                } catch (Throwable t) {
                    notifySubscription(-1, 0, callback);
                }
            }

        });

    }

    /**
     * Each call builds a fresh executor and server client without shutting down earlier ones, so
     * it pairs with shutdown().
     */
    public void start() {
        executor = Executors.newFixedThreadPool(1);
        api = new ServerClient();
        enabled = true;
    }

    /**
     * Despite the name, this calls the server's status request, with the same -999 and -998 result
     * conventions as fetchStatus.
     */
    public void fetchConfig(final JsonCallback callback) {

        executor.submit(new Runnable() {

            @Override
            public void run() {
                JSONObject resultObject = null;
                int result = -999;
                try {
                    resultObject = api.fetchStatus();
                    if (resultObject != null) {
                        result = resultObject.getInt("RESULT");
                    }
                } catch (Exception e) {
                    AppUtil.logException(e);
                    result = -998;
                }
                callback.onResult(result, resultObject);

            }

        });

    }

    /**
     * 保存済みのメールアドレスとアプリIDでアカウントを確認する
     *
     * @param callback 結果の通知先
     */
    public void registerAddress(final MessageCallback callback) {
        // Runs the account check with the stored mail address and the application UUID. The result
        // is posted through notifyMessage, and any Throwable becomes -1.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {

                    // Falls back to "" when no address has been saved, and that empty value is
                    // still sent to checkAccount.
                    String sharedString = AppPrefs.getInstance().getString3("APPS_MAILADDRESS_KEY", "");
                    String appId = AppPrefs.getInstance().getApplicationUuid();
                    int result = api.checkAccount(sharedString, appId);
                    notifyMessage(result, callback);

                } catch (Throwable t) {
                    notifyMessage(-1, callback);
                }
            }
        });
    }


}
