/*
 * Shows one day's room entry and exit log in a full-screen panel of the main activity, with a date
 * button that opens a calendar to pick another day. show() must run first: it captures resources,
 * context and the root view, installs a RoomLogAdapter on the list and loads today's log, and
 * loadRoomLog and updateDateButton rely on that. Picking a date in showDatePicker relabels the
 * button, stores the new day number in currentDate and reloads the list. currentDate is shared
 * with the adapter, which reads it while drawing rows to decide whether a time needs a date.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.data.Employee;
import com.jalmeno.kokotime_recorder.data.Organization;
import com.jalmeno.kokotime_recorder.data.RoomEntry;
import com.jalmeno.kokotime_recorder.data.RoomLogReader;
import com.jalmeno.kokotime_recorder.service.MainService;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.HolidayPickerDialog;
import com.squareup.timessquare.CalendarPickerView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

@SuppressLint("DefaultLocale")
public class RoomLogPanel implements Dialog2 {

	public static final String TAG = "w";

	private android.content.res.Resources resources = null;
	private Context context = null;
	private View rootView = null;
	/**
	 * Day number of the log being shown, from AppUtil.getDayNumber; set in show() and on each date
	 * pick, and read by RoomLogAdapter.getView.
	 */
	private int currentDate;

	/**
	 * The open date picker, or null; each close path in this class resets it to null.
	 */
	private AlertDialog datePickerDialog = null;
	private AlertDialog pendingDialog = null;

	/**
	 * Replaces the list with the given day's entries. The adapter is fetched and cast, so show()
	 * must have installed it. Each entry's employee id is overwritten with the employee's display
	 * name, or with an empty string when no employee is looked up or found; getView reads that
	 * field back as the name and draws an empty one as a separator row.
	 */
	private void loadRoomLog(int date) {
		RoomLogReader logReader = new RoomLogReader(date);
		List<RoomEntry> entries = logReader.loadEntries();
		ListView listView = (ListView)rootView.findViewById(R.id.lstRoomLog);
		RoomLogAdapter logAdapter = (RoomLogAdapter) listView.getAdapter();
		// Clearing first keeps rows from an earlier day out of the list.
		logAdapter.clear();
		for(RoomEntry entry : entries) {
			String employeeId = entry.getEmployeeId();
			Employee employee = null;
			// an all-zero id marks an entry without an employee
			if(!"00000000000000000000000000000000".equals(employeeId)) {
				employee = MainService.getInstance().findRecordById(employeeId);
			}
			entry.setEmployeeId(employee == null ? "" : employee.getName());
			logAdapter.add(entry);
		}
	}

	/**
	 * Labels the date button with the abbreviated weekday, date and year of the given epoch
	 * milliseconds, padded with a space on each side, in the same format show() uses for today.
	 */
	private void updateDateButton(long date) {
		String dateString = DateUtils.formatDateTime(context, date,
				DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		Button btnDate = rootView.findViewById(R.id.btnDateSelect);
		btnDate.setText(" "+dateString+" ");
	}

	/**
	 * Builds a single-selection calendar from three years ago to one day ahead of now. It marks
	 * national holidays when the organization enables them, plus the organization's extra days off
	 * and extra workdays. It always opens with today selected, not with currentDate.
	 */
	private void showDatePicker() {
		Calendar minDate = Calendar.getInstance();
		minDate.add(Calendar.YEAR, -3);

		Calendar maxDate = Calendar.getInstance();
		maxDate.add(Calendar.DATE, 1);

		View dateView = LayoutInflater.from(context)
				.inflate(R.layout.punch_log_date_dialog, null);
		
        boolean jpHoliday = Organization.getInstance().getNationalHoliday();
        Pair<String, String> dateNames
        			= Organization.getInstance().getHolidays();
        // The pair holds the extra days off in first and the extra workdays in second; both are
        // parsed into long arrays and copied into sets for the picker.
        long[] alienDaysOff = Organization.parseLongArray(dateNames.first);
        long[] alienWorkdays = Organization.parseLongArray(dateNames.second);
        int firstDayOfWeek = Organization.getInstance().getWeeklyHoliday();
        HashSet<Long> dateHolidays = HolidayPickerDialog.loadJapaneseHolidays(jpHoliday);
        HashSet<Long> daysOff = new HashSet<>();
        HashSet<Long> workdays = new HashSet<>();
        for(Long i: alienDaysOff) daysOff.add(i);
        for(Long i: alienWorkdays) workdays.add(i);

        // The inflated layout's root is cast to CalendarPickerView, so punch_log_date_dialog must
        // have that view as its root.
        CalendarPickerView.FluentInitializer fluent = ((CalendarPickerView) dateView).init(
				minDate.getTime(), 
				maxDate.getTime(), 
				firstDayOfWeek, 
				dateHolidays,
				daysOff,
				workdays,
				false);
        
        fluent.inMode(CalendarPickerView.SelectionMode.SINGLE);
        fluent.withSelectedDate(new Date());

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
		builder.setTitle(resources.getString(R.string.select_date));
		builder.setView(dateView);
		builder.setNeutralButton(resources.getString(R.string.view_config_action_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				try {
					// cancel() also fires the OnCancelListener set below, which dismisses the
					// dialog; any failure is only logged.
					dialog.cancel();
				} catch(Throwable ex) {
					AppUtil.logException(ex);
				}
				datePickerDialog = null;
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				datePickerDialog = null;
			}
		});

		datePickerDialog = builder.create();
		datePickerDialog.show();

		((CalendarPickerView) dateView).setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
			@Override
			public void onDateSelected(Date date) {
				AppUtil.logDebug(TAG, "Date Selected:"+date.getTime());
				try {
					datePickerDialog.dismiss();
				} catch(Throwable ex) {
					AppUtil.logException(ex);
				}
				datePickerDialog = null;
				// The dialog is closed first, then the label, currentDate and the list are updated
				// in that order, so rows drawn after loadRoomLog already see the new currentDate.
				updateDateButton(date.getTime());				
			    currentDate = AppUtil.getDayNumber(date.getTime(), 0);
			    loadRoomLog(currentDate);
			}
		});
		
	}

	/**
	 * Closes the panel through MainActivity.cancelModal2; the back image button calls this.
	 */
	public void cancel4() {
		AppUtil.logDebug(TAG, "cancel()");
		MainActivity.getInstance().cancelModal2();
	}


	/**
	 * Dismisses the date picker and the pending dialog when open, ignoring errors from dismiss,
	 * and returns false in every case.
	 */
	@Override
	public boolean onBackPressed() {
		if(datePickerDialog != null) {
			try {
				datePickerDialog.dismiss();
			} catch(Throwable ignored) {}
			datePickerDialog = null;
		}
		
		if(pendingDialog != null) {
			try {
				pendingDialog.dismiss();
			} catch(Throwable ignored) {}
			pendingDialog = null;
		}

		return false;
	}	

	/**
	 * Only hides the panel's root view; the list keeps its rows.
	 */
	@Override
	public void onCancel() {		
		View view = MainActivity.getInstance().findViewById(R.id.RoomLogView);
		view.setVisibility(View.GONE);		
	}

	@Override
	public void show() {

		AppUtil.logDebug(TAG, "PunchLogView onShow");
		resources = AppPrefs.getInstance().getResources();
		context = AppPrefs.getInstance().getContext();
		rootView = MainActivity.getInstance().findViewById(R.id.RoomLogView);
		rootView.setVisibility(View.VISIBLE);

		// currentDate and the button label are both derived from this one instant, so they name
		// the same day.
		Date now = new Date();
		currentDate = AppUtil.getDayNumber(now.getTime(), 0);

		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(now.getTime());
		String dateString = DateUtils.formatDateTime(context, today.getTimeInMillis(),
				DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

		Button btnDate = rootView.findViewById(R.id.btnDateSelect);
		btnDate.setText(" "+dateString+" ");
		btnDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});
		
		ImageButton imgButton = rootView.findViewById(R.id.imgBtnBack);
		imgButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel4();
			}
		});

		ListView roomLogListView = rootView.findViewById(R.id.lstRoomLog);
		roomLogListView.setVisibility(View.VISIBLE);
		// A new adapter on every show, so loadRoomLog's cast finds a RoomLogAdapter and no rows
		// from an earlier showing remain.
		roomLogListView.setAdapter(new RoomLogAdapter(context));

		View seatHeaderView = rootView.findViewById(R.id.txtRoomListHeaderNumber);
		// The seat-number header is shown only in subscription mode two, the same check the
		// adapter uses for each row's seat number.
		if(AppPrefs.getInstance().isSubscriptionModeTwo()) {
			seatHeaderView.setVisibility(View.VISIBLE);
		} else {
			seatHeaderView.setVisibility(View.GONE);
		}


		loadRoomLog(currentDate);
	}

	/**
	 * Draws one RoomEntry per row. An entry with an empty name becomes a separator row with all
	 * text hidden. Otherwise the name and in and out times are shown, plus the seat number in
	 * subscription mode two. Every visibility is set on each call because a recycled view keeps
	 * the state of the row it last showed.
	 */
	private class RoomLogAdapter extends ArrayAdapter<RoomEntry> {

		private LayoutInflater inflater;
		private int firstLineColor;
		private int secondLineColor;
		RoomLogAdapter(Context context) {
			super(context, R.layout.room_entry_list_item);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
			firstLineColor = MainActivity.getInstance().getResources().getColor(R.color.listview_first_line_bgcolor);
			secondLineColor = MainActivity.getInstance().getResources().getColor(R.color.listview_secound_line_bgcolor);
		}		

		@Override
		public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {

			View view;
			if (convertView == null) {				
				view = inflater.inflate(R.layout.room_entry_list_item, null);				
			} else {
				view = convertView;				
			}

			RoomEntry record = getItem(position);
			if (record != null) {
				View separator = view.findViewById(R.id.separator);
				TextView txtName = view.findViewById(R.id.txt_name);
				TextView txtIn = view.findViewById(R.id.txt_room_in);
				TextView txtOut = view.findViewById(R.id.txt_room_out);
				TextView txtNumber = view.findViewById(R.id.txt_number);
				String employeeName = record.getEmployeeId();
				
				if(employeeName.isEmpty()) {
					separator.setVisibility(View.VISIBLE);
					txtName.setVisibility(View.GONE);
					txtIn.setVisibility(View.GONE);
					txtOut.setVisibility(View.GONE);
					txtNumber.setVisibility(View.GONE);
				} else {
					separator.setVisibility(View.GONE);
					txtName.setVisibility(View.VISIBLE);
					txtIn.setVisibility(View.VISIBLE);
					txtOut.setVisibility(View.VISIBLE);

					if(AppPrefs.getInstance().isSubscriptionModeTwo()) {
						view.findViewById(R.id.txt_number).setVisibility(View.VISIBLE);
					} else {
						view.findViewById(R.id.txt_number).setVisibility(View.GONE);
					}

					
					long roomIn = record.getPunchInTime();
					long roomOut = record.getPunchOutTime();
					int seatNumber = record.getSeatNumber();

					txtName.setText(employeeName);
					
                    Calendar startCal = Calendar.getInstance();
                    startCal.setTimeInMillis(roomIn);                  
                    int year = startCal.get(Calendar.YEAR);

                    String strIn = "";
                    // currentDate / 10000 drops the last four decimal digits of the day number,
                    // and the result is compared with the punch-in year. When they match only the
                    // time is shown; otherwise a numeric month and day without the year is added.
                    // A time of zero leaves the text empty.
                    if(year == currentDate / 10000) {
                    	if(roomIn != 0)
                    		strIn = DateUtils.formatDateTime(context, roomIn,
								DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
                    } else {
                    	if(roomIn != 0)
                    		strIn = DateUtils.formatDateTime(context, roomIn, 						
								DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

					txtIn.setText(strIn);
                    
                    // The out time reuses the same Calendar and the same year check as the in
                    // time.
                    startCal.setTimeInMillis(roomOut);                  
                    year = startCal.get(Calendar.YEAR);
                    String strOut = "";
                    if(year == currentDate / 10000) {	
						if(roomOut != 0)
							strOut = DateUtils.formatDateTime(context, roomOut,
								DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
                    } else {
						if(roomOut != 0)
							strOut = DateUtils.formatDateTime(context, roomOut, 						
								DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
					txtOut.setText(strOut);
					// Seat zero is shown blank.
					txtNumber.setText(seatNumber == 0 ? "" : String.valueOf(seatNumber));
                }
			}
			
			// Even positions get the first color and odd positions the second, set on every call
			// so recycled views alternate correctly.
			view.setBackgroundColor(position % 2 == 0 ? firstLineColor : secondLineColor);
			return view;		
		}
	}


	
}
