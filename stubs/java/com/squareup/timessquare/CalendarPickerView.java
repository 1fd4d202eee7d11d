// Stand-in for the times-square fork's CalendarPickerView: a scrolling list of month grids with holidays marked.
package com.squareup.timessquare;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class CalendarPickerView extends ListView {
    /**
     * Only SINGLE exists; times-square also offers MULTIPLE and RANGE selection.
     */
    public enum SelectionMode { SINGLE }

    /**
     * Has no onDateUnselected, which times-square's listener also declares.
     */
    public interface OnDateSelectedListener {
        void onDateSelected(Date date);
    }

    private final Calendar minMonth = Calendar.getInstance();
    private long minDay, maxDay;
    private int monthCount, weeklyHolidays;
    private Set<Long> nationalHolidays = new HashSet<>(), addedHolidays = new HashSet<>(), removedHolidays = new HashSet<>();
    private final Set<Long> selected = new HashSet<>();
    private boolean editingHolidays;
    private OnDateSelectedListener listener;
    private final MonthAdapter adapter = new MonthAdapter();

    public CalendarPickerView(Context context) {
        this(context, null);
    }

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDivider(null);
        setAdapter(adapter);
    }

    public FluentInitializer init(Date minDate, Date maxDate) {
        return init(minDate, maxDate, 0, new HashSet<Long>(), new HashSet<Long>(), new HashSet<Long>(), false);
    }

    /**
     * Shows the days from minDate (inclusive) to maxDate (exclusive). weeklyHolidays has bit 0 for
     * Sunday to bit 6 for Saturday; a day is a holiday when its weekday bit is set, or it is in
     * national or added, unless it is in removed. Dates are local-midnight millis.
     * editingHolidays leaves the tapped day unhighlighted, as the holiday marks show the change.
     */
    public FluentInitializer init(Date minDate, Date maxDate, int weeklyHolidays, HashSet<Long> national,
                                  HashSet<Long> added, HashSet<Long> removed, boolean editingHolidays) {
        // No check that the dates are set and that minDate comes before maxDate; times-square
        // throws IllegalArgumentException for these.
        minDay = dayOf(minDate);
        maxDay = dayOf(maxDate);
        minMonth.setTimeInMillis(minDay);
        minMonth.set(Calendar.DAY_OF_MONTH, 1);
        Calendar last = Calendar.getInstance();
        last.setTimeInMillis(maxDay - 1);
        monthCount = (last.get(Calendar.YEAR) - minMonth.get(Calendar.YEAR)) * 12
                + last.get(Calendar.MONTH) - minMonth.get(Calendar.MONTH) + 1;
        this.weeklyHolidays = weeklyHolidays;
        nationalHolidays = new HashSet<>(national);
        addedHolidays = new HashSet<>(added);
        removedHolidays = new HashSet<>(removed);
        this.editingHolidays = editingHolidays;
        selected.clear();
        adapter.notifyDataSetChanged();
        return new FluentInitializer();
    }

    public class FluentInitializer {
        public FluentInitializer inMode(SelectionMode selectionMode) {
            selected.clear();
            adapter.notifyDataSetChanged();
            return this;
        }

        /** Selects the date and scrolls to its month. */
        public FluentInitializer withSelectedDate(Date date) {
            long day = dayOf(date);
            // A date outside the range is silently skipped, where times-square throws
            // IllegalArgumentException.
            if (day >= minDay && day < maxDay) {
                select(day);
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(day);
                setSelection((c.get(Calendar.YEAR) - minMonth.get(Calendar.YEAR)) * 12
                        + c.get(Calendar.MONTH) - minMonth.get(Calendar.MONTH));
            }
            return this;
        }
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    /** Marks (or unmarks) an extra holiday on a working day. */
    public void setAddedHoliday(Date date, boolean holiday) {
        toggle(addedHolidays, dayOf(date), holiday);
    }

    /** Marks (or unmarks) a usual holiday as a working day. */
    public void setRemovedHoliday(Date date, boolean working) {
        toggle(removedHolidays, dayOf(date), working);
    }

    private void toggle(Set<Long> set, long day, boolean on) {
        if (on) set.add(day); else set.remove(day);
        adapter.notifyDataSetChanged();
    }

    private static long dayOf(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private boolean isHoliday(Calendar c, long day) {
        boolean off = (weeklyHolidays & (1 << (c.get(Calendar.DAY_OF_WEEK) - 1))) != 0
                || nationalHolidays.contains(day) || addedHolidays.contains(day);
        return off && !removedHolidays.contains(day);
    }

    private void select(long day) {
        selected.clear();
        selected.add(day);
        adapter.notifyDataSetChanged();
    }

    private class MonthAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return monthCount;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = getContext();
            Calendar c = (Calendar) minMonth.clone();
            c.add(Calendar.MONTH, position);
            int month = c.get(Calendar.MONTH);
            LinearLayout monthView = new LinearLayout(context);
            monthView.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(context);
            // The title is the year and month number joined by a slash, not times-square's
            // formatted month name.
            title.setText(c.get(Calendar.YEAR) + "/" + (month + 1));
            title.setGravity(Gravity.CENTER);
            title.setPadding(0, 16, 0, 8);
            monthView.addView(title);
            String[] weekdays = new DateFormatSymbols().getShortWeekdays();
            LinearLayout row = newRow(monthView);
            for (int i = 1; i <= 7; i++) {
                cell(row, weekdays[i], Color.GRAY);
            }
            c.add(Calendar.DAY_OF_MONTH, 1 - c.get(Calendar.DAY_OF_WEEK));
            for (int week = 0; week == 0 || c.get(Calendar.MONTH) == month; week++) {
                row = newRow(monthView);
                for (int i = 0; i < 7; i++, c.add(Calendar.DAY_OF_MONTH, 1)) {
                    final long day = c.getTimeInMillis();
                    boolean inMonth = c.get(Calendar.MONTH) == month;
                    boolean enabled = inMonth && day >= minDay && day < maxDay;
                    TextView cell = cell(row, inMonth ? String.valueOf(c.get(Calendar.DAY_OF_MONTH)) : "",
                            !enabled ? Color.LTGRAY : isHoliday(c, day) ? Color.RED : Color.BLACK);
                    if (!enabled) continue;
                    if (!editingHolidays && selected.contains(day)) cell.setBackgroundColor(0xFF90CAF9);
                    cell.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            select(day);
                            if (listener != null) listener.onDateSelected(new Date(day));
                        }
                    });
                }
            }
            return monthView;
        }

        private LinearLayout newRow(LinearLayout monthView) {
            LinearLayout row = new LinearLayout(getContext());
            monthView.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return row;
        }

        private TextView cell(LinearLayout row, String text, int color) {
            TextView cell = new TextView(getContext());
            cell.setText(text);
            cell.setTextColor(color);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(0, 12, 0, 12);
            row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            return cell;
        }
    }
}
