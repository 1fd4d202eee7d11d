/*
 * Shows one employee's punches in the UserPunchLog view, one list row per day of the shown period.
 * show3 must run first: it sets resources, monthButton and the adapter, moves currentDate to the
 * period start, wires navigation and then calls refreshLog. refreshLog sets the title, works out
 * the day-number range and loads records either from the server through ApiClient, when the
 * subscription is enabled, or from AsyncDatabase. Both paths end in setItems, which builds the
 * rows and fills any missing day with a placeholder. The navigation listeners change currentDate,
 * selectedPosition and the view mode, and RecordAdapter.getView reads selectedPosition and
 * scrollPending to scroll the month list once. Punch cells that match a photo timestamp open that
 * photo in a dialog.
 */
package com.jalmeno.kokotime_recorder.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.api.ApiClient;
import com.jalmeno.kokotime_recorder.api.ServerClient;
import com.jalmeno.kokotime_recorder.data.AsyncDatabase;
import com.jalmeno.kokotime_recorder.data.Employee;
import com.jalmeno.kokotime_recorder.data.Organization;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.DialogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one employee's punch log as a list. It covers a whole month when
 * MainActivity.monthViewEnabled is set, otherwise one Monday-to-Sunday week. currentDate always
 * holds the first day of the shown period: day 1 in month view, a Monday in week view.
 */
public abstract class PunchLogView {
	/**
     * Used for debugging and logging
     */
    public static final String TAG = "c";

	/**
	 * Its uuid keys both the server request and the local database query.
	 */
	private Employee employee = null;

	private Resources resources = null;
	private RecordAdapter adapter = null;
	/**
	 * Taken from Organization.getDateEdge; punch hours below it are shown past 24, e.g. with 5 a
	 * punch at 03:10 shows as 27:10.
	 */
	private int dayStartHour = 0;
	private Calendar currentDate = null;

	private Button monthButton = null;

	/**
	 * Row the month list scrolls to after new rows arrive: today's day of month minus one when the
	 * shown month is the current one, otherwise 0.
	 */
	private int selectedPosition = 0;
	/**
	 * Set by setItems in month view and cleared by getView once it has scrolled.
	 */
	private boolean scrollPending = false;
	/**
	 * Timestamps that have a photo, loaded once per show3; a punch cell is clickable only when its
	 * time is in this list.
	 */
	private LinkedList<Long> photoTimes = null;
	protected View rootView = null;
	/**
	 * The open photo dialog, or null; cleared by its cancel listener and by dismissPhotoDialog.
	 */
	private AlertDialog photoDialog = null;

   	public PunchLogView(Employee employee){
    	this.employee = employee;
	}

	/**
	 * Replaces all rows with one per day from currentDate: month view runs until the month
	 * changes, e.g. 28 rows for a 28-day February; week view runs from Monday through Sunday, 7
	 * rows. A null or empty list leaves the adapter empty, with no placeholder rows.
	 */
	private void setItems(List<Employee> records ) {
    	adapter.clear();
    	
    	if( records == null || records.isEmpty() ) {
    		return;
    	}

    	// Keyed by punch date; when two records share a date, the later one wins.
    	SparseArray<Employee> recordsWithDate = new SparseArray<Employee>();
		for( int i = 0 ; i < records.size(); i ++){
			Employee record = records.get(i);
			recordsWithDate.put(record.getPunchDate(), record);
		}

		Calendar cal = Calendar.getInstance();
		// A copy is walked so currentDate keeps marking the period start.
		cal.setTimeInMillis(currentDate.getTimeInMillis());

		if( MainActivity.monthViewEnabled ) {
			int month = cal.get(Calendar.MONTH);

			List<Employee> tempRecords = new ArrayList<Employee>();
		    do {
		    	// Rows are matched by the day number from AppUtil.getDayNumber; a day with no
		    	// record gets a fresh Employee carrying only that date.
		    	int date = AppUtil.getDayNumber(cal.getTimeInMillis(), 0);
		    	AppUtil.logDebug(TAG, "setItem:" + date);
		    	Employee record = recordsWithDate.get(date);
		    	if(record == null){
		    		record = new Employee();
		    		record.setLastPunchDate(date);
		    	}
			  
		    	cal.add(Calendar.DATE, 1);
		    	tempRecords.add(record);
		    } while( month == cal.get(Calendar.MONTH) );

		    adapter.addAll(tempRecords);
			// Set before the data-change notice so the redraw it triggers performs the scroll to
			// selectedPosition.
			scrollPending = true;
			adapter.notifyDataSetChanged();
		}else{
		    do {
		    	int date = AppUtil.getDayNumber(cal.getTimeInMillis(), 0);
		    	AppUtil.logDebug(TAG, "setItem:" + date);
		    	Employee record = recordsWithDate.get(date);
		    	if(record == null){
		    		record = new Employee();
		    		record.setLastPunchDate(date);
		    	}
		    	// putRecord merges into an existing row with the same date instead of adding a
		    	// second one.
		    	adapter.putRecord(record);
		    	cal.add(Calendar.DATE, 1);
		    	// Stops after the Sunday row because the next day is a Monday.
		    	if(Calendar.MONDAY == cal.get(Calendar.DAY_OF_WEEK)) {
		    		break;
		    	}
		    } while( true );
		}
	}

    /**
     * E.g. today being the 15th of the shown month gives 14; any other month or year gives 0. Only
     * month and year are compared.
     */
    private int todayIndex() {

    	Calendar today = Calendar.getInstance();

    	if( today.get(Calendar.MONTH) == currentDate.get(Calendar.MONTH)
    			&& today.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR) ){
    		return today.get(Calendar.DATE) - 1;
    	}
    	else{
    		return 0;
    	}
    }

    private void refreshLog(){

		// Month and year of currentDate, without the day.
		String title = DateUtils.formatDateTime(MainActivity.getInstance().getApplicationContext(), currentDate.getTimeInMillis(),
				DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY );


		if( ! MainActivity.monthViewEnabled ) {
			// Week view adds the week-of-year number of the Monday in currentDate.
			title = title + " [" + resources.getString(R.string.user_log_week) + ":" + currentDate.get(Calendar.WEEK_OF_YEAR) + "]";
		}

		monthButton.setText(title);
		
		// Month view ends on the last day of the month (start plus one month minus one day); week
		// view ends on the following Monday (start plus 7 days).
		Calendar endPlusOne = Calendar.getInstance();
		endPlusOne.setTimeInMillis(currentDate.getTimeInMillis());

		if( MainActivity.monthViewEnabled ) {
			endPlusOne.add(Calendar.MONTH,1);
			endPlusOne.add(Calendar.DATE, -1);
		}
		else{
			endPlusOne.add(Calendar.DATE, 7 );
		}

		// Start and end day numbers; the local query uses both, while the server request sends
		// only the start.
		int defencePharse = AppUtil.getDayNumber(currentDate.getTimeInMillis(), 0);
		int endPharse = AppUtil.getDayNumber(endPlusOne.getTimeInMillis(), 0);

		if( AppPrefs.getInstance().isSubscriptionEnabled() ){

			// A new client is created and started for each refresh.
			final ApiClient api = new ApiClient();
			api.start();
			api.submitRecord(employee.getUuid(), defencePharse, new ApiClient.JsonCallback() {
				@Override
				public void onResult(final int resultCode, final JSONObject jsonObject) {
					// The reply is handled in a runnable posted through DialogHelper because
					// setItems changes the adapter.
					DialogHelper.getInstance().post(new Runnable() {
						@Override
						public void run() {
							// A non-zero code shows an error and leaves the rows as they were.
							if(resultCode != 0) {
								DialogHelper.getInstance().showInfo(ServerClient.errorMessage(AppPrefs.getInstance().getContext(), resultCode));
								return;
							}
							try{
								// Each PUNCH entry needs a "col" array of exactly six times, one
								// per punch column; entries of any other length are skipped.
								JSONArray jsonArray = jsonObject.getJSONArray("PUNCH");
								List<Employee> records = new ArrayList<>();
								for(int i = 0; i < jsonArray.length(); i++){
									JSONObject jsonObject = jsonArray.getJSONObject(i);
									JSONArray durationArray = jsonObject.getJSONArray("col");
									if( durationArray.length() == 6 ){
										Employee item = new Employee();
										// A one-space name makes getView treat the row as filled
										// rather than blank.
										item.setName(" ");
										item.setUuid(employee.getUuid());
										item.setLastPunchDate(jsonObject.getInt("YMD"));
										for(int j = 0 ; j < 6 ; j++ ){
											item.setPunchTimeAt(j, durationArray.getLong(j));
										}
										records.add(item);
									}
								}
								setItems(records);

							}catch (Exception e){
								// Any parse error shows the message for code -998 and leaves the
								// rows unchanged.
								DialogHelper.getInstance().showInfo(ServerClient.errorMessage(AppPrefs.getInstance().getContext(), -998));
							}
						}
					});
				}
			});
		}else{
			// The local query takes the hex form of the uuid with both the start and end day
			// numbers.
			AsyncDatabase.getInstance().loadViewData(employee.getUuidHex(), defencePharse, endPharse, new AsyncDatabase.RecordListCallback() {
				@Override
				public void onResult(List<Employee> records) {
					AppUtil.logDebug(TAG, "setLogView onResult");
					setItems(records);
				}
			});
		}
	}

    /**
     * Exceptions from dismiss are ignored, and the field is cleared either way.
     */
    protected void dismissPhotoDialog(){

		if( photoDialog != null ){
			try {
				photoDialog.dismiss();
			}catch(Throwable t){}
			photoDialog = null;
		}
	}

    /**
     * Sets up the screen for one showing; resources must be set before the adapter is built,
     * because its constructor reads colors from it.
     */
    public void show3(){
    	
        rootView = MainActivity.getInstance().findViewById(R.id.UserPunchLog);
        rootView.setVisibility(View.VISIBLE);
        resources = MainActivity.getInstance().getResources();
        TextView txt = (TextView)rootView.findViewById(R.id.txtUserLogTitle);
	    
        txt.setText( resources.getString(R.string.view_main_show_log) + "   " + employee.getName()  );

        Organization org = Organization.getInstance();
        ((TextView)rootView.findViewById(R.id.txtLogViewNameHeader)).setText(resources.getString(R.string.date));
        ((TextView)rootView.findViewById(R.id.txtLogViewHeaderType1)).setText(org.getPunchNames()[0]);
        ((TextView)rootView.findViewById(R.id.txtLogViewHeaderType2)).setText(org.getPunchNames()[1]);
        ((TextView)rootView.findViewById(R.id.txtLogViewHeaderType3)).setText(org.getPunchNames()[2]);
        ((TextView)rootView.findViewById(R.id.txtLogViewHeaderType4)).setText(org.getPunchNames()[3]);
        ((TextView)rootView.findViewById(R.id.txtLogViewHeaderType5)).setText(org.getPunchNames()[4]);
        ((TextView)rootView.findViewById(R.id.txtLogViewHeaderType6)).setText(org.getPunchNames()[5]);

	    monthButton = (Button)rootView.findViewById(R.id.textMonth);
	    dayStartHour = Organization.getInstance().getDateEdge();

	    // Starts at now, then moves back to day 1 in month view or to the Monday on or before
	    // today in week view, e.g. 3 days back from a Thursday.
	    final Calendar currentDate_ = Calendar.getInstance();
    	currentDate = currentDate_;
    	// Taken before currentDate moves to the period start; todayIndex compares month and year
    	// only, so the result is the same.
    	selectedPosition = todayIndex();

	    if( MainActivity.monthViewEnabled ) {
	    	currentDate_.set(Calendar.DAY_OF_MONTH,1);
	    }
	    else {
			while (Calendar.MONDAY != currentDate_.get(Calendar.DAY_OF_WEEK)) {

				currentDate_.add(Calendar.DATE, -1);
			}
	    }
	    
	    monthButton.setOnClickListener( new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
				// The assignment toggles the mode and tests the new value. Switching to month view
				// moves to day 1 of the month currentDate is in.
				if(MainActivity.monthViewEnabled = !MainActivity.monthViewEnabled) {
					currentDate.set(Calendar.DAY_OF_MONTH,1);
					selectedPosition = todayIndex();
				}
				else{
					Calendar today = Calendar.getInstance();
					// Switching to week view starts from today when the shown month is the current
					// one. Otherwise it starts from day 1 and steps back to the Monday on or
					// before it, which may fall in the previous month.
					if( currentDate.get(Calendar.MONTH) == today.get(Calendar.MONTH)
							&& currentDate.get(Calendar.YEAR) == today.get(Calendar.YEAR) ){
						currentDate = today;
					}

					while(Calendar.MONDAY != currentDate.get(Calendar.DAY_OF_WEEK)){
						currentDate.add(Calendar.DATE, -1);
					}
				}
	  			refreshLog();
	        }
	      });

	    rootView.findViewById(R.id.imgBtnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back here closes only an open photo dialog.
                dismissPhotoDialog();
            }
        });

	    rootView.findViewById(R.id.imgBtnMonthBack).setOnClickListener( new View.OnClickListener() {
	        @Override
	        public void onClick(View v)
	        {
				AppUtil.logDebug(TAG, "imgBtnMonthBack");
				if(MainActivity.monthViewEnabled){
					// Month steps keep day 1 and week steps keep Monday, so currentDate stays a
					// period start.
					currentDate.add(Calendar.MONTH, -1);
				}else{
					currentDate.add(Calendar.DATE, -7);
				}
				// Today's row counts only when the new period is in the current month.
				selectedPosition = todayIndex();
	  			refreshLog();
	        }
	    });
	    
	    rootView.findViewById(R.id.imgBtnMonthForward).setOnClickListener( new View.OnClickListener() {
	        @Override
	        public void onClick(View arg0)
	        {
				AppUtil.logDebug(TAG, "imgBtnMonthForward");
				if(MainActivity.monthViewEnabled){
					currentDate.add(Calendar.MONTH, 1);
				}else{
					currentDate.add(Calendar.DATE, 7);
				}

				selectedPosition = todayIndex();
	  			refreshLog();
	        }
	    });
	      

	    // Created after resources are set; see show3.
	    adapter = new RecordAdapter( MainActivity.getInstance().getApplicationContext(), R.layout.user_punch_log_view_item );
	    ListView listAdapter =(ListView)rootView.findViewById(R.id.lstAction);
	    listAdapter.setAdapter(adapter);
	    listAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				AppUtil.logDebug(TAG, "lstAction setOnItemClickListener:" + i );

				// Row clicks are only logged.
				Employee item = (Employee)adapter.getItem(i);
				if( item != null ) {
					AppUtil.logDebug(TAG, "lstAction setOnItemClickListener:" + item.getName() + " = " + item.getOption());
				}
			}
		});

	    // Read once here, so photos taken later are not marked until the log is shown again.
	    photoTimes = AppUtil.listPhotoTimestamps();

	    refreshLog();
    }

    /**
     * Keeps a date-to-row index beside the list so putRecord can find a row by date. The cell
     * fields are refilled on every getView call and hold the current row only during that call.
     */
    private class RecordAdapter extends ArrayAdapter<Employee > implements View.OnClickListener {

    	/**
    	 * Kept in step with the list through the add, remove and clear overrides.
    	 */
    	SparseArray<Employee> itemsById = new SparseArray<Employee>();
    	private int layoutRes = 0;
    	private LayoutInflater inflater;

    	private TextView dayText;
	    private TextView weekText;
	    private TextView []typeTexts = new TextView[ 6 ];
    	/**
    	 * Reused for every time shown, so its value holds only during one getView call.
    	 */
    	private Calendar cal = Calendar.getInstance();
    	private int bgColorOdd;
    	private int bgColorEven;

    	public RecordAdapter(Context context, int textViewResourceId ) {
    		super(context, textViewResourceId );
    		
    		inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    		this.layoutRes = textViewResourceId;
    		// Two colors used on alternating rows.
    		bgColorOdd = resources.getColor(R.color.listview_first_line_bgcolor);
    		bgColorEven = resources.getColor(R.color.listview_secound_line_bgcolor);
    	}

    	@Override
    	public void add( Employee record ) {
    		
    		super.add(record);
    		int date = record.getPunchDate();
    		itemsById.put(date, record);
    	}

    	@Override
    	public void remove( Employee record ) {

    		super.remove(record);
    		itemsById.remove(record.getPunchDate());
    	}

    	/**
    	 * A row with the same date gets this record's punches copied into it and the list is
    	 * redrawn; otherwise the record becomes a new row.
    	 */
    	public void putRecord( Employee record ){
    		
    		int date = record.getPunchDate();
    		Employee item = itemsById.get(date);
    		if( item != null ){
    			item.copyPunchFrom(record);
    			this.notifyDataSetChanged();
    		}
    		else{
    			add(record);
    		}
    	}

    	@Override
    	public void clear( ) {

    		super.clear();
    		itemsById.clear();
    	}

    	public View getView(int pos, View convertView, ViewGroup parent) {
    		
    		AppUtil.logDebug(TAG, "getView pos:" + pos + " mSelectPos:" + selectedPosition);
 			View v = convertView;		
    		
    		if (v == null) {
        		v = inflater.inflate(layoutRes, null);
        	}
    		
    		Employee item = this.getItem(pos);
    		
    		if (item != null) {

				dayText = (TextView)v.findViewById(R.id.txtLogViewDay);
				weekText = (TextView)v.findViewById(R.id.txtLogViewWeek);
	    		
				typeTexts[0] = (TextView)v.findViewById(R.id.txtLogViewType1);
				typeTexts[1] = (TextView)v.findViewById(R.id.txtLogViewType2);
				typeTexts[2] = (TextView)v.findViewById(R.id.txtLogViewType3);
				typeTexts[3] = (TextView)v.findViewById(R.id.txtLogViewType4);
				typeTexts[4] = (TextView)v.findViewById(R.id.txtLogViewType5);
				typeTexts[5] = (TextView)v.findViewById(R.id.txtLogViewType6);

				// The punch date is read as eight digits, year, month and day; one is taken off
				// the month because Calendar months start at 0, e.g. month digits 03 become index
				// 2.
				String dateNum = String.valueOf( item.getPunchDate() );
				int year_ = Integer.valueOf( dateNum.substring(0x00,0x04) );
				int month_ = Integer.valueOf( dateNum.substring(0x04,0x06) ) - 0x01;
				int day_ =Integer.valueOf( dateNum.substring(0x06,0x08) );

				Calendar day = Calendar.getInstance();
				day.set(year_,month_,day_,0x00,0x00,0x00);

				// Sundays are red, Saturdays blue, other days black.
				int textColor = Color.BLACK;
				if(day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
					textColor = Color.RED;
				}
				else if(day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
					textColor = Color.BLUE;
				}

				dayText.setTextColor(textColor);
				dayText.setText( String.valueOf( day_ ) );

				weekText.setTextColor(textColor);
				weekText.setText(  DateUtils.formatDateTime(AppPrefs.getInstance().getContext(), day.getTimeInMillis(),
						DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY
				) );
			
				// A row with an empty name, such as a placeholder, gets six blank cells.
				if (0 < item.getName().length()) {
		    		
					for (int i=0; i < 6 ; i++) {
			    		
						long punchTime = item.getPunchTime(i);
						// Row views are recycled, so both branches set clickability, tag and
						// background on every call; a photo cell's tag is its punch time, read
						// back in onClick.
						if( photoTimes.contains(punchTime) ){
							typeTexts[i].setClickable(true);
							typeTexts[i].setTag(punchTime);
							typeTexts[i].setOnClickListener(this);
							typeTexts[i].setBackgroundResource(R.drawable.selector_user_log_item);
						}
						else{
							typeTexts[i].setClickable(false);
							typeTexts[i].setTag(0);
							typeTexts[i].setBackgroundResource(0);
						}

						// A time of 0 means no punch for that column.
						if (0L == punchTime){
								typeTexts[i].setText("");
						} else {
							typeTexts[i].setTextColor(textColor);
							
							cal.setTimeInMillis(punchTime);
							
							CharSequence uText;
							String text;
							// hours before the day start hour belong to the previous work day
							if(cal.get(cal.HOUR_OF_DAY) < dayStartHour ){
								// Adds 24 so the early hour reads as a continuation of the
								// previous work day.
								int hour = 24 + cal.get(cal.HOUR_OF_DAY);
								text = String.format("%02d:%02d", hour, cal.get(cal.MINUTE));
								uText = text;
							}
							else{
								text = String.format("%02d:%02d"
	  								   		 , cal.get(cal.HOUR_OF_DAY) , cal.get(cal.MINUTE));
								uText = text;
							}

							// Times with zero seconds and zero milliseconds are underlined; all
							// others are shown plain.
							if(cal.get(cal.SECOND) == 0 && cal.get(cal.MILLISECOND) == 0){
								uText = Html.fromHtml("<u>" + text + "</u>");
								typeTexts[i].setText(uText);
							}
							else{
								typeTexts[i].setText(uText);
							}
	    		   		}
			    	}
				}
				else {
					for (int i=0; i < 6 ; i++) {
			    		typeTexts[i].setText("");
						typeTexts[i].setClickable(false);
						typeTexts[i].setTag(0);
						typeTexts[i].setBackgroundResource(0);
					}
				}
	    	}
	    		
        	// Even positions use the first color and odd positions the second.
        	v.setBackgroundColor((pos%2) == 0 ? bgColorOdd : bgColorEven);

			// In month view the list is scrolled once to selectedPosition after new rows are set.
			// Rows drawn before it use their own top offset; rows at or after it scroll only when
			// selectedPosition is 0.
			if( MainActivity.monthViewEnabled && scrollPending ) {
				// The row layout's root must be a LinearLayout.
				LinearLayout layout = (LinearLayout) v;
				int top = 0;
				if (pos != selectedPosition && selectedPosition >= pos) {
					top = layout != null ? layout.getTop() : 0;
				} else if (selectedPosition != 0) {
					return v;
				}
				ListView listView = (ListView) parent;
				// Cleared before scrolling so the scroll happens once per setItems.
				scrollPending = false;
				listView.setSelectionFromTop(selectedPosition, top);
			}
		 	return v;
        }

		@Override
		public void onClick(View v) {

			try{
				// The tag is the punch time set in getView; any exception while opening the photo
				// is logged and no dialog opens.
				long pictMillis = (long)v.getTag();
				if(0L != pictMillis && photoTimes.contains(pictMillis)){

					String itemName = "";
					Organization org = Organization.getInstance();

					// The clicked cell's id selects which punch name starts the title.
					switch(v.getId()){
						case R.id.txtLogViewType1:
							itemName = org.getPunchNames()[0];
							break;
						case R.id.txtLogViewType2:
							itemName = org.getPunchNames()[1];
							break;
						case R.id.txtLogViewType3:
							itemName = org.getPunchNames()[2];
							break;
						case R.id.txtLogViewType4:
							itemName = org.getPunchNames()[3];
							break;
						case R.id.txtLogViewType5:
							itemName = org.getPunchNames()[4];
							break;
						case R.id.txtLogViewType6:
							itemName = org.getPunchNames()[5];
							break;
					}

					AppUtil.logDebug(TAG, itemName + " click pic:" + pictMillis + ".jpg");

					String title = itemName + " " + DateUtils.formatDateTime(AppPrefs.getInstance().getContext(), pictMillis,
							DateUtils.FORMAT_SHOW_TIME
									| DateUtils.FORMAT_SHOW_WEEKDAY
									| DateUtils.FORMAT_SHOW_YEAR
									| DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);

					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
					ImageView imgView = new ImageView(AppPrefs.getInstance().getContext());

					// The photo is read from the public Pictures directory under timeclock, with
					// the punch time in milliseconds as the file name.
					File extStorage_pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
					String photoFname_ = "timeclock/" + String.valueOf(pictMillis) + ".jpg";

					imgView.setImageURI(Uri.fromFile(new File(extStorage_pictures, photoFname_)));

					builder.setView(imgView);
					builder.setTitle(title);
					builder.setPositiveButton(MainActivity.getInstance().getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								};
							});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							try{
								dialog.dismiss();
							}
							catch(Throwable t) {}
							// Clearing the field on cancel means dismissPhotoDialog will not act
							// on a closed dialog.
							photoDialog = null;
						}
					});


					// Kept so the back button can dismiss it through dismissPhotoDialog.
					photoDialog = builder.create();
					photoDialog.show();
				}
			}
			catch(Exception ex){
				AppUtil.logException(ex);
			}
		}
  	}
}
