/*
 * Shows one day's punch times for every employee in a six-column table, split into an enabled list
 * and a disabled list, and lets an admin add, change or delete single punches. show() sets the
 * shared context, resources and root view, builds the headers, the date button and two adapters,
 * then calls loadPunchLog, which fetches all employees and the day's records asynchronously and
 * fills both adapters. Each punch cell gets a PunchCellClickListener that opens a time dialog,
 * checks the chosen time against the paired punch, asks for confirmation, then writes the punch to
 * the record and the database. show() must run before any other method, since the other methods
 * read the fields it sets. Hours before the day-start hour are shown with 24 added, so one
 * business day can run past midnight.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Html;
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

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.data.AsyncDatabase;
import com.jalmeno.kokotime_recorder.data.Employee;
import com.jalmeno.kokotime_recorder.data.Organization;
import com.jalmeno.kokotime_recorder.ui.PunchLogFiller;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.DialogHelper;
import com.jalmeno.kokotime_recorder.util.HolidayPickerDialog;
import com.jalmeno.kokotime_recorder.view.CustomTimeDialog;
import com.squareup.timessquare.CalendarPickerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Implements Dialog2 so the host can route back presses and cancellation here; the lint
 * suppression covers the String.format calls that use the default locale.
 */
@SuppressLint("DefaultLocale")
public class PunchLogView implements Dialog2
{
	/**
	 * Set in show(); null until show() has run.
	 */
	private Resources resources;
	private Context   context;
	private View      rootView;
	/**
	 * onTimeSet parses this number's decimal digits with the pattern yyyyMMdd, so it must read as
	 * year, month and day digits; loadPunchLog and applyPunch pass it to the database and record
	 * unchanged.
	 */
	private int       selectedDayIndex;
	/**
	 * Hour at which a business day begins, from Organization.getDateEdge(); hours below it are
	 * shown with 24 added, e.g. with an edge of 5 a punch at 02:30 shows as 26:30.
	 */
	private int       dayStartHour = 0;
	/**
	 * Non-null while a filler opened from a name tap is active; cleared by its dismiss listener
	 * and checked by onBackPressed and cancelTasks.
	 */
	private PunchLogFiller pendingTask = null;
	private boolean   showValidEmployees = true;
	/**
	 * The three dialog references are held so onBackPressed can close whichever is open; each is
	 * set back to null when its dialog closes.
	 */
	private AlertDialog dateDialog = null;
	private AlertDialog timeDialog = null;
	/**
	 * Also holds the error dialog from showErrorDialog, so one back press closes either kind.
	 */
	private AlertDialog confirmDialog = null;

	public static final String TAG = "v";

	/**
	 * Maps the six cell view ids to punch indexes 0 to 5, left to right, and any other id to -1;
	 * even indexes are in punches and odd indexes are out punches.
	 */
	private int columnIndexOf(int viewId)
	{
		switch(viewId)
		{
		case R.id.txtLogViewType1:
			return 0;
		case R.id.txtLogViewType2:
			return 1;
		case R.id.txtLogViewType3:
			return 2;
		case R.id.txtLogViewType4:
			return 3;
		case R.id.txtLogViewType5:
			return 4;
		case R.id.txtLogViewType6:
			return 5;
		}

		return -1;
	}

	/**
	 * One instance is made per cell each time getView binds a row, bound to that row's Employee;
	 * punchIndex is taken from the clicked view's id at click time, and the dialogs opened from
	 * that click read it later.
	 */
	private class PunchCellClickListener implements View.OnClickListener
	{
		private Employee punchRecord;
		private Organization settings;
		private SimpleDateFormat dateFormat;
		private AlertDialog.Builder confirmBuilder;
		private int punchIndex = 0;
		private String datePattern = "yyyyMMdd";
		private AlertDialog.Builder errorBuilder;

		public PunchCellClickListener(Employee record)
		{
			// A non-null builder means a confirmation or error dialog from this listener is open;
			// onTimeSet returns early while either is set.
			confirmBuilder = null;
			errorBuilder = null;
			punchRecord = record;
			settings = Organization.getInstance();
			dateFormat = new SimpleDateFormat();
			// Non-lenient parsing makes an out-of-range month or day fail instead of rolling over
			// into another date.
			dateFormat.setLenient(false);
			dateFormat.applyPattern(datePattern);

		}

		/**
		 * Returns an empty string when the time is acceptable, otherwise a localized message.
		 * Columns pair as (0,1), (2,3) and (4,5); A is the out time of the pair and B is the in
		 * time, and one of the two is the new value.
		 */
		private String validatePunchTime(long punchTime)
		{
			// Checked first, so a future time is reported even if the pair order is also wrong.
			if(punchTime > System.currentTimeMillis())
			{
				// Future punches are not allowed
				return context.getString(R.string.punchlog_confirmation_future_err);
			}

			int minuteTypeA;
			int minuteTypeB;
			long minuteA;
			long minuteB;

			// Example: clicking column 2 (an in punch) makes B the new time and A the stored time
			// of column 3.
			if((punchIndex % 2) == 0)
			{
				// in-type punch
				minuteTypeA = punchIndex+1;
				minuteTypeB = punchIndex;
				minuteB = punchTime;
				minuteA = punchRecord.getPunchTime(punchIndex+1);
			}
			else
			{
				// out-type punch
				minuteTypeA = punchIndex;
				minuteTypeB = punchIndex-1;
				minuteA = punchTime;
				minuteB = punchRecord.getPunchTime(punchIndex-1);
			}

			// An out punch cannot be entered while its matching in punch is still 0.
			if((punchIndex % 2) != 0 && minuteB == 0)
			{
				// the matching in-punch has no time yet
				return context.getString(R.string.punchlog_confirmation_skip_punch_err,
						settings.getPunchName(minuteTypeB));
			}
			else if(minuteB > minuteA && ((punchIndex % 2) != 0 || minuteA != 0))
			{
				// Reached when the in time is later than the out time; for an in punch with no
				// stored out (A is 0) the comparison is skipped, so an in punch can be entered on
				// its own. Example: in 09:00 against a stored out of 08:00 gives this message
				// naming both punches.
				return context.getString(R.string.punchlog_confirmation_in_out_punch_err,
						settings.getPunchName(minuteTypeA),
						settings.getPunchName(minuteTypeB));
			}

			return "";
		}

		/**
		 * Formats as HH:mm and adds 24 to hours before dayStartHour, e.g. with an edge of 4 the
		 * time 01:05 becomes "25:05".
		 */
		private String formatPunchTime(Calendar calendar)
		{
			if(calendar.get(Calendar.HOUR_OF_DAY) < dayStartHour)
				return String.format("%02d:%02d",calendar.get(Calendar.HOUR_OF_DAY)+24,calendar.get(Calendar.MINUTE));
			return String.format("%02d:%02d",calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE));
		}

		/**
		 * OK applies the punch and the other two buttons only clear state; clearing confirmBuilder
		 * lets onTimeSet accept a new time again. The delete path passes 0 and an empty text.
		 */
		private void showConfirmDialog(final View target, final long punchTime, final String timeText, String message)
		{
			confirmBuilder = new AlertDialog.Builder(MainActivity.getInstance());

			confirmBuilder.setPositiveButton(MainActivity.getInstance().getString(android.R.string.ok),
					new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Applied before the dialog closes; cancel() also fires the cancel listener
					// below, so both paths end with the fields null.
					applyPunch((TextView) target, punchTime, timeText);
					try
					{
						dialog.cancel();
					}
					catch (Throwable e)
					{
						AppUtil.logException(e);
					}
					confirmBuilder = null;
					confirmDialog = null;
				}
			});

			confirmBuilder.setNegativeButton(context.getString(R.string.dialog_button_negative),
					new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						dialog.cancel();
					}
					catch (Throwable e)
					{
						AppUtil.logException(e);
					}
					confirmBuilder = null;
					confirmDialog = null;
				}
			});

			confirmBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					try
					{
						dialog.dismiss();
					}
					catch (Throwable e)
					{
						AppUtil.logException(e);
					}
					confirmBuilder = null;
					confirmDialog = null;
				}
			});

			confirmBuilder.setMessage(message);
			confirmBuilder.setTitle(MainActivity.getInstance().getString(R.string.dialog_title_confirmation));

			confirmDialog = confirmBuilder.create();
			confirmDialog.show();
		}

		/**
		 * The tag stores the millis so a later click opens the dialog at that time; a punchTime of
		 * 0 (delete) leaves a 0 tag, so the next click treats the cell as empty. The record is
		 * changed for selectedDayIndex and punchIndex, then persisted.
		 */
		private void applyPunch(TextView target, long punchTime, String timeText)
		{
			target.setTag(punchTime);
			// Underlined like the exact-minute cells drawn in getView.
			target.setText(Html.fromHtml("<u>"+timeText+"</u>"));
			punchRecord.setPunchTimeForDate(selectedDayIndex, punchIndex, punchTime);
			AsyncDatabase.getInstance().updateRecord(punchRecord, null);
			// A new employee is registered; an existing one gets its last punch updated instead.
			if(punchRecord.isNewEmployee())
			{
				AsyncDatabase.getInstance().registerRecord(punchRecord, new Runnable()
				{
					@Override
					public void run()
					{
						AppUtil.logDebug(TAG, "reg state:" + punchRecord.isNewEmployee());
					}
				});
			}
			else
				AsyncDatabase.getInstance().updateLastPunch(punchRecord, null);
		}

		/**
		 * Stored in confirmDialog so a back press can close it, and errorBuilder stays non-null
		 * until it closes, which blocks onTimeSet.
		 */
		private void showErrorDialog(String message)
		{
			errorBuilder = new AlertDialog.Builder(MainActivity.getInstance());

			errorBuilder.setPositiveButton(MainActivity.getInstance().getString(android.R.string.ok),
					new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						dialog.cancel();
					}
					catch (Throwable e)
					{
						AppUtil.logException(e);
					}
					errorBuilder = null;
					confirmDialog = null;
				}
			});

			errorBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					try
					{
						dialog.dismiss();
					}
					catch (Throwable e)
					{
						AppUtil.logException(e);
					}
					errorBuilder = null;
					confirmDialog = null;
				}
			});

			errorBuilder.setMessage(message);
			errorBuilder.setTitle(MainActivity.getInstance().getString(R.string.dialog_title_error));

			confirmDialog = errorBuilder.create();
			confirmDialog.show();
		}

		@Override
		public void onClick(final View view)
		{
			// The tag is a Long set by getView or applyPunch, and 0 means the cell has no punch.
			boolean havePunch = ((Long)view.getTag() != 0);
			String punchName = "";

			// Stored in the field because the dialog callbacks below read punchIndex after this
			// method returns.
			punchIndex = columnIndexOf(view.getId());
			if(-1 == punchIndex)
				punchName = "";
			else
				punchName = settings.getPunchNames()[punchIndex];

			// An empty cell opens the dialog at the current time.
			Calendar calendar = Calendar.getInstance();
			int hour   = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);

			if(havePunch){
				calendar.setTime(new Date((Long)view.getTag()));
				hour = calendar.get(Calendar.HOUR_OF_DAY);
				minute = calendar.get(Calendar.MINUTE);
				// Moves early-morning hours into the 24-and-above range so they fall inside the
				// dialog range set below.
				if(calendar.get(Calendar.HOUR_OF_DAY) < dayStartHour)
					hour+=24;
			}

			final String label = punchName;
			CustomTimeDialog dialog = new CustomTimeDialog(MainActivity.getInstance(),
					new CustomTimeDialog.TimeDialogListener()
			{

				// Looks up the stored time only to build the message; confirming calls applyPunch
				// with 0, which clears the punch.
				@Override
				public void onDelete()
				{
					long punchTime =
							punchRecord.getPunchTime(punchIndex);

					Calendar calendar = Calendar.getInstance();
					calendar.setTime(new Date(punchTime));
					String timeText = formatPunchTime(calendar);
					String message = context.getString(R.string.punchlog_confirmation_delete,
							punchRecord.getName(), label, timeText);
					showConfirmDialog(view, 0, "", message);
				}

				@Override
				public void onTimeSet(int hour, int minite)
				{
					if(confirmBuilder != null || errorBuilder != null)
						return;

					// The selected day's digits are parsed as a date at midnight; on a parse
					// failure the stack trace is printed and the selection is dropped.
					String datestr = String.valueOf(selectedDayIndex);
					Date date = null;
					try
					{
						date = dateFormat.parse(datestr);
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}

					if(date == null)
						return;

					Calendar cal =  Calendar.getInstance();
					cal.setTime(date);

					// Calendar is lenient by default, so an hour of 24 or more from the extended
					// range rolls into the following date.
					cal.set(Calendar.HOUR, hour);
					cal.set(Calendar.MINUTE, minite);
					// Zeroing seconds and milliseconds makes getView treat the saved punch as
					// exact-minute and draw it underlined.
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);

					long punchTime = cal.getTimeInMillis();
					cal.setTimeInMillis(punchTime);

					String errorMessage;
					// An invalid time shows the error dialog and never reaches the confirmation
					// step.
					if(!(errorMessage = validatePunchTime(punchTime)).isEmpty())
					{
						showErrorDialog(errorMessage);
						return;
					}

					String timeText = formatPunchTime(cal);
					String message = context.getString(R.string.punchlog_add_data,
							punchRecord.getName(), label, timeText);
					showConfirmDialog(view, punchTime,timeText,message);
				}

			}, hour, minute, havePunch);
			// The range covers 24 hours from the day start, e.g. an edge of 5 allows hours 5 to
			// 28.
			int endOfDay = dayStartHour + 23;
			dialog.setRange(dayStartHour,endOfDay);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					try
					{
						dialog.dismiss();
					}
					catch (Throwable e)
					{
						AppUtil.logException(e);
					}
					timeDialog = null;
				}
			});
			// Held so onBackPressed can close the time dialog.
			timeDialog = dialog;
			dialog.show();
		}

	}

	/**
	 * Keeps entriesByKey, keyed by uuid, in step with the adapter's list through the add, remove
	 * and clear overrides, so addOrUpdate can find an existing row.
	 */
	private class PunchLogAdapter extends ArrayAdapter<Employee>
	{
		HashMap<String, Employee> entriesByKey = new HashMap<String, Employee>();
		private int layoutResId = 0;
		/**
		 * These views are shared by all rows and reassigned on every getView call, so they hold
		 * the right views only during that call.
		 */
		private TextView nameView;
		private TextView[] typeViews = new TextView[6];
		private Calendar calendar = Calendar.getInstance();
		private LayoutInflater inflater;
		private int firstRowColor;
		private int secondRowColor;

		public PunchLogAdapter(Context context, int layoutResourceId)
		{
			super(context, layoutResourceId);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutResId = layoutResourceId;
			firstRowColor = MainActivity.getInstance().getResources().getColor(R.color.listview_first_line_bgcolor);
			secondRowColor = MainActivity.getInstance().getResources().getColor(R.color.listview_secound_line_bgcolor);
		}

		/**
		 * Adding a uuid that is already present adds a second row while the map keeps only the
		 * last item; addOrUpdate avoids this.
		 */
		@Override
		public void add(Employee item)
		{
			super.add(item);
			String key = item.getUuid();
			entriesByKey.put(key, item);
		}

		@Override
		public void remove(Employee item)
		{
			super.remove(item);
			entriesByKey.remove(item.getUuid());
		}

		/**
		 * An existing row keeps its object and copies the punches from the new item, then notifies
		 * the list; an unknown uuid is added as a new row.
		 */
		public void addOrUpdate(Employee item)
		{
			String key = item.getUuid();
			Employee entry = entriesByKey.get(key);
			if(entry != null)
			{
				entry.copyPunchFrom(item);
				notifyDataSetChanged();
			}
			else
				add(item);
		}

		@Override
		public void clear()
		{
			super.clear();
			entriesByKey.clear();
		}

		/**
		 * Reuses convertView when given, then rebinds the name and all six cells from the item at
		 * this position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = null;

			if (convertView == null)
			{
				row = inflater.inflate(layoutResId, null);
			}
			else
			{
				row = convertView;
			}

			final Employee record = getItem(position);

			// A null item leaves the row's contents as they were and only sets the background.
			if (record != null)
			{
				nameView = (TextView) row.findViewById(R.id.txtLogViewName);

				// count up from left
				int index = 0;
				typeViews[index] = (TextView) row
						.findViewById(R.id.txtLogViewType1);
				index++;
				typeViews[index] = (TextView) row
						.findViewById(R.id.txtLogViewType2);
				index++;
				typeViews[index] = (TextView) row
						.findViewById(R.id.txtLogViewType3);
				index++;
				typeViews[index] = (TextView) row
						.findViewById(R.id.txtLogViewType4);
				index++;
				typeViews[index] = (TextView) row
						.findViewById(R.id.txtLogViewType5);
				index++;
				typeViews[index] = (TextView) row
						.findViewById(R.id.txtLogViewType6);

				Organization organization = Organization.getInstance();

				nameView.setText(record.getName());
				nameView.setClickable(true);
				// Tapping the name starts a PunchLogFiller for this employee, which stays in
				// pendingTask until it is dismissed.
				nameView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view) {
						pendingTask = new PunchLogFiller(record, new PunchLogFiller.DismissListener()
						{
							@Override
							public void onDismiss()
							{
								pendingTask = null;
							}
						});

					}
				});

				for (index = 0; index < 6; index++)
				{
					String punchName = organization.getPunchName(index);
					long punchTime = record.getPunchTime(index);
					boolean exactMinute = false;

					// Times set through onTimeSet have zero seconds and milliseconds, so they fall
					// into the exact-minute case below.
					if(punchTime != 0)
					{
						Calendar c = Calendar.getInstance();
						c.setTime(new Date(punchTime));
						int second = c.get(Calendar.SECOND);
						int millisecond = c.get(Calendar.MILLISECOND);
						if(second==0 && millisecond==0)
							exactMinute = true;
					}

					// An empty cell becomes editable only when its column has a name; a column
					// with an empty name gets no listener here.
					if (0 == punchTime)
					{
						typeViews[index].setText("");
						if (!punchName.isEmpty())
						{
							PunchCellClickListener clickListener = new PunchCellClickListener(record);
							typeViews[index].setClickable(true);
							typeViews[index].setOnClickListener(clickListener);
							typeViews[index].setTag((long) 0);
							typeViews[index]
									.setBackgroundResource(R.drawable.selector_user_log_edit_item);
						}
					}
					else if(exactMinute)
					{
							calendar.setTimeInMillis(punchTime);
							String txt = String.format("%02d:%02d",
									calendar.get(Calendar.HOUR_OF_DAY),
									calendar.get(Calendar.MINUTE));
							// Same 24-hour shift as formatPunchTime.
							if(calendar.get(Calendar.HOUR_OF_DAY) < dayStartHour) {
								txt = String.format("%02d:%02d",
										calendar.get(Calendar.HOUR_OF_DAY) + 24,
										calendar.get(Calendar.MINUTE));
							}
							typeViews[index].setText(Html.fromHtml("<u>"+txt+"</u>"));
							typeViews[index].setClickable(true);
							PunchCellClickListener clickListener = new PunchCellClickListener(record);
							typeViews[index].setOnClickListener(clickListener);
							typeViews[index].setTag(punchTime);
							typeViews[index].setBackgroundResource(R.drawable.selector_user_log_edit_item);
					}
					else
					{
						// Punches with nonzero seconds or milliseconds get plain text and a
						// different background but can still be opened for editing.
						calendar.setTimeInMillis(punchTime);
						if(calendar.get(Calendar.HOUR_OF_DAY) < dayStartHour)
						{
							typeViews[index]
									.setText(String.format("%02d:%02d",
											calendar.get(Calendar.HOUR_OF_DAY) + 24,
											calendar.get(Calendar.MINUTE)));
						}
						else
						{
							typeViews[index]
									.setText(String.format("%02d:%02d",
											calendar.get(Calendar.HOUR_OF_DAY),
											calendar.get(Calendar.MINUTE)));
						}

						typeViews[index].setTag(punchTime);
						typeViews[index].setBackgroundResource(R.drawable.selector_user_log_item);
						typeViews[index].setClickable(true);
						PunchCellClickListener clickListener = new PunchCellClickListener(record);
						typeViews[index].setOnClickListener(clickListener);
					}
				}
			}

			// Alternates row colors by position, starting with the first color at row 0.
			if (position % 2 == 0)
				row.setBackgroundColor(firstRowColor);
			else
				row.setBackgroundColor(secondRowColor);

			return row;
		}
	}

	/**
	 * Formats with year, date and weekday, all abbreviated, and pads the button text with a space
	 * on each side.
	 */
	private void updateDateButton(long dateTime)
	{
		String dispDate = DateUtils.formatDateTime(context, dateTime,
				DateUtils.FORMAT_SHOW_YEAR |
						DateUtils.FORMAT_SHOW_DATE |
						DateUtils.FORMAT_SHOW_WEEKDAY |
						DateUtils.FORMAT_ABBREV_ALL);
		Button btnSelect = (Button) rootView.findViewById(R.id.btnDateSelect);
		btnSelect.setText(" " + dispDate + " ");
	}

	/**
	 * Shows the processing overlay, fetches all employees, then, inside that callback, the day's
	 * records, so both lists are available when the adapters are filled.
	 */
	private void loadPunchLog(final int dayIndex)
	{
        MainActivity.getInstance().findViewById(R.id.ProcessingDialog).setVisibility(View.VISIBLE);

		AsyncDatabase.getInstance().fetchAllRecords(new AsyncDatabase.RecordListCallback()
		{
			@Override
			public void onResult(final List<Employee> allEmployees)
			{
				AsyncDatabase.getInstance().loadRecords(dayIndex, new AsyncDatabase.RecordListCallback()
				{
					@Override
					public void onResult(final List<Employee> entries)
					{
						ListView validList = (ListView) rootView.findViewById(R.id.lstValidEmployee);
						PunchLogAdapter validAdapter = (PunchLogAdapter) validList.getAdapter();
						ListView invalidList = (ListView) rootView
								.findViewById(R.id.lstInvalidEmployee);
						PunchLogAdapter invalidAdapter = (PunchLogAdapter) invalidList
								.getAdapter();

						if (showValidEmployees)
						{
							validList.setVisibility(View.VISIBLE);
							invalidList.setVisibility(View.GONE);
						}
						else
						{
							validList.setVisibility(View.GONE);
							invalidList.setVisibility(View.VISIBLE);
						}

						// Both adapters are cleared before refilling, so repeated loads do not
						// duplicate rows.
						validAdapter.clear();
						invalidAdapter.clear();

						// Collects the uuids that already have a record for the day, so the second
						// loop skips those employees.
						List<Object> keys = new ArrayList<Object>();
						if(entries != null && !entries.isEmpty())
						{
							for (Employee record : entries)
							{
								if (record.isEnabled())
									validAdapter.addOrUpdate(record);
								else
									invalidAdapter.addOrUpdate(record);

								keys.add(record.getUuid());
							}
						}

						if(allEmployees != null)
						{
							for (Employee record : allEmployees)
							{
								if (keys.indexOf(record.getUuid()) != -1)
									continue;
								// Each remaining employee is added as a copy passed through
								// setPunchTimeForDate(0,0,0), giving every employee in
								// allEmployees a row.
								Employee subst = new Employee(record);
								subst.setPunchTimeForDate(0,0,0);

								if (subst.isEnabled())
									validAdapter.addOrUpdate(subst);
								else
									invalidAdapter.addOrUpdate(subst);
							}
						}

						updateEmployeeLists();
						// The overlay is hidden only here, after both fetches have returned.
						MainActivity.getInstance().findViewById(R.id.ProcessingDialog).setVisibility(View.GONE);
					}
				});
			}
		});
	}

	/**
	 * Offers dates from three years back to tomorrow with today selected in single-select mode;
	 * holiday marks come from the national flag, the stored extra and removed dates, and the
	 * weekly holiday setting.
	 */
	private void showDatePicker()
	{
		Calendar lastCal = Calendar.getInstance();
		lastCal.add(Calendar.YEAR, -3);
		Calendar nextCal = Calendar.getInstance();

		nextCal.add(Calendar.DAY_OF_MONTH, 1);
		final CalendarPickerView dialogView = (CalendarPickerView) LayoutInflater
				.from(context).inflate(R.layout.punch_log_date_dialog, null);

		boolean japan = Organization.getInstance().getNationalHoliday();
		Pair<String,String> dates = Organization.getInstance().getHolidays();
		long[] activateDates = Organization.parseLongArray(dates.first);
		long[] deactivateDates = Organization.parseLongArray(dates.second);
		int firstDay = Organization.getInstance().getWeeklyHoliday();
		HashSet<Long> holidays;

		holidays = HolidayPickerDialog.loadJapaneseHolidays(japan);

		HashSet<Long> activates = new HashSet<Long>();
		HashSet<Long> deactivates = new HashSet<Long>();

		// Null arrays leave the matching set empty.
		if(activateDates != null)
		{
			for(int i = 0; i < activateDates.length; i++)
			{
				activates.add(activateDates[i]);
			}
		}

		if(deactivateDates != null)
		{
			for(int i = 0; i < deactivateDates.length; i++)
			{
				deactivates.add(deactivateDates[i]);
			}
		}

		CalendarPickerView.FluentInitializer initializer = dialogView.init(lastCal.getTime(), nextCal.getTime(),
				firstDay, holidays, activates, deactivates, false);
		initializer.inMode(CalendarPickerView.SelectionMode.SINGLE);
		initializer.withSelectedDate(new Date());


		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());

		builder.setTitle(resources.getString(R.string.select_date));
		builder.setView(dialogView);

		// Cancelling also fires the cancel listener below, which dismisses the dialog and clears
		// dateDialog as well.
		final AlertDialog.OnClickListener cancelListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int which) {
				try
				{
					dialog.cancel();
				}
				catch (Throwable e)
				{
					AppUtil.logException(e);
				}
				dateDialog = null;
			}

		};

		builder.setNeutralButton(resources.getString(R.string.view_config_action_cancel), cancelListener);

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog)
			{
                dialog.dismiss();
				dateDialog = null;
			}
		});

		dateDialog = builder.create();
		dateDialog.show();

		// Picking a date closes the dialog, updates the button, recomputes selectedDayIndex and
		// reloads the table.
		dialogView.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onDateSelected(Date date)
			{
				AppUtil.logDebug(TAG, "Date Selected:" + date.getTime());
				try
				{
					dateDialog.dismiss();
				}
				catch (Throwable e)
				{
					AppUtil.logException(e);
				}

				dateDialog = null;

				updateDateButton(date.getTime());
				// Passes 0 as the edge, whereas show() passes dayStartHour when it computes the
				// index from the current time.
				selectedDayIndex = AppUtil.getDayNumber(date.getTime(), 0);
				loadPunchLog(selectedDayIndex);
			}
		});
	}

	/**
	 * Shows exactly one of the two lists, according to showValidEmployees.
	 */
	private void updateEmployeeLists()
	{
		ListView validList = (ListView) rootView.findViewById(R.id.lstValidEmployee);
		ListView invalidList = (ListView) rootView
				.findViewById(R.id.lstInvalidEmployee);

		if (showValidEmployees)
		{
			validList.setVisibility(View.VISIBLE);
			invalidList.setVisibility(View.GONE);
		}
		else
		{
			validList.setVisibility(View.GONE);
			invalidList.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Closes the filler's photo dialog if one is active, hides the overlay and asks MainActivity
	 * to export the CSV; the back button calls it before closing the modal.
	 */
	public void cancelTasks()
	{
		AppUtil.logDebug(TAG, "cancel()");

		if(pendingTask != null)
			pendingTask.dismissPhotoDialog();
		MainActivity.getInstance().findViewById(R.id.ProcessingDialog).setVisibility(View.GONE);

		MainActivity.getInstance().exportDataCsv();
	}

	/**
	 * Returns true when it only closed an active filler, so the back press is consumed; otherwise
	 * it closes any open time, date or confirmation dialog and returns false. Exceptions from
	 * dismiss are ignored.
	 */
	@Override
	public boolean onBackPressed()
	{
		if(pendingTask != null)
		{
			pendingTask.dismissPhotoDialog();
			MainActivity.getInstance().findViewById(R.id.ProcessingDialog).setVisibility(View.GONE);
			return true;
		}
		if(timeDialog != null)
		{
			try { timeDialog.dismiss(); } catch (Throwable e) {}
			timeDialog = null;
		}
		if(dateDialog != null)
		{
			try { dateDialog.dismiss(); } catch (Throwable e) {}
			dateDialog = null;
		}
		if(confirmDialog != null)
		{
			try { confirmDialog.dismiss(); } catch (Throwable e) {}
			confirmDialog = null;
		}
		return false;
	}

	@Override
	public void onCancel()
	{
		// Hides this screen and shows the admin menu again.
		MainActivity.getInstance().findViewById(R.id.PunchLogView).setVisibility(View.GONE);
		AdminMenu.show2();
	}
	
	/**
	 * Entry point; it fills the fields the other methods depend on, creates fresh adapters and
	 * starts the first load.
	 */
	@Override
	public void show() 
	{
		AppUtil.logDebug(TAG, "PunchLogView onShow");

		resources = AppPrefs.getInstance().getResources();
		context = AppPrefs.getInstance().getContext();

		rootView = MainActivity.getInstance().findViewById(R.id.PunchLogView);

		rootView.setVisibility(View.VISIBLE);

		Organization organization = Organization.getInstance();

		((TextView) rootView.findViewById(R.id.txtLogViewNameHeader)).setText(resources.getString(R.string.userName));

		((TextView) rootView.findViewById(R.id.txtLogViewHeaderType1)).setText(organization.getPunchNames()[0]);
		((TextView) rootView.findViewById(R.id.txtLogViewHeaderType2)).setText(organization.getPunchNames()[1]);
		((TextView) rootView.findViewById(R.id.txtLogViewHeaderType3)).setText(organization.getPunchNames()[2]);
		((TextView) rootView.findViewById(R.id.txtLogViewHeaderType4)).setText(organization.getPunchNames()[3]);
		((TextView) rootView.findViewById(R.id.txtLogViewHeaderType5)).setText(organization.getPunchNames()[4]);
		((TextView) rootView.findViewById(R.id.txtLogViewHeaderType6)).setText(organization.getPunchNames()[5]);

		// Each call of show() starts on the enabled-employee list.
		showValidEmployees = true;
		// calendar date to now

		Date now = new Date();
		dayStartHour = Organization.getInstance().getDateEdge();
		// The day index for the current time uses the day-start hour, so shortly after midnight it
		// still gives the previous business day.
		selectedDayIndex = AppUtil.getDayNumber(now.getTime(), dayStartHour);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now.getTime());

		// Before the day-start hour the button shows the previous date, e.g. with an edge of 5, at
		// 03:00 it shows yesterday.
		if (cal.get(Calendar.HOUR_OF_DAY) < dayStartHour)
		{
			cal.add(Calendar.DAY_OF_MONTH, -1);
		}

		String dispDate = DateUtils.formatDateTime(context,
				cal.getTimeInMillis(),
				DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_SHOW_WEEKDAY
						| DateUtils.FORMAT_ABBREV_ALL);

		Button btnSelect = (Button) rootView.findViewById(R.id.btnDateSelect);
		btnSelect.setText(" " + dispDate + " ");

		btnSelect.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View view)
			{
                MainActivity.getInstance().findViewById(R.id.ProcessingDialog).setVisibility(View.VISIBLE);

                // Posted so the overlay can appear before the picker is built; the overlay is
                // hidden right after showDatePicker returns.
                DialogHelper.getInstance().post(new Runnable()
				{
					@Override
					public void run() {
						showDatePicker();
                        MainActivity.getInstance().findViewById(R.id.ProcessingDialog).setVisibility(View.GONE);
					}
				});
			}
		});

		ImageButton backBtn = (ImageButton) rootView
				.findViewById(R.id.imgBtnBack);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runs the cleanup and CSV export before closing the modal.
				cancelTasks();
				MainActivity.getInstance().cancelModal2();
			}
		});		

		ListView list = (ListView) rootView
				.findViewById(R.id.lstValidEmployee);
		list.setVisibility(View.VISIBLE);
		PunchLogAdapter adapter = new PunchLogAdapter(
				context,
				R.layout.punch_log_view_item);

		list.setAdapter(adapter);

		list = (ListView) rootView.findViewById(R.id.lstInvalidEmployee);
		adapter = new PunchLogAdapter(context,
				R.layout.punch_log_view_item);
		list.setAdapter(adapter);
		list.setVisibility(View.GONE);

		// Called only after both adapters are set, because the load callback casts each list's
		// adapter to PunchLogAdapter.
		loadPunchLog(selectedDayIndex);

		rootView.findViewById(R.id.ValidEmployeeButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Switching lists only changes visibility, without reloading; both adapters are
				// filled on each load.
				showValidEmployees = true;
				updateEmployeeLists();
			}
		});

		rootView.findViewById(R.id.InvalidEmployeeButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showValidEmployees = false;
				updateEmployeeLists();
			}
		});
	}	
}
