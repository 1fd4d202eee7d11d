/*
 * Shows the information screen. show() loads records from RecordRepository, lists them through
 * RecordAdapter, then saves the last record back with the flag true; when there are no records it
 * installs a no-data empty view instead. The back arrow hides the screen and calls
 * MainActivity.cancelModal2. onCancel hides it again and, when resetOnClose is set, reopens the
 * admin menu.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.data.TimeRecord;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;

import java.util.List;

public class InformationDialog implements Dialog2 {

    private static final String LOG_TAG = "n";
    /**
     * Whether onCancel returns to the admin menu. It is true with the no-argument constructor;
     * otherwise it takes the constructor argument.
     */
    private boolean resetOnClose = true;

    public InformationDialog() {
    }

    public InformationDialog(boolean isAdminMode) {
        resetOnClose = isAdminMode;
    }

    /**
     * A fresh adapter replaces the previous one on every show, so repeated shows do not append
     * duplicate rows.
     */
    private void populateInfoList(List<TimeRecord> recordList) {
        ListView listView = (ListView) MainActivity.getInstance().findViewById(R.id.infomationListView);
        RecordAdapter adapter = new RecordAdapter(MainActivity.getInstance(), R.layout.info_listview_row, recordList);
        listView.setAdapter(adapter);
    }

    public void close() {
        MainActivity.getInstance().cancelModal2();
    }

    @Override
    public boolean onBackPressed() {
        // This screen has no inner dialog to close, so back is never consumed here.
        return false;
    }

    @Override
    public void onCancel() {
        MainActivity.getInstance().findViewById(R.id.InfomationDialog).setVisibility(View.GONE);

        if (resetOnClose) {
            AdminMenu.show2();
        }
    }

    @Override
    public void show() {
        AppUtil.logDebug(LOG_TAG, "Information onShow");
        final View container = MainActivity.getInstance().findViewById(R.id.InfomationDialog);
        TextView infoTitle = (TextView) container.findViewById(R.id.infomation_title_text);
        
        infoTitle.setText(AppPrefs.getInstance().getString2(R.string.infomation_text, 30));
        
        List<TimeRecord> recordList = RecordRepository.getInstance().loadRecords();
        
        // A null or empty list shows the no-data empty view instead of populating.
        if (recordList != null && !recordList.isEmpty()) {
            AppUtil.logDebug(LOG_TAG, "size=" + recordList.size());

            for (TimeRecord record : recordList) {
                AppUtil.logDebug(LOG_TAG, "date=" + record.getStartTime() + ", msg=" + record.getName() + ", new=" + record.isEnabled());
            }

            // The list is filled before the last record is saved back, so the rows reflect the
            // loaded state.
            populateInfoList(recordList);

            // Hand the last record back to the repository with the flag set
            TimeRecord oldestRecord = recordList.get(recordList.size() - 1);
            RecordRepository.getInstance().saveRecord(oldestRecord, true);
        } else {
            ListView listView = (ListView) MainActivity.getInstance().findViewById(R.id.infomationListView);
            TextView emptyText = new TextView(MainActivity.getInstance());
            emptyText.setText(AppPrefs.getInstance().getStringById(R.string.no_data));
            // The empty view shows only once it is in the layout; one from an earlier show is
            // removed first.
            ViewGroup parent = (ViewGroup) listView.getParent();
            parent.removeView(listView.getEmptyView());
            parent.addView(emptyText);
            listView.setEmptyView(emptyText);
        }

        container.setVisibility(View.VISIBLE);
        // The action panel is deactivated for as long as this screen is shown.
        MainActivity.getInstance().getActionPanel().setActive(false);

        ImageButton imgViewBack = (ImageButton) container.findViewById(R.id.imgBtnBack);
        imgViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (container != null) {
                    container.setVisibility(View.GONE);
                    close();
                }
            }
        });

    }
}
