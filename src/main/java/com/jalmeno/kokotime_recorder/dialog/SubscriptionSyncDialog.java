/*
 * Runs the subscription sync screen: show() reveals the panel and wires its buttons, and a tap on
 * the sync button captures the current record ids and starts a chain of callbacks. The status
 * check goes through SyncRequestCallback and the data fetch through SubscriptionDataCallback,
 * which hands the response to processSyncData. That method parses organization, employee and
 * deletion data, saves the organization, sorts employees into lists and passes them to the
 * asynchronous database with a ConfigLoadCallback. That callback and its ReloadRunnable call back
 * into showErrorMessage, showLastSyncDate and refreshPunchButtons, and the last two use
 * dialogView, so show() must have run first.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.content.res.Resources;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.data.AsyncDatabase;
import com.jalmeno.kokotime_recorder.data.Employee;
import com.jalmeno.kokotime_recorder.data.Organization;
import com.jalmeno.kokotime_recorder.service.MainService;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.DialogHelper;
import com.jalmeno.kokotime_recorder.util.HexUtil;
import com.jalmeno.kokotime_recorder.util.PurchaseManager;
import com.jalmeno.kokotime_recorder.view.clock.MainView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionSyncDialog implements Dialog2 {

    private static final String TAG = "b0";

    /**
     * Assigned in show(); showLastSyncDate and refreshPunchButtons dereference it without a check.
     */
    private View dialogView;
    /**
     * Record ids taken from MainService when the sync button is tapped; applyEmployeeChanges uses
     * them to split employees, and the field stays null until the first tap.
     */
    private List<String> subscriptions;

    /**
     * Posts its work through DialogHelper, hiding the processing overlay before showing the
     * message; ConfigLoadCallback also uses it for the success message load_new_config.
     */
    void showErrorMessage(int messageId) {
        DialogHelper.getInstance().post(new Runnable() {

            @Override
            public void run() {
                MainActivity.getInstance().findViewById(R.id.ProcessingDialog).setVisibility(View.GONE);
                DialogHelper.getInstance().showMessage(messageId);
            }
        });
    }


    /**
     * Collects the four optional response fields, then either applies the changes or reports
     * no_new_data; any exception from parsing, the organization save or the employee step ends in
     * data_parse_error.
     */
    final void processSyncData(String uuid, JSONObject responseObject) {
        JSONObject orgData = null;

        JSONArray empArray = null;

        JSONArray delEmpArray = null;
        // Stays -1 when TIME is missing; that value travels to ConfigLoadCallback and is saved,
        // after which showLastSyncDate hides the date because it is not above 0.
        long ts = -1;

        try {
            AppPrefs.getInstance().getApplicationUuid();

            if(responseObject.has("ORGANIZATION")) {
                // ORGANIZATION holds JSON text rather than an object, so it is parsed a second
                // time.
                String orgDataString = responseObject.getString("ORGANIZATION");
                AppUtil.logDebug(TAG, "ORGANIZATION:"+orgDataString);
                orgData = new JSONObject(orgDataString);
            }

            if(responseObject.has("EMPLOYEES")) {
                empArray = responseObject.getJSONArray("EMPLOYEES");
            }

            if(responseObject.has("DEL_EMPLOYEES")) {
                delEmpArray = responseObject.getJSONArray("DEL_EMPLOYEES");
            }

            if(responseObject.has("TIME")) {
                ts = responseObject.getLong("TIME");
            }

            // Any one of the three data fields is enough to proceed; a response carrying only TIME
            // counts as no new data.
            if(orgData != null || empArray != null || delEmpArray != null) {
                boolean orgDataLoaded = loadOrganizationData2(orgData);

                applyEmployeeChanges(empArray, delEmpArray, ts, orgDataLoaded);
            } else {
                showErrorMessage(R.string.no_new_data);
            }
        } catch(Exception e) {
            AppUtil.logException(e);
            showErrorMessage(R.string.data_parse_error);
        }
    }

    /**
     * Builds three lists for setSubscriptionConfig: regular updates, updates for captured
     * subscription record ids, and deletions, with updates dropped when a newer deletion of the
     * same uuid exists.
     */
    private void applyEmployeeChanges(JSONArray empArray, JSONArray delEmpArray, long ts, boolean orgDataLoaded) {
        // Maps uuid to its delete entry; if a uuid appears twice, the later entry overwrites the
        // earlier one.
        Map<String, Employee> interval = new HashMap<String, Employee>();

        if(delEmpArray != null) {
            for(int i=0; i<delEmpArray.length(); i++) {
                try {

                    String employeeJson = delEmpArray.getString(i);
                    Employee de = Employee.fromJson(new JSONObject(employeeJson));

                    if(de != null) {
                        interval.put(de.getUuid(), de);
                    }
                } catch(JSONException e) {
                    AppUtil.logException(e);
                }
            }
        }

        List<Employee> updateEmployee = new ArrayList<Employee>();
        List<Employee> updateSubScripEmployee = new ArrayList<Employee>();

        List<String> updateSubScripEmpId = new ArrayList<String>();

        if(empArray != null) {
            for(int i=0; i<empArray.length(); i++) {
                try {
                    String employeeJson = empArray.getString(i);
                    Employee e = Employee.fromJson(new JSONObject(employeeJson));

                    if(e != null) {
                        boolean needsUpdate = true;

                        String eUuid = e.getUuid();

                        // 削除データの方が新しい場合は更新しない
                        if(interval.containsKey(eUuid)) {
                            Employee d = interval.get(eUuid);

                            // Only a strictly newer deletion wins: delete ts 200 with update ts
                            // 150 drops the update, while equal timestamps of 200 keep it.
                            if(d.getTs() > e.getTs()) {
                                needsUpdate = false;
                            }
                        }

                        if(needsUpdate) {
                            e.getCardString();

                            // Requires subscriptions to be set, which the sync button's click
                            // handler does before requestSync.
                            if(subscriptions.contains(e.getUuid())) {
                                updateSubScripEmployee.add(e);
                            } else {
                                updateEmployee.add(e);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Holds every delete entry that parses, whether or not a newer update for the same uuid
        // was kept above.
        List<Employee> deleteEmployee = new ArrayList<Employee>();

        // A single try wraps the whole loop, so one bad entry abandons the remaining deletions.
        // Each element is a JSON string, parsed the same way as above.
        try {
            if(delEmpArray != null) {
                for(int i=0; i<delEmpArray.length(); i++) {
                    JSONObject eJson = new JSONObject(delEmpArray.getString(i));
                    Employee e = new Employee(eJson);
                    deleteEmployee.add(e);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The callback receives the response time and whether organization defaults were applied,
        // so it can save the time and decide on a button refresh.
        AsyncDatabase.getInstance().setSubscriptionConfig(updateEmployee, updateSubScripEmployee, deleteEmployee, new ConfigLoadCallback(this, ts, orgDataLoaded));
    }

    /**
     * Returns what applyDefaults reports, but save runs whenever organization JSON is present,
     * even when that result is false; null input returns false without touching Organization.
     */
    private boolean loadOrganizationData2(JSONObject orgJson) throws IOException, JSONException {
        AppUtil.logDebug(TAG, "loadOrganizationData()");
        boolean orgDataLoaded = false;

        if(orgJson != null) {
            orgDataLoaded = Organization.getInstance().applyDefaults(orgJson);
            Organization.getInstance().save();
        }

        return orgDataLoaded;
    }


    /**
     * Shows the stored last sync time or hides the label when the stored value is 0 or less.
     */
    final void showLastSyncDate() {
        long ts = AppPrefs.getInstance().getLastSubscriptionConfig();
        TextView tv = (TextView)dialogView.findViewById(R.id.last_sync_date);

        if(ts > 0) {
            Resources res = AppPrefs.getInstance().getResources();
            // The stored value is divided by 1000 and the quotient is used as epoch milliseconds.
            Date d = new Date(ts/1000);
            String lastSyncStr = res.getString(R.string.last_sync_date_is, d.toString());

            // Only the Japan locale gets the fixed yyyy/MM/dd HH:mm:ss pattern in the Asia/Tokyo
            // zone; other locales keep Date.toString in the default zone.
            if(AppPrefs.getInstance().getResources().getConfiguration().locale.equals(Locale.JAPAN)) {
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                sdf2.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
                lastSyncStr = res.getString(R.string.last_sync_date_is, sdf2.format(d));
            }

            tv.setText(lastSyncStr);
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }
    }


    /**
     * 打刻ボタンのラベルを再設定する。
     *
     * <p>Organization のデータからボタンラベルを更新し、
     * MainService を介してリロードをトリガーする。選択中のボタンインデックスは
     * 有効範囲外であれば 0 に戻す。</p>
     */
    final void refreshPunchButtons() {
        // Posted to the view so the label and panel changes run on the UI thread.
        dialogView.post(new Runnable() {

            @Override
            public void run() {
                MainView actionPanel = MainActivity.getInstance().getActionPanel();
                int selectButtonIndex = actionPanel.getValue();

                AppUtil.logDebug(TAG, "getSelectPunchButtonIndex:" + selectButtonIndex);

                String[] buttonLabels = Organization.getInstance().getPunchNameArray();

                // A negative selection is passed back unchanged; only an index above the highest
                // valid one is reset.
                if(selectButtonIndex >= 0) {
                    int max = 1;

                    // Buttons come in pairs: with labels 2 and 3 set but 4 blank, max is 3, so a
                    // selected index of 4 becomes 0.
                    if(!AppUtil.isBlank(buttonLabels[2]) && !AppUtil.isBlank(buttonLabels[3])) {
                        max = 3;

                        if(!AppUtil.isBlank(buttonLabels[4]) && !AppUtil.isBlank(buttonLabels[5])) {
                            max = 5;
                        }
                    }

                    if(selectButtonIndex > max) {
                        selectButtonIndex = 0;
                    }
                }

                // Reads indexes 0 to 5, so getPunchNameArray must return at least six entries.
                for(int i=0; i<6; i++) {
                    actionPanel.setLabel(i, buttonLabels[i]);
                }

                actionPanel.setValue(selectButtonIndex);

                // Runs after the labels and selection are set on the panel.
                MainService.getInstance().reloadOrganizationData(true);
            }
        });
    }

    /**
     * 同期処理を開始する。
     *
     * <p>一時 UUID を生成し、PurchaseManager で状態を確認する。
     * 成功した場合はデータダウンロードフローを開始する。</p>
     */
    private void requestSync() {
        // A fresh UUID is generated for each request and carried through to fetchOrganization.
        String temp_uuid = HexUtil.toHex(HexUtil.uuidToBytes(UUID.randomUUID()));

        // The callback keeps the UUID so the later fetchOrganization call and processSyncData use
        // the same value.
        PurchaseManager.getInstance().postDataToServer(new SyncRequestCallback(this, temp_uuid));
    }

    public void goBack() {
        MainActivity.getInstance().cancelModal2();
    }

    @Override
    public boolean onBackPressed() {
        // Returns false for every back press.
        return false;
    }

    /**
     * Hides the sync panel and opens the admin menu in its place.
     */
    @Override
    public void onCancel() {
        MainActivity.getInstance().findViewById(R.id.DownloadSubsConfigDialog).setVisibility(View.GONE);

        AdminMenu.show2();
    }

    @Override
    public void show() {
        AppUtil.logDebug(TAG, "onShow");

        dialogView = MainActivity.getInstance().findViewById(R.id.DownloadSubsConfigDialog);
        dialogView.setVisibility(View.VISIBLE);

        showLastSyncDate();

        dialogView.findViewById(R.id.syncSubscriptionConfig).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                MainActivity.getInstance().findViewById(R.id.ProcessingDialog).setVisibility(View.VISIBLE);

                // Captured before requestSync so that applyEmployeeChanges has the list when the
                // response arrives.
                subscriptions = MainService.getInstance().getRecordIds();
                requestSync();
            }
        });

        OnClickListener backButtonListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                goBack();
            }

        };

        View backButton = dialogView.findViewById(R.id.imgBtnBack);
        backButton.setOnClickListener(backButtonListener);
    }

}
