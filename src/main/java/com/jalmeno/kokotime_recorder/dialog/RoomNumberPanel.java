/*
 * Shows a scrollable list of seat numbers 1 to 9999 in a panel of the main activity, each labelled
 * with its occupant's name from RoomManager or with a free-seat text. Tapping a free seat stores
 * it in selectedRoom and shows it in the header text. The select button then closes the panel and
 * hands that number to the RoomSelectListener given at construction. lastActivityTime is set when
 * the panel is shown and refreshed whenever a row is drawn, and isTimedOut measures inactivity
 * from it.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.data.Employee;
import com.jalmeno.kokotime_recorder.data.RoomManager;
import com.jalmeno.kokotime_recorder.service.MainService;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;

@SuppressLint("DefaultLocale")
public class RoomNumberPanel implements Dialog2, Cancellable, View.OnClickListener {

    public static final String TAG = RoomNumberPanel.class.getSimpleName();

    private View rootView;
    /**
     * -1 until show() runs, so isTimedOut stays false before the panel is shown.
     */
    private long lastActivityTime = -1;
    /**
     * 0 means nothing chosen yet; seats start at 1, so 0 is never a real seat.
     */
    private int selectedRoom = 0;
    private RoomSelectListener listener;
    public interface RoomSelectListener {
        public void onRoomSelected(int room);
    }

    public RoomNumberPanel(RoomSelectListener listener) {
        this.listener = listener;
    }
    @Override
    public boolean isTimedOut() {
        // Times out once more than 20000 ms pass since the last activity: shown at time t with no
        // row drawn, it reports true from t + 20001 ms on.
        if(lastActivityTime == -1) return false;
        long t = System.currentTimeMillis();
        return ((t - lastActivityTime) > 20000);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Hides the panel view and then cancels the modal through MainActivity; the back button,
     * cancel and a confirmed selection all end here.
     */
    public void dismissPanel() {
        AppUtil.logDebug(TAG, "cancel()");
        this.onCancel();
        MainActivity.getInstance().cancelModal2();
    }

    /**
     * Always reports closed (false). onBackPressed has no effect here.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        onBackPressed();
        this.dismissPanel();
        return false;
    }

    @Override
    public void onCancel() {
        View view = MainActivity.getInstance().findViewById(R.id.RoomNumberSelection);
        view.setVisibility(View.GONE);
    }

    /**
     * Only the select button is handled, and only after a seat is chosen; the panel closes before
     * the listener receives the seat number.
     */
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btn_select) {
            if(selectedRoom != 0) {
                dismissPanel();
                listener.onRoomSelected(selectedRoom);
            }
        }
    }

    @Override
    public void show() {

        AppUtil.logDebug(TAG, "PunchLogView onShow");
        Context context = AppPrefs.getInstance().getContext();

        rootView = MainActivity.getInstance().findViewById(R.id.RoomNumberSelection);
        rootView.setVisibility(View.VISIBLE);

        TextView selectedText = rootView.findViewById(R.id.txt_selected);
        selectedText.setText("番号を選択してください");

        ImageButton imgButton = rootView.findViewById(R.id.imgBtnBack);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPanel();
            }
        });

        final TextView selectedText2 = selectedText;
        ListView roomLogListView = rootView.findViewById(R.id.lstRoomNumber);
        roomLogListView.setVisibility(View.VISIBLE);
        roomLogListView.setAdapter(new RoomNumberAdapter(context));
        roomLogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // List positions start at 0 and seats at 1, so position 0 is seat 1. Tapping an
                // occupied seat leaves the earlier choice unchanged.
                int index = i + 1;
                String occupantId = RoomManager.getInstance().getEmployeeAtSeat(index);
                if(occupantId == null) {
                    selectedRoom = index;
                    selectedText2.setText("番号：" + selectedRoom);
                }
            }
        });

        View button = rootView.findViewById(R.id.btn_select);
        button.setOnClickListener(this);
        // Starts the inactivity clock used by isTimedOut.
        lastActivityTime = System.currentTimeMillis();
    }

    /**
     * Rows have no backing data: getItem and getItemId return fixed values, and each row is built
     * from its position alone.
     */
    private class RoomNumberAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private int firstLineColor;
        private int secondLineColor;
        RoomNumberAdapter(Context context) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            firstLineColor = MainActivity.getInstance().getResources().getColor(R.color.listview_first_line_bgcolor);
            secondLineColor = MainActivity.getInstance().getResources().getColor(R.color.listview_secound_line_bgcolor);
        }

        @Override
        public int getCount() {
            // A fixed count, so the rows are seats 1 through 9999.
            return 9999;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Drawing a row, as happens while scrolling, counts as activity for isTimedOut.
            lastActivityTime = System.currentTimeMillis();
            View view;
            if (convertView == null) {
                view = inflater.inflate(R.layout.room_number_list_item, null);
            } else {
                view = convertView;
            }

            TextView txtNumber = view.findViewById(R.id.txt_number);
            int number = position + 1;
            txtNumber.setText(String.valueOf(number));
            String occupantId = RoomManager.getInstance().getEmployeeAtSeat(number);
            // This default text is shown for a free seat. An occupied seat whose employee is not
            // found shows the occupant's id from the room manager.
            String name = "選択できます";
            if(occupantId != null) {
                name = occupantId;
                Employee record = MainService.getInstance().findRecordById(occupantId);
                if(record != null) {
                    name = record.getName();
                }
            }
            TextView txtName = view.findViewById(R.id.txt_name);
            txtName.setText(name);

            // Rows alternate colors by position parity, set on every call so recycled views stay
            // correct.
            view.setBackgroundColor(position % 2 == 0 ? firstLineColor : secondLineColor);
            return view;
        }
    }

}
