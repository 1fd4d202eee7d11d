/*
 * Shows a calendar from six months before to six months after today, where the user taps days to
 * switch them between working day and holiday. A day's base status comes from a weekday bitmask
 * plus an optional table of Japanese public holidays. User changes are kept as two sets of
 * epoch-millisecond keys: days added as holidays and base holidays removed. The tap handler
 * updates the calendar view and these sets together. The positive button passes both sets to the
 * listener as arrays, and instance state stores them as bracketed strings that parseDateList reads
 * back.
 */
package com.jalmeno.kokotime_recorder.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.jalmeno.kokotime_recorder.R;
import com.squareup.timessquare.CalendarPickerView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

/**
 * The dialog is its own button listener, so both buttons arrive in onClick below.
 */
public class HolidayPickerDialog extends AlertDialog implements DialogInterface.OnClickListener{

	/**
	 * Created in the constructor from the inflated layout; the tap handler reads it when marking
	 * days.
	 */
	private final CalendarPickerView calendarView;
	/**
	 * May be null; notifyListener checks before calling it.
	 */
	private final OnHolidayChangeListener listener;
	/**
	 * Days that are working days by the base rule but that the user has marked as holidays, keyed
	 * by getTime() milliseconds.
	 */
	private HashSet<Long> addedDates = new HashSet<Long>();
	/**
	 * Base holidays (weekday mask or holiday table) that the user has turned back into working
	 * days, keyed the same way.
	 */
	private HashSet<Long> removedDates = new HashSet<Long>();
	
	/**
	 * disabledWeek is a bitmask with bit (DAY_OF_WEEK - 1) set for each regular day off. For
	 * example Sunday (1) is bit value 1 and Saturday (7) is 64, so 65 marks both weekend days.
	 * addList and delList seed the override sets and may be null.
	 */
	public HolidayPickerDialog(Context context,
			                   OnHolidayChangeListener listener,
			                   final int disabledWeek,
			                   boolean isJapaneseHol,
							   long[] addList,
							   long[] delList) {
		// Theme 0 requests the default dialog theme.
		super(context, 0);
		this.listener = listener;
		
		AppUtil.logDebug("CalendarView", "add:" + Arrays.toString(addList) + " del:" + Arrays.toString(delList));
		
		// ダイアログ設定
		setIcon(0);
		setTitle(context.getResources().getString(R.string.view_config_organization_holiday_setting));
		// Both buttons use this dialog as their handler; only the positive one reports changes.
		this.setButton(BUTTON_POSITIVE, context.getResources().getString(R.string.dialog_button_positive), this);
		this.setButton(BUTTON_NEGATIVE, context.getResources().getString(R.string.dialog_button_negative), this);

		// カレンダーレイアウト設定
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because setView attaches it to the dialog.
		View dialog_layout = inflater.inflate(R.layout.holiday_picker_dialog, null);
		setView(dialog_layout);
		
		calendarView = (CalendarPickerView)dialog_layout.findViewById(R.id.calendar_view);
        // Both ends keep the current time of day and are shifted by whole months from now.
        final Calendar rangeday1 = Calendar.getInstance();
        rangeday1.add(Calendar.MONTH, -6);
        final Calendar rangeday2 = Calendar.getInstance();
        rangeday2.add(Calendar.MONTH, 6);
        
        
        // Copies the incoming overrides into the sets; duplicate values collapse into one entry.
        if(null != addList) {
            for(int ii = 0; ii < addList.length; ii++) {
            	this.addedDates.add(addList[ii]);
            }
        }
        if(null != delList) {
            for(int ii = 0; ii < delList.length; ii++) {
            	this.removedDates.add(delList[ii]);
            }
        }
        
        // Empty when the flag is off or the app locale is not Japan. In that case only the weekday
        // mask defines base holidays.
        final HashSet<Long> holidaySet = loadJapaneseHolidays(isJapaneseHol);
        
        // Gives the view the range, the weekday mask, the base holidays and both override sets so
        // it can draw each day's status.
        CalendarPickerView.FluentInitializer initializer = calendarView.init(rangeday1.getTime(), rangeday2.getTime(), disabledWeek, holidaySet, addedDates, removedDates, true);
        initializer.inMode(CalendarPickerView.SelectionMode.SINGLE);
        // Preselects the current moment in single-selection mode.
        initializer.withSelectedDate(new Date());
        calendarView.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
			
			@Override
			public void onDateSelected(Date date) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				// Turns the day of week into that day's bit. For example Wednesday (4) gives 1 <<
				// 3 = 8, which is tested against disabledWeek.
				int wday_mask = 1 << (cal.get(Calendar.DAY_OF_WEEK) - 1);
				
				// The table lookup needs an exact millisecond match, so it only hits when the
				// date's time equals local midnight as toMillis builds it.
				if((wday_mask & disabledWeek) != 0 ||
				   holidaySet.contains(date.getTime()) ) {
					// 休日
					if(removedDates.contains(date.getTime())) {
						// 休日解除→休日
						calendarView.setRemovedHoliday(date, false);
						// Tapping a removed base holiday again restores it, so each tap on a
						// holiday toggles between the two states.
						removedDates.remove(date.getTime());
					} else {
						// 休日→休日解除
						calendarView.setRemovedHoliday(date, true);
						// Marks the base holiday as a working day, both in the view and in the set
						// that is reported and saved.
						removedDates.add(date.getTime());
					}
				} else {
					// 平日
					if(addedDates.contains(date.getTime())) {
						// 休日→平日
						calendarView.setAddedHoliday(date, false);
						// Tapping an added holiday again returns the day to a working day, undoing
						// the earlier tap.
						addedDates.remove(date.getTime());
					} else {
						// 平日→休日
						calendarView.setAddedHoliday(date, true);
						// Records a new holiday on a day the base rule treats as working.
						addedDates.add(date.getTime());
					}
				}
			}
		});
	}
	
	/**
	 * Takes a 1-based month and converts it to Calendar's 0-based month. Seconds and milliseconds
	 * are cleared so the result is local midnight in the default time zone. For example (2024, 1,
	 * 1) sets month 0 and returns the millis of 1 January 00:00:00.000.
	 */
	private static Long toMillis(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		cal.set(year, month - 1, day, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
	
	/**
	 * Reverses Arrays.toString output. For example "[123, 456]" loses its brackets, splits into
	 * "123" and " 456", has spaces stripped, and yields {123, 456}. "[]" leaves one empty piece,
	 * which is skipped, so the result is an empty set. A zero value is dropped. A non-numeric
	 * piece throws NumberFormatException, and a null argument throws NullPointerException.
	 */
	public static HashSet<Long> parseDateList(String datesString) {
		if (datesString.startsWith("[")) {
			datesString = datesString.substring(1);
		}
		if (datesString.endsWith("]")) {
			datesString = datesString.substring(0, datesString.length() - 1);
		}
		String[] datesArray = datesString.split(",");
		HashSet<Long> dates = new HashSet<Long>();
		if (datesArray != null) {
			for (String datestamp : datesArray) {
				// Removes the space that Arrays.toString puts after each comma; Long.valueOf would
				// reject it.
				datestamp = datestamp.replace(" ", "");
				if (datestamp.length() > 0) {
					long time = Long.valueOf(datestamp);
					if (0 != time) {
						dates.add(time);
					}
				}
			}
		}
		return dates;
	}
	
	/**
	 * Each row holds year, month (1-based), day and a name. Only the first three columns are read.
	 * Leading zeros such as "03" still parse as decimal, and the row order within a year does not
	 * matter because the loader collects into a set.
	 */
	private final static String[][] holidays = new String[][] {
		
		{ "2013", "1", "01", "元日"         },
		{ "2013", "1", "14", "成人の日"     },
		{ "2013", "2", "11", "建国記念の日" },
		{ "2013", "3", "20", "春分の日"     },
		{ "2013", "4", "29", "昭和の日"     },
		{ "2013", "5", "03", "憲法記念日"   },
		{ "2013", "5", "04", "みどりの日"   },
		{ "2013", "5", "05", "こどもの日"   },
		{ "2013", "5", "06", "振替休日"     },
		{ "2013", "7", "15", "海の日"       },
		{ "2013", "9", "16", "敬老の日"     },
		{ "2013", "9", "23", "秋分の日"     },
		{ "2013", "10", "14", "体育の日"    },
		{ "2013", "11", "03", "文化の日"    },
		{ "2013", "11", "04", "振替休日"    },
		{ "2013", "11", "23", "勤労感謝の日"},
		{ "2013", "12", "23", "天皇誕生日"  },
		
		{ "2014", "1", "01", "元日"         },
		{ "2014", "1", "13", "成人の日"     },
		{ "2014", "2", "11", "建国記念の日" },
		{ "2014", "3", "21", "春分の日"     },
		{ "2014", "4", "29", "昭和の日"     },
		{ "2014", "5", "03", "憲法記念日"   },
		{ "2014", "5", "04", "みどりの日"   },
		{ "2014", "5", "06", "振替休日"     },
		{ "2014", "5", "05", "こどもの日"   },
		{ "2014", "7", "21", "海の日"       },
		{ "2014", "9", "15", "敬老の日"     },
		{ "2014", "9", "23", "秋分の日"     },
		{ "2014", "10", "13", "体育の日"    },
		{ "2014", "11", "03", "文化の日"    },
		{ "2014", "11", "23", "勤労感謝の日"},
		{ "2014", "11", "24", "振替休日"    },
		{ "2014", "12", "23", "天皇誕生日"  },
		
		{ "2015", "1", "01", "元日"         },
		{ "2015", "1", "12", "成人の日"     },
		{ "2015", "2", "11", "建国記念の日" },
		{ "2015", "3", "21", "春分の日"     },
		{ "2015", "4", "29", "昭和の日"     },
		{ "2015", "5", "03", "憲法記念日"   },
		{ "2015", "5", "06", "振替休日"     },
		{ "2015", "5", "04", "みどりの日"   },
		{ "2015", "5", "05", "こどもの日"   },
		{ "2015", "7", "20", "海の日"       },
		{ "2015", "9", "21", "敬老の日"     },
		{ "2015", "9", "22", "国民の祝日"   },
		{ "2015", "9", "23", "秋分の日"     },
		{ "2015", "10", "12", "体育の日"    },
		{ "2015", "11", "03", "文化の日"    },
		{ "2015", "11", "23", "勤労感謝の日"},
		{ "2015", "12", "23", "天皇誕生日"  },
		
		{ "2016", "1", "01", "元日"         },
		{ "2016", "1", "11", "成人の日"     },
		{ "2016", "2", "11", "建国記念の日" },
		{ "2016", "3", "20", "春分の日"     },
		{ "2016", "3", "21", "振替休日"     },
		{ "2016", "4", "29", "昭和の日"     },
		{ "2016", "5", "03", "憲法記念日"   },
		{ "2016", "5", "04", "みどりの日"   },
		{ "2016", "5", "05", "こどもの日"   },
		{ "2016", "7", "18", "海の日"       },
		{ "2016", "8", "11", "山の日"       },
		{ "2016", "9", "19", "敬老の日"     },
		{ "2016", "9", "22", "秋分の日"     },
		{ "2016", "10", "10", "体育の日"    },
		{ "2016", "11", "03", "文化の日"    },
		{ "2016", "11", "23", "勤労感謝の日"},
		{ "2016", "12", "23", "天皇誕生日"  },
		
		{ "2017", "1", "01", "元日"         },
		{ "2017", "1", "02", "振替休日"     },
		{ "2017", "1", "9", "成人の日"      },
		{ "2017", "2", "11", "建国記念の日" },
		{ "2017", "3", "20", "春分の日"     },
		{ "2017", "4", "29", "昭和の日"     },
		{ "2017", "5", "03", "憲法記念日"   },
		{ "2017", "5", "04", "みどりの日"   },
		{ "2017", "5", "05", "こどもの日"   },
		{ "2017", "7", "17", "海の日"       },
		{ "2017", "8", "11", "山の日"       },
		{ "2017", "9", "18", "敬老の日"     },
		{ "2017", "9", "23", "秋分の日"     },
		{ "2017", "10", "9", "体育の日"     },
		{ "2017", "11", "03", "文化の日"    },
		{ "2017", "11", "23", "勤労感謝の日"},
		{ "2017", "12", "23", "天皇誕生日"  },
		
		{ "2018", "1", "01", "元日"         },
		{ "2018", "1", "08", "成人の日"     },
		{ "2018", "2", "11", "建国記念の日" },
		{ "2018", "2", "12", "振替休日"     },
		{ "2018", "3", "21", "春分の日"     },
		{ "2018", "4", "29", "昭和の日"     },
		{ "2018", "4", "30", "振替休日"     },
		{ "2018", "5", "03", "憲法記念日"   },
		{ "2018", "5", "04", "みどりの日"   },
		{ "2018", "5", "05", "こどもの日"   },
		{ "2018", "7", "16", "海の日"       },
		{ "2018", "8", "11", "山の日"       },
		{ "2018", "9", "17", "敬老の日"     },
		{ "2018", "9", "23", "秋分の日"     },
		{ "2018", "9", "24", "振替休日"     },
		{ "2018", "10", "08", "体育の日"    },
		{ "2018", "11", "03", "文化の日"    },
		{ "2018", "11", "23", "勤労感謝の日"},
		{ "2018", "12", "23", "天皇誕生日"  },
		{ "2018", "12", "24", "振替休日"    },
		
		{ "2019", "1", "1",  "元日"         },
		{ "2019", "1", "14", "成人の日"     },
		{ "2019", "2", "11", "建国記念の日" },
		{ "2019", "3", "21", "春分の日"     },
		{ "2019", "4", "29", "昭和の日"     },
		{ "2019", "5", "1",  "国民の休日"   },
		{ "2019", "5", "3",  "憲法記念日"   },
		{ "2019", "5", "4",  "みどりの日"   },
		{ "2019", "5", "5",  "こどもの日"   },
		{ "2019", "7", "15", "海の日"       },
		{ "2019", "8", "11", "山の日"       },
		{ "2019", "9", "16", "敬老の日"     },
		{ "2019", "9", "23", "秋分の日"     },
		{ "2019", "10", "14", "体育の日"    },
		{ "2019", "10", "22", "国民の休日"  },
		{ "2019", "11", "3", "文化の日"     },
		{ "2019", "11", "23", "勤労感謝の日"},
		
		{ "2020", "1", "1", "元日"          },
		{ "2020", "1", "13", "成人の日"     },
		{ "2020", "2", "11", "建国記念の日" },
		{ "2020", "2", "23", "天皇誕生日"   },
		{ "2020", "2", "24", "振替休日"     },
		{ "2020", "3", "20", "春分の日"     },
		{ "2020", "4", "29", "昭和の日"     },
		{ "2020", "5", "3", "憲法記念日"    },
		{ "2020", "5", "4", "みどりの日"    },
		{ "2020", "5", "5", "こどもの日"    },
		{ "2020", "5", "6", "振替休日"      },
		{ "2020", "7", "23", "海の日"       },
		{ "2020", "7", "24", "スポーツの日" },
		{ "2020", "8", "10", "山の日"       },
		{ "2020", "9", "21", "敬老の日"     },
		{ "2020", "9", "22", "秋分の日"     },
		{ "2020", "11", "3", "文化の日"     },
		{ "2020", "11", "23", "勤労感謝の日"},
		
		{ "2021", "1", "1", "元日"          },
		{ "2021", "1", "11", "成人の日"     },
		{ "2021", "2", "11", "建国記念の日" },
		{ "2021", "2", "23", "天皇誕生日"   },
		{ "2021", "3", "20", "春分の日"     },
		{ "2021", "4", "29", "昭和の日"     },
		{ "2021", "5", "3", "憲法記念日"    },
		{ "2021", "5", "4", "みどりの日"    },
		{ "2021", "5", "5", "こどもの日"    },
		{ "2021", "7", "22", "海の日"       },
		{ "2021", "7", "23", "スポーツの日" },
		{ "2021", "8", "8", "山の日"        },
		{ "2021", "8", "9", "振替休日"      },
		{ "2021", "9", "20", "敬老の日"     },
		{ "2021", "9", "23", "秋分の日"     },
		{ "2021", "11", "3", "文化の日"     },
		{ "2021", "11", "23", "勤労感謝の日"},

		{ "2022", "1", "1", "元日"          },
		{ "2022", "1", "10", "成人の日"     },
		{ "2022", "2", "11", "建国記念の日" },
		{ "2022", "2", "23", "天皇誕生日"   },
		{ "2022", "3", "21", "春分の日"     },
		{ "2022", "4", "29", "昭和の日"     },
		{ "2022", "5", "3", "憲法記念日"    },
		{ "2022", "5", "4", "みどりの日"    },
		{ "2022", "5", "5", "こどもの日"    },
		{ "2022", "7", "18", "海の日"       },
		{ "2022", "8", "11", "山の日"       },
		{ "2022", "9", "19", "敬老の日"     },
		{ "2022", "9", "23", "秋分の日"     },
		{ "2022", "10", "10", "スポーツの日" },
		{ "2022", "11", "3", "文化の日"     },
		{ "2022", "11", "23", "勤労感謝の日"},		

		{ "2023", "1", "1",  "元日"         },
		{ "2023", "1", "2",  "振替休日"     },
		{ "2023", "1", "9",  "成人の日"     },
		{ "2023", "2", "11", "建国記念の日" },
		{ "2023", "2", "23", "天皇誕生日"   },
		{ "2023", "3", "21", "春分の日"     },
		{ "2023", "4", "29", "昭和の日"     },
		{ "2023", "5", "3",  "憲法記念日"   },
		{ "2023", "5", "4",  "みどりの日"   },
		{ "2023", "5", "5",  "こどもの日"   },
		{ "2023", "7", "17", "海の日"       },
		{ "2023", "8", "11", "山の日"       },
		{ "2023", "9", "18", "敬老の日"     },
		{ "2023", "9", "23", "秋分の日"     },
		{ "2023", "10", "9", "スポーツの日" },
		{ "2023", "11", "3", "文化の日"     },
		{ "2023", "11", "23", "勤労感謝の日"},
		
		{ "2024", "1", "1",  "元日"         },
		{ "2024", "1", "8",  "成人の日"     },
		{ "2024", "2", "11", "建国記念の日" },
		{ "2024", "2", "12", "振替休日"     },
		{ "2024", "2", "23", "天皇誕生日"   },
		{ "2024", "3", "20", "春分の日"     },
		{ "2024", "4", "29", "昭和の日"     },
		{ "2024", "5", "3",  "憲法記念日"   },
		{ "2024", "5", "4",  "みどりの日"   },
		{ "2024", "5", "5",  "こどもの日"   },
		{ "2024", "5", "6",  "振替休日"     },
		{ "2024", "7", "15", "海の日"       },
		{ "2024", "8", "11", "山の日"       },
		{ "2024", "8", "12", "振替休日"     },
		{ "2024", "9", "16", "敬老の日"     },
		{ "2024", "9", "22", "秋分の日"     },
		{ "2024", "9", "23", "振替休日"     },
		{ "2024", "10", "14", "スポーツの日"},
		{ "2024", "11", "3", "文化の日"     },
		{ "2024", "11", "4", "振替休日"     },
		{ "2024", "11", "23", "勤労感謝の日"},
				
	};
	
	/**
	 * Converts every table row to a local-midnight millisecond key with toMillis. The result is
	 * filled only when the flag is set and the app's locale check for Japan passes; otherwise it
	 * stays empty.
	 */
	public static HashSet<Long> loadJapaneseHolidays(boolean isJapaneseHol) {
		HashSet<Long> result = new HashSet<Long>();
		if(!isJapaneseHol) {
			return result;
		}
		if(AppPrefs.getInstance().isLocale(Locale.JAPAN) ) {
			for(int ii = 0; ii < holidays.length; ii++) {
				result.add(toMillis(Integer.valueOf(holidays[ii][0]),
						            Integer.valueOf(holidays[ii][1]),
						            Integer.valueOf(holidays[ii][2])));
				// Writes one debug line per table row, in table order.
				AppUtil.logDebug("", "DATE:" + holidays[ii][0] + "/" + holidays[ii][1] + "/" + holidays[ii][2]);
			}
		}
		return result;
	}
	
	/**
	 * Receives the final override sets as arrays, in no particular order, only when the positive
	 * button is pressed.
	 */
	public interface OnHolidayChangeListener {
		void onHolidaysChanged(final long[] addList, final long[] delList);
	}
	
	private void notifyListener() {
		if(null != listener) {
			// Builds new arrays from the sets at the moment the positive button is pressed.
			listener.onHolidaysChanged(toLongArray(addedDates), toLongArray(removedDates));
		}
	}
	
	/*
	 * HashSet<Long> を long[] に変換する
	 */
	private long[] toLongArray(HashSet<Long> longSet) {
		// Reads the size before iterating so the array length matches the number of next() calls.
		// HashSet iteration order is unspecified, so element order in the array is arbitrary.
		final int size = longSet.size();
		final long[] result = new long[size];
		final Iterator<Long> iterator = longSet.iterator();
		for(int ii = 0; ii < size; ii++) {
			result[ii] = iterator.next();
		}
		return result;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		AppUtil.logDebug("HolidayPickerDialog", "onClick which:" + which);
		// Any other button leaves the listener uncalled, so the changes made in the dialog are not
		// reported.
		if(BUTTON_POSITIVE == which) {
			notifyListener();
		}
	}


	/**
	 * Replaces both override sets with the strings written by onSaveInstanceState; the keys must
	 * match those used there.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		addedDates.clear();
		// Clearing first means any values passed to the constructor are discarded in favor of the
		// saved ones.
		addedDates.addAll(parseDateList(savedInstanceState.getString("add_holiday")));
		removedDates.clear();
		removedDates.addAll(parseDateList(savedInstanceState.getString("del_holiday")));
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		// Arrays.toString produces the "[a, b]" form that parseDateList expects; an empty set is
		// stored as "[]" and restores as an empty set.
		state.putString("add_holiday", Arrays.toString(toLongArray(addedDates)));
		state.putString("del_holiday", Arrays.toString(toLongArray(removedDates)));
		return state;
	}

	@Override
	protected void onStop() {
		// Only defers to AlertDialog; nothing is released or saved here.
		super.onStop();
	}	
}
