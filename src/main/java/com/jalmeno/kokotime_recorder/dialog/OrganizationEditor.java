/*
 * Drives the organization settings screen: show() fills views in the activity layout from the
 * Organization singleton, and the Submit handler validates them and writes them back. Each time,
 * range or rest spinner keeps its current value in its view tag and signals whether one is set by
 * its entry count, three when set and two when not. Validation, row visibility and saving all read
 * those tags and counts. At most one picker is tracked in the dialog field and cleared through
 * onDismiss. Punch columns are edited on PunchTime copies that reach the holders, and then
 * Organization, only when marked edited.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.data.Organization;
import com.jalmeno.kokotime_recorder.data.WorkRecord;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.DialogHelper;
import com.jalmeno.kokotime_recorder.util.HolidayPickerDialog;
import com.jalmeno.kokotime_recorder.util.TimeRangePickerDialog;
import com.jalmeno.kokotime_recorder.view.ValueHolder;

import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

// This class implements Dialog2 and serves as the screen for editing an organization's settings.
// It provides an interface with dropdown menus and input fields for various time-based configurations such as rest times and overtime settings.
// It also opens the pickers for holidays and flexible rest time.
public class OrganizationEditor implements Dialog2, OnDismissListener {
    public static final String TAG = OrganizationEditor.class.getSimpleName();
    /**
     * Set while the punch edit row is open and reset to null by each of its close paths; the
     * time-set listeners and onBackPressed read it.
     */
    View punchEditRow = null;
    /**
     * The picker dialog currently open. Each picker opened here or by the helper listeners
     * registers this editor as its dismiss listener, so onDismiss clears the field, and
     * onBackPressed dismisses it.
     */
    AlertDialog dialog = null;
    /**
     * Returned by describeWeekdays when no weekday bit is set.
     */
    private final String noneLabel;
    private final String sundayLabel;
    private final String mondayLabel;
    private final String tuesdayLabel;
    private final String wednesdayLabel;
    private final String thursdayLabel;
    private final String fridayLabel;
    private final String saturdayLabel;

    // Retrieve context from AppPrefs and load localized day names
    public OrganizationEditor() {
        Context ctx = AppPrefs.getInstance().getContext();
        noneLabel = ctx.getString(R.string.view_config_organization_time_none);
        sundayLabel = ctx.getString(R.string.mail_send_config_sun);
        mondayLabel = ctx.getString(R.string.mail_send_config_mon);
        tuesdayLabel = ctx.getString(R.string.mail_send_config_tue);
        wednesdayLabel = ctx.getString(R.string.mail_send_config_wed);
        thursdayLabel = ctx.getString(R.string.mail_send_config_thu);
        fridayLabel = ctx.getString(R.string.mail_send_config_fri);
        saturdayLabel = ctx.getString(R.string.mail_send_config_sat);
    }

    // Start of the range held in the view's tag, in minutes from midnight, or -1 if unset
    private int getPunchStartMinutes(View dialog, int resId) {
        Object tagValue = dialog.findViewById(resId).getTag();
        if (tagValue == null) {
            return -1;
        }
        // A half-set pair counts as unset, the same as a missing tag.
        Pair<Calendar, Calendar> range = (Pair<Calendar, Calendar>) tagValue;
        if (range.first == null) {
            return -1;
        }
        if (range.second == null) {
            return -1;
        }
        // Minutes from midnight of the start, e.g. 22:30 gives 22*60 + 30 = 1350.
        return range.first.get(Calendar.MINUTE) + range.first.get(Calendar.HOUR_OF_DAY) * 60;
    }

    // Retrieves the value of the selected item from the given Spinner.
    private int getSelectedValueOrDefault(View dialog, int resId, int defaultValue) {
        Spinner spinner = dialog.findViewById(resId);
        // Returns the LabeledItem id, not the position; for spnCutUpDown that is the step in
        // minutes, with 0 for the first entry.
        LabeledItem item = (LabeledItem) spinner.getSelectedItem();
        if (item == null)
            return defaultValue;
        return item.id;
    }

    // Converts a weekday bitmask into a display string of day names
    final String describeWeekdays(int mask) {
        // Bit value 1 is Sunday and 2 through 64 run Monday to Saturday, but Sunday is listed
        // last. For example, 65 gives the Saturday and Sunday labels in brackets, comma separated,
        // as Arrays.toString writes them. Bits above 64 are ignored.
        LinkedList<String> days = new LinkedList<>();
        if ((mask & 2) != 0)
            days.add(mondayLabel);
        if ((mask & 4) != 0)
            days.add(tuesdayLabel);
        if ((mask & 8) != 0)
            days.add(wednesdayLabel);
        if ((mask & 16) != 0)
            days.add(thursdayLabel);
        if ((mask & 32) != 0)
            days.add(fridayLabel);
        if ((mask & 64) != 0)
            days.add(saturdayLabel);
        if ((mask & 1) != 0)
            days.add(sundayLabel);
        // Zero, or a mask with only higher bits such as 0x100, yields noneLabel.
        if (days.size() == 0)
            return noneLabel;
        return Arrays.toString(days.toArray(new String[days.size()]));
    }

    // Initializes the Spinner with available rest time setup options
    private void setupRestTimeSpinner(final Spinner spnRestTime, Pair<Integer,Integer> restTimeValue, final int defaultStart, final int defaultEnd) {
        // The listener reaches this adapter again through spn.getAdapter(), so clear and add
        // rebuild the list in place.
        final ArrayAdapter<LabeledItem> aryAdapter = new ArrayAdapter<>(MainActivity.getInstance(), R.layout.simple_spinner_item);
        aryAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        // An empty text means unset: a null pair, a null member or -1 in either member all fall
        // back to the two-entry none/setup list.
        String displayText = "";
        if (restTimeValue != null && restTimeValue.first != null && restTimeValue.second != null) {
            if (restTimeValue.first != -1 && restTimeValue.second != -1)
                displayText = AppPrefs.getInstance().getFormattedString(R.string.view_config_organization_rest_time, restTimeValue.first, restTimeValue.second);
        }
        // Entry ids drive the listener: 0 resets, 1 opens the picker, and 2 is the current value
        // and does nothing. The list has two entries when unset and three when set.
        if (displayText.length() == 0) {
            aryAdapter.add(new LabeledItem(0, AppPrefs.getInstance().getStringById(R.string.view_config_organization_time_none)));
            aryAdapter.add(new LabeledItem(1, AppPrefs.getInstance().getStringById(R.string.view_config_organization_time_setup)));
        } else {
            aryAdapter.add(new LabeledItem(2, AppPrefs.getInstance().getFormattedString(R.string.view_config_organization_time_at, displayText)));
            aryAdapter.add(new LabeledItem(0, AppPrefs.getInstance().getStringById(R.string.view_config_organization_time_reset)));
            aryAdapter.add(new LabeledItem(1, AppPrefs.getInstance().getStringById(R.string.view_config_organization_time_change)));
        }
        spnRestTime.setAdapter(aryAdapter);
        spnRestTime.setSelection(0);
        // The tag carries the value to submit, which passes it unchanged to setFlexWork1 or
        // setFlexWork2.
        spnRestTime.setTag(restTimeValue);
        OnItemSelectedListener listener = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                AppUtil.logDebug(TAG, "setOnItemSelectedListener:" + v + " p:"+ p);
                final Spinner spn = (Spinner) p;
                final ArrayAdapter<LabeledItem> dataArray = (ArrayAdapter<LabeledItem>) spn.getAdapter();
                // Switches on the selected item's id rather than pos, because positions shift
                // between the two- and three-entry lists.
                switch (((LabeledItem) spn.getSelectedItem()).id) {
                    case 0: // Reset
                        // Clearing the tag is what removes the value on submit; the list shrinks
                        // back to none/setup.
                        spn.setTag(null);
                        dataArray.clear();
                        dataArray.add(new LabeledItem(0, AppPrefs.getInstance().getStringById(R.string.view_config_organization_time_none)));
                        dataArray.add(new LabeledItem(1, AppPrefs.getInstance().getStringById(R.string.view_config_organization_time_setup)));
                        break;
                    case 1: // Configure
                        Integer startTimeDef = null;
                        Integer endTimeDef = null;
                        // startTimeDef and endTimeDef are only logged; the flex picker always
                        // opens with the defaults passed to this method.
                        Pair<Integer, Integer> restTime = (Pair<Integer, Integer>) spn.getTag();
                        if (restTime != null) {
                            startTimeDef = restTime.first;
                            endTimeDef = restTime.second;
                        }
                        if (restTime == null || restTime.first == null || restTime.second == null) {
                            AppUtil.logDebug(TAG, "spnStartAtWork.onItemSelected:Tag is null");
                        } else {
                            AppUtil.logDebug(TAG, "spnStartAtWork.onItemSelected:" + startTimeDef + " , " + endTimeDef);
                        }
                        // The picker replaces the tracked dialog; its callback captures spn and
                        // dataArray from this selection.
                        dialog = new FlexRestTimeDialog(MainActivity.getInstance(), new FlexRestTimeDialog.OnFlexRestSetListener() {
                            @Override
                            public void onRestTimeSet(int restHoursValue, int restMinutesValue) {
                                AppUtil.logDebug(TAG, "onTimeSet:" + restHoursValue + " , " + restMinutesValue);
                                // Both parts must be positive, so a result with 0 in either part
                                // is dropped and the spinner keeps its old list and tag.
                                if (restHoursValue <= 0 || restMinutesValue <= 0) return;
                                dataArray.clear();
                                Pair<Integer, Integer> restTimeSet = Pair.create(restHoursValue, restMinutesValue);
                                spn.setTag(restTimeSet);
                                String restTimeValue = AppPrefs.getInstance().getFormattedString(R.string.view_config_organization_rest_time, restHoursValue, restMinutesValue);
                                dataArray.add(new LabeledItem(2, AppPrefs.getInstance().getFormattedString(R.string.view_config_organization_time_at, restTimeValue)));
                                dataArray.add(new LabeledItem(0, AppPrefs.getInstance().getStringById(R.string.view_config_organization_time_reset)));
                                dataArray.add(new LabeledItem(1, AppPrefs.getInstance().getStringById(R.string.view_config_organization_time_change)));
                                // Selecting position 0 shows the new value entry, whose id 2 makes
                                // the listener return without action.
                                spn.setSelection(0);
                            }
                        }, defaultStart, defaultEnd);
                        dialog.setOnDismissListener(OrganizationEditor.this);
                        dialog.show();
                        break;
                    default:
                        return;
                }
                // Going back to position 0 right after a reset or a picker launch lets the same
                // entry be chosen again later, because a Spinner reports no selection event for
                // the entry already selected.
                spn.setSelection(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> p) {
            }
        };
        spnRestTime.setOnItemSelectedListener(listener);
    }

    // Initializes a Spinner for selecting a time range with a start and end time
    private void setupRangeSpinner(final Spinner spn, String display, Pair<Calendar,Calendar> timeDef, final int defaultStart, final int defaultEnd) {
        final ArrayAdapter<LabeledItem> aryAdapter = new ArrayAdapter<>(MainActivity.getInstance(), R.layout.simple_spinner_item);
        aryAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        // display is the organization's formatted text, and an empty string is taken as unset,
        // giving the two-entry list.
        if (display.length() == 0) {
            aryAdapter.add(new LabeledItem(0, AppPrefs.getInstance().getStringById(R.string.view_config_organization_time_none)));
            aryAdapter.add(new LabeledItem(1, AppPrefs.getInstance().getStringById(R.string.view_config_organization_time_setup)));
        } else {
            aryAdapter.add(new LabeledItem(2, AppPrefs.getInstance().getFormattedString(R.string.view_config_organization_time_at, display)));
            aryAdapter.add(new LabeledItem(0, AppPrefs.getInstance().getStringById(R.string.view_config_organization_time_reset)));
            aryAdapter.add(new LabeledItem(1, AppPrefs.getInstance().getStringById(R.string.view_config_organization_time_change)));
        }
        spn.setAdapter(aryAdapter);
        spn.setSelection(0);
        // The tag is a Pair of Calendars read by the range checks and passed as-is to the
        // Organization setter on submit.
        spn.setTag(timeDef);
        OnItemSelectedListener listener = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                AppUtil.logDebug(TAG, "setOnItemSelectedListener:" + v + " p:"+ p);
                final Spinner spn = (Spinner) p;
                final ArrayAdapter<LabeledItem> dataArray = (ArrayAdapter<LabeledItem>) spn.getAdapter();
                switch (((LabeledItem) spn.getSelectedItem()).id) {
                    case 0: // Reset
                        spn.setTag(null);
                        dataArray.clear();
                        dataArray.add(new LabeledItem(0, AppPrefs.getInstance().getStringById(R.string.view_config_organization_time_none)));
                        dataArray.add(new LabeledItem(1, AppPrefs.getInstance().getStringById(R.string.view_config_organization_time_setup)));
                        break;
                    case 1: // Configure
                        Calendar startTimeDef = null;
                        Calendar endTimeDef = null;
                        Pair<Calendar, Calendar> range = (Pair<Calendar, Calendar>) spn.getTag();
                        if (range != null) {
                            startTimeDef = range.first;
                            endTimeDef = range.second;
                        }
                        // With no complete stored range, the picker opens at the default hours
                        // with minute 0, e.g. 22:00 to 05:00 for the night range.
                        if (range == null || range.first == null || range.second == null) {
                            AppUtil.logDebug(TAG, "spn.onItemSelected:Tag is null");
                            startTimeDef = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                            startTimeDef.set(Calendar.HOUR_OF_DAY, defaultStart);
                            startTimeDef.set(Calendar.MINUTE, 0);
                            endTimeDef = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                            endTimeDef.set(Calendar.HOUR_OF_DAY, defaultEnd);
                            endTimeDef.set(Calendar.MINUTE, 0);
                        } else {
                            AppUtil.logDebug(TAG, "spn.onItemSelected:" + startTimeDef.get(Calendar.HOUR_OF_DAY)+ " - " + endTimeDef.get(Calendar.HOUR_OF_DAY));
                        }
                        // The range picker replaces the tracked dialog; its callback captures spn
                        // and dataArray from this selection.
                        dialog = new TimeRangePickerDialog(MainActivity.getInstance(), new TimeRangePickerDialog.TimeRangeListener() {
                            @Override
                            public void onTimeRangeSet(int hourFrom, int minFrom, int hourTo, int minTo) {
                                long fromMillis = Organization.timeOfDayMillis(hourFrom, minFrom);
                                long toMillis = Organization.timeOfDayMillis(hourTo, minTo);
                                AppUtil.logDebug(TAG, "onTimeSet:" + fromMillis + " - " + toMillis);
                                // A zero-length range such as 12:00 to 12:00 is ignored, leaving
                                // the previous value in place. A range whose end is earlier than
                                // its start is kept, and the minute checks treat it as crossing
                                // midnight.
                                if (fromMillis == toMillis) return;
                                dataArray.clear();
                                // Both ends are stored as Calendars built from time-of-day millis.
                                // Later checks read only HOUR_OF_DAY and MINUTE, except the
                                // overtime check, which compares getTimeInMillis.
                                Pair<Calendar,Calendar> range = Pair.create(WorkRecord.toCalendar(fromMillis), WorkRecord.toCalendar(toMillis));
                                spn.setTag(range);
                                dataArray.add(new LabeledItem(2, AppPrefs.getInstance().getFormattedString(R.string.view_config_organization_time_at, Organization.formatRange(fromMillis, toMillis))));
                                dataArray.add(new LabeledItem(0, AppPrefs.getInstance().getStringById(R.string.view_config_organization_time_reset)));
                                dataArray.add(new LabeledItem(1, AppPrefs.getInstance().getStringById(R.string.view_config_organization_time_change)));
                                spn.setSelection(0);
                            }
                        }, startTimeDef.get(Calendar.HOUR_OF_DAY), startTimeDef.get(Calendar.MINUTE), endTimeDef.get(Calendar.HOUR_OF_DAY), endTimeDef.get(Calendar.MINUTE));
                        dialog.setOnDismissListener(OrganizationEditor.this);
                        dialog.show();
                        break;
                    default:
                        return;
                }
                spn.setSelection(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> p) {
            }
        };
        spn.setOnItemSelectedListener(listener);
    }

    // Initializes a Spinner for selecting a time with options to set, remove, or view
    private void setupTimeSpinner(final Spinner spnStartAtWork, String display, Calendar timeDef, final int defaultValue) {
        final ArrayAdapter<LabeledItem> aryAdapter = new ArrayAdapter<>(MainActivity.getInstance(), R.layout.simple_spinner_item);
        aryAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        if (display.length() == 0) {
            aryAdapter.add(new LabeledItem(0, AppPrefs.getInstance().getStringById(R.string.view_config_organization_time_none)));
            aryAdapter.add(new LabeledItem(1, AppPrefs.getInstance().getStringById(R.string.view_config_organization_time_setup)));
        } else {
            aryAdapter.add(new LabeledItem(2, AppPrefs.getInstance().getFormattedString(R.string.view_config_organization_time_at, display)));
            aryAdapter.add(new LabeledItem(0, AppPrefs.getInstance().getStringById(R.string.view_config_organization_time_reset)));
            aryAdapter.add(new LabeledItem(1, AppPrefs.getInstance().getStringById(R.string.view_config_organization_time_change)));
        }
        spnStartAtWork.setAdapter(aryAdapter);
        spnStartAtWork.setSelection(0);
        // The tag is a single Calendar or null, and submit saves it through the start, end or
        // overtime setter.
        spnStartAtWork.setTag(timeDef);
        OnItemSelectedListener listener = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                final Spinner spn = (Spinner) p;
                final ArrayAdapter<LabeledItem> dataArray = (ArrayAdapter<LabeledItem>) spn.getAdapter();
                int item = ((LabeledItem) spn.getSelectedItem()).id;
                // Unlike the other two setups there is no default branch: id 2 matches no case and
                // nothing happens.
                switch (item) {
                    case 0: // Reset
                        spn.setTag(null);
                        dataArray.clear();
                        dataArray.add(new LabeledItem(0, AppPrefs.getInstance().getStringById(R.string.view_config_organization_time_none)));
                        dataArray.add(new LabeledItem(1, AppPrefs.getInstance().getStringById(R.string.view_config_organization_time_setup)));
                        spn.setSelection(0);
                        int viewId = spn.getId();
                        // Clearing either the work start or the work end hides the lateness and
                        // leave-early rows, which need both times set.
                        if (viewId == R.id.spnStartAtWork || viewId == R.id.spnEndAtWork) {
                            View org = MainActivity.getInstance().findViewById(R.id.OrganizationUpdate);
                            org.findViewById(R.id.tblRowSumOfLateness).setVisibility(View.GONE);
                            org.findViewById(R.id.tblRowSumOfLeaveEarly).setVisibility(View.GONE);
                        }
                        break;
                    case 1: // Configure
                        Calendar timeDef = (Calendar) spn.getTag();
                        // An unset value opens the picker at defaultValue:00, e.g. 09:00 for work
                        // start, 17:00 for work end and 18:00 for overtime.
                        if (timeDef == null) {
                            timeDef = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                            timeDef.set(Calendar.HOUR_OF_DAY, defaultValue);
                            timeDef.set(Calendar.MINUTE, 0);
                        } else {
                            AppUtil.logDebug(TAG, "spn.onItemSelected:" + timeDef.get(Calendar.HOUR_OF_DAY));
                        }
                        dialog = new TimePickerDialog(MainActivity.getInstance(), new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker v, int hourOfDay, int minuteOfHour) {
                                long value = Organization.timeOfDayMillis(hourOfDay, minuteOfHour);
                                AppUtil.logDebug(TAG, "onTimeSet:" + value);
                                dataArray.clear();
                                // Unlike the range and flex setups, every picked time is accepted,
                                // including 00:00.
                                spn.setTag(WorkRecord.toCalendar(value));
                                dataArray.add(new LabeledItem(2, AppPrefs.getInstance().getFormattedString(R.string.view_config_organization_time_at, Organization.formatTime2(value))));
                                dataArray.add(new LabeledItem(0, AppPrefs.getInstance().getStringById(R.string.view_config_organization_time_reset)));
                                dataArray.add(new LabeledItem(1, AppPrefs.getInstance().getStringById(R.string.view_config_organization_time_change)));
                                spn.setSelection(0);
                                int id = spn.getId();
                                // The rows are shown only once the other work spinner also has
                                // three entries, that is, holds a value; picking an overtime time
                                // never changes them.
                                if (id == R.id.spnStartAtWork) {
                                    View org = MainActivity.getInstance().findViewById(R.id.OrganizationUpdate);
                                    if (3 != ((Spinner)org.findViewById(R.id.spnEndAtWork)).getAdapter().getCount()) return;
                                } else if (id == R.id.spnEndAtWork) {
                                    View org = MainActivity.getInstance().findViewById(R.id.OrganizationUpdate);
                                    if (3 != ((Spinner)org.findViewById(R.id.spnStartAtWork)).getAdapter().getCount()) return;
                                } else {
                                    return;
                                }
                                View org = MainActivity.getInstance().findViewById(R.id.OrganizationUpdate);
                                org.findViewById(R.id.tblRowSumOfLateness).setVisibility(View.VISIBLE);
                                org.findViewById(R.id.tblRowSumOfLeaveEarly).setVisibility(View.VISIBLE);
                            }
                        }, timeDef.get(Calendar.HOUR_OF_DAY), timeDef.get(Calendar.MINUTE), true);
                        dialog.setOnDismissListener(OrganizationEditor.this);
                        dialog.show();
                        // Runs before the user picks, so the list returns to its first entry while
                        // the picker is open, and the callback rebuilds the list afterwards.
                        spn.setSelection(0);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> p) {
            }
        };
        spnStartAtWork.setOnItemSelectedListener(listener);
    }

    // Show a Punch Time Edit Row View.
    private void showPunchEditor(final TextView punchIn, final TextView punchOut, final PunchTime punchTimeIn, final PunchTime punchTimeOut, boolean showDeleteButton) {
        // The edit row is one view in the activity layout, reused for every punch row; the
        // listeners set below replace those left from any earlier opening.
        punchEditRow = MainActivity.getInstance().findViewById(R.id.OrganizationUpdateEditPunchTableRow);
        punchEditRow.setVisibility(View.VISIBLE);
        // Works on copies so that Cancel leaves the holders untouched; Submit copies back only a
        // side whose edited flag is set.
        final PunchTime inCopy = new PunchTime(punchTimeIn.autoSelect, punchTimeIn.timeMillis);
        final PunchTime outCopy = new PunchTime(punchTimeOut.autoSelect, punchTimeOut.timeMillis);

        // Row 0 is opened without Delete, so the first in/out pair can't be disabled here.
        View b = punchEditRow.findViewById(R.id.DeleteButton);
        if (showDeleteButton) {
            b.setVisibility(View.VISIBLE);
            punchEditRow.findViewById(R.id.DeleteButtonSpace).setVisibility(View.VISIBLE);
        } else {
            b.setVisibility(View.GONE);
            punchEditRow.findViewById(R.id.DeleteButtonSpace).setVisibility(View.GONE);
        }
        OnClickListener onClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().hideKeyboard();
                punchEditRow.setVisibility(View.GONE);
                punchEditRow = null;
            }
        };
        // Tapping the background acts like Cancel and discards the copies.
        punchEditRow.findViewById(R.id.PunchTableRowEditBackground).setOnClickListener(onClick);
        punchEditRow.findViewById(R.id.CancelButton).setEnabled(true);
        punchEditRow.findViewById(R.id.CancelButton).setOnClickListener(onClick);

        final EditText text1 = punchEditRow.findViewById(R.id.PunchInEditText);
        final EditText text2 = punchEditRow.findViewById(R.id.PunchOutEditText);
        // A disabled column shows placeholder text, so its field starts empty instead.
        if (punchIn.isEnabled()) text1.setText(punchIn.getText());
        else text1.setText("");
        if (punchOut.isEnabled()) text2.setText(punchOut.getText());
        else text2.setText("");

        // One UTC Calendar serves both display buttons and both click listeners, and each reloads
        // it from its own millis before reading.
        final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // 打刻時間の表示ボタン
        c.setTimeInMillis(inCopy.timeMillis);
        ((android.widget.Button)punchEditRow.findViewById(R.id.AutoSelectDatePickkerButtonIn)).setText(String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
        // 自動選択ボタン
        ((android.widget.CheckBox)punchEditRow.findViewById(R.id.AutoSelectCheckBoxIn)).setChecked(inCopy.autoSelect);
        ((android.widget.CheckBox)punchEditRow.findViewById(R.id.AutoSelectCheckBoxIn)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                inCopy.autoSelect = isChecked;
                inCopy.edited = true;
            }
        });
        // 打刻時間クリックリスナー
        punchEditRow.findViewById(R.id.AutoSelectDatePickkerButtonIn).setOnClickListener(new InPunchTimeClickListener(this, c, inCopy));
        // 退勤側
        c.setTimeInMillis(punchTimeOut.timeMillis);
        ((android.widget.CheckBox)punchEditRow.findViewById(R.id.AutoSelectCheckBoxOut)).setChecked(outCopy.autoSelect);
        ((android.widget.CheckBox)punchEditRow.findViewById(R.id.AutoSelectCheckBoxOut)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                outCopy.autoSelect = isChecked;
                outCopy.edited = true;
            }
        });
        ((android.widget.Button)punchEditRow.findViewById(R.id.AutoSelectDatePickkerButtonOut)).setText(String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
        // The out side gets the same shared Calendar as the in side.
        punchEditRow.findViewById(R.id.AutoSelectDatePickkerButtonOut).setOnClickListener(new OutPunchTimeClickListener(this, c, outCopy));
        // Delete only disables and relabels the two TextViews. The PunchTime holders stay as they
        // are, and the main submit then writes empty names for the disabled columns.
        punchEditRow.findViewById(R.id.DeleteButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().hideKeyboard();
                punchEditRow.setVisibility(View.GONE);
                punchEditRow = null;
                punchIn.setEnabled(false);
                punchIn.setText(AppPrefs.getInstance().getStringById(R.string.view_config_organization_punch_not_set));
                punchOut.setEnabled(false);
                punchOut.setText(AppPrefs.getInstance().getStringById(R.string.view_config_organization_punch_not_set));
            }
        });
        punchEditRow.findViewById(R.id.SubmitButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                StringBuffer errMsg = new StringBuffer();
                // Each name must have 1 to 16 characters. All failures are collected and shown
                // together in one alert, and the row stays open.
                if (text1.length() == 0) {
                    errMsg.append(AppPrefs.getInstance().getFormattedString(R.string.view_config_error_msg1, AppPrefs.getInstance().getStringById(R.string.view_config_organization_punch_in)));
                    errMsg.append("\n");
                }
                if (text1.length() > 16) {
                    errMsg.append(AppPrefs.getInstance().getFormattedString(R.string.view_config_error_msg2, AppPrefs.getInstance().getStringById(R.string.view_config_organization_punch_in)));
                    errMsg.append("\n");
                }
                if (text2.length() == 0) {
                    errMsg.append(AppPrefs.getInstance().getFormattedString(R.string.view_config_error_msg1, AppPrefs.getInstance().getStringById(R.string.view_config_organization_punch_out)));
                    errMsg.append("\n");
                }
                if (text2.length() > 16) {
                    errMsg.append(AppPrefs.getInstance().getFormattedString(R.string.view_config_error_msg2, AppPrefs.getInstance().getStringById(R.string.view_config_organization_punch_out)));
                    errMsg.append("\n");
                }
                // The alert's OK button only cancels the alert itself; the edit row keeps its
                // input.
                if (errMsg.length() != 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
                    builder.setPositiveButton(MainActivity.getInstance().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                dialog.cancel();
                            } catch (Throwable t) {
                                AppUtil.logException(t);
                            }
                        }
                    });
                    builder.setMessage(errMsg.toString());
                    builder.create().show();
                    return;
                }
                // Copies back per side only when edited, so an untouched side keeps the holder's
                // values and its flag.
                if (inCopy.edited) {
                    punchTimeIn.autoSelect = inCopy.autoSelect;
                    punchTimeIn.timeMillis = inCopy.timeMillis;
                    punchTimeIn.edited = true;
                }
                if (outCopy.edited) {
                    punchTimeOut.autoSelect = outCopy.autoSelect;
                    punchTimeOut.timeMillis = outCopy.timeMillis;
                    punchTimeOut.edited = true;
                }
                // Accepted names re-enable both TextViews, which undoes an earlier Delete in the
                // same session.
                punchIn.setEnabled(true);
                punchIn.setText(text1.getText());
                punchOut.setEnabled(true);
                punchOut.setText(text2.getText());
                punchEditRow.setVisibility(View.GONE);
                punchEditRow = null;
                MainActivity.getInstance().hideKeyboard();
            }
        });
    }

    // Updates the visibility of rows in the UI based on the given pattern type
    private void updateRowVisibility(Locale loc, View org, int patternType) {
        // patternType is the totalise id. Id 0 hides everything. Ids 2 and 3 show rounding, work
        // times, overtime, holidays and the flexible rest rows. Id 4 shows only the rounding rows.
        // Id 1, and any other id, shows the four fixed rest rows instead of the flexible ones.
        // The night range row appears only for Locale.JAPAN.
        switch(patternType) {
            case 0:
                org.findViewById(R.id.tblRowCutUpDown).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowCutWay).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowStartAtWork).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowEndAtWork).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowOverTimeSet).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowRateNightRange).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowFixedRestTime1).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowFixedRestTime2).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowFixedRestTime3).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowFixedRestTime4).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowFlexRestRange1).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowFlexRestRange2).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowRegularHolidaySetting).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowOrganizationHolidaySetting).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowSumOfLateness).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowSumOfLeaveEarly).setVisibility(View.GONE);
                break;
            case 2:
            case 3:
                org.findViewById(R.id.tblRowCutUpDown).setVisibility(View.VISIBLE);
                org.findViewById(R.id.tblRowCutWay).setVisibility(View.VISIBLE);
                org.findViewById(R.id.tblRowStartAtWork).setVisibility(View.VISIBLE);
                org.findViewById(R.id.tblRowEndAtWork).setVisibility(View.VISIBLE);
                org.findViewById(R.id.tblRowOverTimeSet).setVisibility(View.VISIBLE);
                // Compared with Locale.equals, so only the exact ja_JP locale shows the night
                // range row.
                if (loc.equals(Locale.JAPAN))
                    org.findViewById(R.id.tblRowRateNightRange).setVisibility(View.VISIBLE);
                else
                    org.findViewById(R.id.tblRowRateNightRange).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowFixedRestTime1).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowFixedRestTime2).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowFixedRestTime3).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowFixedRestTime4).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowFlexRestRange1).setVisibility(View.VISIBLE);
                org.findViewById(R.id.tblRowFlexRestRange2).setVisibility(View.VISIBLE);
                org.findViewById(R.id.tblRowRegularHolidaySetting).setVisibility(View.VISIBLE);
                org.findViewById(R.id.tblRowOrganizationHolidaySetting).setVisibility(View.VISIBLE);
                // Lateness and leave-early rows need a value in both work spinners; an entry count
                // of 2 means unset, so neither spinner may have 2.
                if (2 != ((Spinner)org.findViewById(R.id.spnStartAtWork)).getAdapter().getCount() && 2 != ((Spinner)org.findViewById(R.id.spnEndAtWork)).getAdapter().getCount()) {
                    org.findViewById(R.id.tblRowSumOfLateness).setVisibility(View.VISIBLE);
                    org.findViewById(R.id.tblRowSumOfLeaveEarly).setVisibility(View.VISIBLE);
                } else {
                    org.findViewById(R.id.tblRowSumOfLateness).setVisibility(View.GONE);
                    org.findViewById(R.id.tblRowSumOfLeaveEarly).setVisibility(View.GONE);
                }
                break;
            case 4:
                org.findViewById(R.id.tblRowCutUpDown).setVisibility(View.VISIBLE);
                org.findViewById(R.id.tblRowCutWay).setVisibility(View.VISIBLE);
                org.findViewById(R.id.tblRowStartAtWork).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowEndAtWork).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowOverTimeSet).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowRateNightRange).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowFixedRestTime1).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowFixedRestTime2).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowFixedRestTime3).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowFixedRestTime4).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowFlexRestRange1).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowFlexRestRange2).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowRegularHolidaySetting).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowOrganizationHolidaySetting).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowSumOfLateness).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowSumOfLeaveEarly).setVisibility(View.GONE);
                break;
            default:
                org.findViewById(R.id.tblRowCutUpDown).setVisibility(View.VISIBLE);
                org.findViewById(R.id.tblRowCutWay).setVisibility(View.VISIBLE);
                org.findViewById(R.id.tblRowStartAtWork).setVisibility(View.VISIBLE);
                org.findViewById(R.id.tblRowEndAtWork).setVisibility(View.VISIBLE);
                org.findViewById(R.id.tblRowOverTimeSet).setVisibility(View.VISIBLE);
                if (loc.equals(Locale.JAPAN))
                    org.findViewById(R.id.tblRowRateNightRange).setVisibility(View.VISIBLE);
                else
                    org.findViewById(R.id.tblRowRateNightRange).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowFixedRestTime1).setVisibility(View.VISIBLE);
                org.findViewById(R.id.tblRowFixedRestTime2).setVisibility(View.VISIBLE);
                org.findViewById(R.id.tblRowFixedRestTime3).setVisibility(View.VISIBLE);
                org.findViewById(R.id.tblRowFixedRestTime4).setVisibility(View.VISIBLE);
                org.findViewById(R.id.tblRowFlexRestRange1).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowFlexRestRange2).setVisibility(View.GONE);
                org.findViewById(R.id.tblRowRegularHolidaySetting).setVisibility(View.VISIBLE);
                org.findViewById(R.id.tblRowOrganizationHolidaySetting).setVisibility(View.VISIBLE);
                if (2 != ((Spinner)org.findViewById(R.id.spnStartAtWork)).getAdapter().getCount() && 2 != ((Spinner)org.findViewById(R.id.spnEndAtWork)).getAdapter().getCount()) {
                    org.findViewById(R.id.tblRowSumOfLateness).setVisibility(View.VISIBLE);
                    org.findViewById(R.id.tblRowSumOfLeaveEarly).setVisibility(View.VISIBLE);
                } else {
                    org.findViewById(R.id.tblRowSumOfLateness).setVisibility(View.GONE);
                    org.findViewById(R.id.tblRowSumOfLeaveEarly).setVisibility(View.GONE);
                }
                break;
        }
    }

    // Checks if a given time is aligned with the specified step
    private boolean isMinuteBoundary(int step, int minuteTime) {
        // True only when rounding the minute both up and down to step leaves it unchanged, that
        // is, when it already sits on a step boundary as Organization.floorToStep defines one.
        int upStep = Organization.floorToStep(step, minuteTime, true);
        int downStep = Organization.floorToStep(step, minuteTime, false);
        return minuteTime == upStep && minuteTime == downStep;
    }
    // Checks that the range held in the view's tag does not cross either boundary of [start, end]
    private boolean isPunchRangeFree(View root, int start, int end, int resId) {
        Object tagValue = root.findViewById(resId).getTag();
        // An unset or half-set range never conflicts.
        if (tagValue == null) return true;
        Pair<Calendar, Calendar> range = (Pair<Calendar, Calendar>) tagValue;
        if (range.first == null) {
            return true;
        }
        if (range.second == null) {
            return true;
        } else {
            // minutes from midnight; an end before the start wraps to the next day
            int checkStartTime= range.first.get(Calendar.HOUR_OF_DAY) * 60 + range.first.get(Calendar.MINUTE);
            int checkEndTime = range.second.get(Calendar.HOUR_OF_DAY) * 60 + range.second.get(Calendar.MINUTE);
            if (checkEndTime < checkStartTime) checkEndTime += 24 * 60;
            // Fails when the checked range starts before start and ends after it. For example,
            // night 22:00-05:00 is 1320-1740, and a rest of 21:30-22:30 is 1290-1350, which
            // crosses 1320. The second branch fails a range that starts inside the span and ends
            // after end.
            if (checkStartTime < start) {
                if (checkEndTime > start) {
                    return false;
                }
            } else if (checkStartTime < end) {
                if (checkStartTime < end && checkEndTime > end) {
                    return false;
                }
            }
        }
        return true;
    }

    // End of the range held in the view's tag, in minutes from midnight, or -1 if unset
    private int getPunchEndMinutes(View dialog, int resId) {
        Object tagValue = dialog.findViewById(resId).getTag();
        if (tagValue == null) {
            return -1;
        }
        Pair<Calendar, Calendar> range = (Pair<Calendar, Calendar>) tagValue;
        if (range.first == null) {
            return -1;
        }
        if (range.second == null) {
            return -1;
        }
        // Raw end with no day wrap; callers add 1440 when it is below the start, e.g. 05:00 gives
        // 300 and becomes 1740.
        return range.second.get(Calendar.MINUTE) + range.second.get(Calendar.HOUR_OF_DAY) * 60;
    }

    private boolean isTimeAllowed(View org, int spinnerId, int roundUpDown) {
        Object tagValue = org.findViewById(spinnerId).getTag();
        if (tagValue == null) {
            return true;
        }
        // Only the minute field is tested, so the hour never affects the result; an unset spinner
        // passes.
        return isMinuteBoundary(roundUpDown, ((Calendar) tagValue).get(Calendar.MINUTE));
    }

    private int getSelectedValueOrNegative(View org, int resId) {
        // Gives -1 when the spinner has no selection, and submit passes that value on to the sum
        // setters.
        LabeledItem item = (LabeledItem) ((Spinner) org.findViewById(resId)).getSelectedItem();
        if (item != null) {
            return item.id;
        }
        return -1;
    }

    private boolean isStartAllowed(View dialog, int resId, int step) {
        Object tagValue = dialog.findViewById(resId).getTag();
        if (tagValue == null) {
            return true;
        }
        Pair<Calendar, Calendar> range = (Pair<Calendar, Calendar>) tagValue;
        if (range.first == null) {
            return true;
        } else if (range.second == null) {
            return true;
        }
        // Same test as isTimeAllowed, applied to the start of a range tag; unset or half-set
        // ranges pass.
        return isMinuteBoundary(step, range.first.get(Calendar.MINUTE));
    }

    private boolean isEndAllowed(View dialog, int resId, int step) {
        Object tagValue = dialog.findViewById(resId).getTag();
        if (tagValue == null) {
            return true;
        }
        Pair<Calendar, Calendar> range = (Pair<Calendar, Calendar>) tagValue;
        if (range.first == null) {
            return true;
        } else if (range.second == null) {
            return true;
        }
        // Same test applied to the end of the range; unset or half-set ranges pass.
        return isMinuteBoundary(step, range.second.get(Calendar.MINUTE));
    }

    public void returnToMain() {
        // Cancel, the back image and a successful submit all leave the screen through here.
        MainActivity.getInstance().cancelModal2();
    }

    @Override
    public boolean onBackPressed() {
        // Both checks run, so one back press closes an open picker and the edit row together. True
        // is returned only when the edit row was open, so a picker alone yields false.
        if (null != dialog) {
            dialog.dismiss();
            // dismiss also reaches onDismiss, which clears the same field.
            dialog = null;
        }
        if (null != punchEditRow) {
            punchEditRow.setVisibility(View.GONE);
            punchEditRow = null;
            return true;
        }
        return false;
    }

    @Override
    public void onCancel() {
        // Hides this screen's layout before handing over to the admin menu.
        MainActivity.getInstance().findViewById(R.id.OrganizationUpdate).setVisibility(View.GONE);
        AdminMenu.show2();
    }

    @Override
    public void onDismiss(DialogInterface arg0) {
        // Every picker opened by this editor or its listeners registers here, so the field is
        // cleared when its dialog closes.
        dialog = null;
    }

    @Override
    public void show() {
        // The screen lives in the activity layout; each call makes it visible and rebuilds every
        // adapter and listener.
        final View org = MainActivity.getInstance().findViewById(R.id.OrganizationUpdate);
        org.setVisibility(View.VISIBLE);
        final EditText text = (EditText) org.findViewById(R.id.OrganizationNameEditText);
        final TextView punchIn0 = org.findViewById(R.id.PunchInTextRow0);
        final TextView punchOut0 = org.findViewById(R.id.PunchOutTextRow0);
        final TextView punchIn1 = org.findViewById(R.id.PunchInTextRow1);
        final TextView punchOut1 = org.findViewById(R.id.PunchOutTextRow1);
        final TextView punchIn2 = org.findViewById(R.id.PunchInTextRow2);
        final TextView punchOut2 = org.findViewById(R.id.PunchOutTextRow2);

        // Date edge entries 0-11 use the hour as id and are added in order, so the id equals the
        // position and setSelection(dateEdge) picks the stored hour.
        final ArrayAdapter<LabeledItem> inspectionHourValue = new ArrayAdapter<LabeledItem>(MainActivity.getInstance(), R.layout.simple_spinner_item);
        inspectionHourValue.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        inspectionHourValue.add(new LabeledItem(0, AppPrefs.getInstance().getFormattedString(R.string.log_message_date_edge_time, "00:00")));
        inspectionHourValue.add(new LabeledItem(1, AppPrefs.getInstance().getFormattedString(R.string.log_message_date_edge_time, "01:00")));
        inspectionHourValue.add(new LabeledItem(2, AppPrefs.getInstance().getFormattedString(R.string.log_message_date_edge_time, "02:00")));
        inspectionHourValue.add(new LabeledItem(3, AppPrefs.getInstance().getFormattedString(R.string.log_message_date_edge_time, "03:00")));
        inspectionHourValue.add(new LabeledItem(4, AppPrefs.getInstance().getFormattedString(R.string.log_message_date_edge_time, "04:00")));
        inspectionHourValue.add(new LabeledItem(5, AppPrefs.getInstance().getFormattedString(R.string.log_message_date_edge_time, "05:00")));
        inspectionHourValue.add(new LabeledItem(6, AppPrefs.getInstance().getFormattedString(R.string.log_message_date_edge_time, "06:00")));
        inspectionHourValue.add(new LabeledItem(7, AppPrefs.getInstance().getFormattedString(R.string.log_message_date_edge_time, "07:00")));
        inspectionHourValue.add(new LabeledItem(8, AppPrefs.getInstance().getFormattedString(R.string.log_message_date_edge_time, "08:00")));
        inspectionHourValue.add(new LabeledItem(9, AppPrefs.getInstance().getFormattedString(R.string.log_message_date_edge_time, "09:00")));
        inspectionHourValue.add(new LabeledItem(10,AppPrefs.getInstance().getFormattedString(R.string.log_message_date_edge_time, "10:00")));
        inspectionHourValue.add(new LabeledItem(11,AppPrefs.getInstance().getFormattedString(R.string.log_message_date_edge_time, "11:00")));
        Spinner inspectionHour = (Spinner)org.findViewById(R.id.OrganizationDateEdge);
        inspectionHour.setAdapter(inspectionHourValue);

        int dateEdge = Organization.getInstance().getDateEdge();
        inspectionHour.setSelection(dateEdge);

        text.setText(Organization.getInstance().getName());
        // Six names: indices 0 and 1 are row 0 in and out, 2 and 3 are row 1, and 4 and 5 are row
        // 2. The same indices address bEnabled, lTimes and the action panel labels.
        final String[] punchNames = Organization.getInstance().getPunchNameArray();
        punchIn0.setText(punchNames[0]);
        punchOut0.setText(punchNames[1]);
        punchIn1.setText(punchNames[2]);
        punchOut1.setText(punchNames[3]);
        punchIn2.setText(punchNames[4]);
        punchOut2.setText(punchNames[5]);

        final boolean[] bEnabled = Organization.getInstance().getAutoSelectEnabled();
        final long[] lTimes = Organization.getInstance().getAutoSelectTimes();
        // One holder per column, shared by the row listeners below and read on submit for their
        // edited flags.
        final PunchTime punchHolder0 = new PunchTime(bEnabled[0], lTimes[0]);
        final PunchTime punchHolder1 = new PunchTime(bEnabled[1], lTimes[1]);
        final PunchTime punchHolder2 = new PunchTime(bEnabled[2], lTimes[2]);
        final PunchTime punchHolder3 = new PunchTime(bEnabled[3], lTimes[3]);
        final PunchTime punchHolder4 = new PunchTime(bEnabled[4], lTimes[4]);
        final PunchTime punchHolder5 = new PunchTime(bEnabled[5], lTimes[5]);

        // 使用しないカラムは非表示にするための処理
        if (punchNames[1].isEmpty()) {
            // Row 0's punch-in is never disabled. Each other empty name shows placeholder text
            // with the TextView disabled, and isEnabled is what the editor and submit later use to
            // treat the column as unused.
            punchOut0.setText(AppPrefs.getInstance().getStringById(R.string.view_config_organization_punch_not_set));
            punchOut0.setEnabled(false);
        } else {
            punchOut0.setEnabled(true);
        }
        if (punchNames[2].isEmpty()) {
            punchIn1.setText(AppPrefs.getInstance().getStringById(R.string.view_config_organization_punch_not_set));
            punchIn1.setEnabled(false);
        } else {
            punchIn1.setEnabled(true);
        }
        if (punchNames[3].isEmpty()) {
            punchOut1.setText(AppPrefs.getInstance().getStringById(R.string.view_config_organization_punch_not_set));
            punchOut1.setEnabled(false);
        } else {
            punchOut1.setEnabled(true);
        }
        if (punchNames[4].isEmpty()) {
            punchIn2.setText(AppPrefs.getInstance().getStringById(R.string.view_config_organization_punch_not_set));
            punchIn2.setEnabled(false);
        } else {
            punchIn2.setEnabled(true);
        }
        if (punchNames[5].isEmpty()) {
            punchOut2.setText(AppPrefs.getInstance().getStringById(R.string.view_config_organization_punch_not_set));
            punchOut2.setEnabled(false);
        } else {
            punchOut2.setEnabled(true);
        }

        final OnClickListener onClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToMain();
            }
        };

        // Set the OnClickListener
        org.findViewById(R.id.CancelButton).setOnClickListener(onClick);
        org.findViewById(R.id.imgBtnBack).setOnClickListener(onClick);
        // Row 0 opens its editor without Delete, while rows 1 and 2 pass true and can be cleared.
        org.findViewById(R.id.PunchTableRow0).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.logDebug(TAG, "PunchTableRow0 Click");
                showPunchEditor(punchIn0, punchOut0, punchHolder0, punchHolder1, false);
            }
        });
        org.findViewById(R.id.PunchTableRow1).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.logDebug(TAG, "PunchTableRow1 Click");
                showPunchEditor(punchIn1, punchOut1, punchHolder2, punchHolder3, true);
            }
        });
        org.findViewById(R.id.PunchTableRow2).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.logDebug(TAG, "PunchTableRow2 Click");
                showPunchEditor(punchIn2, punchOut2, punchHolder4, punchHolder5, true);
            }
        });

        final Locale jp = Locale.JAPAN;
        // The device locale; compared with Locale.JAPAN for the night range checks and row
        // visibility.
        final Locale locDel = MainActivity.getInstance().getResources().getConfiguration().locale;

        org.findViewById(R.id.SubmitButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                StringBuffer errMsg = new StringBuffer();
                // An empty name adds both the required message and the length message, since 0 is
                // also below 4.
                if (text.getText().length() == 0) {
                    errMsg.append(AppPrefs.getInstance().getStringById(R.string.view_config_error_required_organizationName) + "\n");
                }
                // Valid names have 4 to 32 characters.
                if (text.getText().length() < 4 || 32 < text.getText().length()) {
                    errMsg.append(AppPrefs.getInstance().getStringById(R.string.view_config_error_length_organizationName) + "\n");
                }
                // Values are read at submit time from the spinners, not from Organization.
                int totalise = getSelectedValueOrDefault(org, R.id.spnTotalise, 0);

                int roundUpDown = getSelectedValueOrNegative(org, R.id.spnCutUpDown);
                int roundWay = getSelectedValueOrNegative(org, R.id.spnCutWay);

                /********************************************************** 
                 ** 入力チェックをして、エラーメッセージを出すって
                 **********************************************************/
                if (1 < roundUpDown && 0 == roundWay) {
                    // Runs only when a step of 5 minutes or more is chosen with rounding on
                    // punches (cutWay id 0). Each set time must then fall on a step boundary, and
                    // so must both ends of the night range and, for totalise 1, of the fixed rest
                    // ranges.
                    if (!isTimeAllowed(org, R.id.spnStartAtWork, roundUpDown))
                        errMsg.append(AppPrefs.getInstance().getStringById(R.string.view_config_organization_errmsg_work_starts) + "\n");
                    if (!isTimeAllowed(org, R.id.spnEndAtWork, roundUpDown))
                        errMsg.append(AppPrefs.getInstance().getStringById(R.string.view_config_organization_errmsg_work_ends) + "\n");
                    if (!isTimeAllowed(org, R.id.spnOverTime, roundUpDown))
                        errMsg.append(AppPrefs.getInstance().getStringById(R.string.view_config_organization_errmsg_overtime_starts) + "\n");
                    if (!isStartAllowed(org, R.id.spnRangeNightWork, roundUpDown) || !isEndAllowed(org, R.id.spnRangeNightWork, roundUpDown))
                        errMsg.append(AppPrefs.getInstance().getStringById(R.string.view_config_organization_errmsg_night_charge_range) + "\n");
                    if (1 == totalise) {
                        if (!isStartAllowed(org, R.id.spnFixedRestTime1, roundUpDown) || !isEndAllowed(org, R.id.spnFixedRestTime1, roundUpDown))
                            errMsg.append(AppPrefs.getInstance().getStringById(R.string.view_config_organization_errmsg_rest_period_1) + "\n");
                        if (!isStartAllowed(org, R.id.spnFixedRestTime2, roundUpDown) || !isEndAllowed(org, R.id.spnFixedRestTime2, roundUpDown))
                            errMsg.append(AppPrefs.getInstance().getStringById(R.string.view_config_organization_errmsg_rest_period_2) + "\n");
                        if (!isStartAllowed(org, R.id.spnFixedRestTime3, roundUpDown) || !isEndAllowed(org, R.id.spnFixedRestTime3, roundUpDown))
                            errMsg.append(AppPrefs.getInstance().getStringById(R.string.view_config_organization_errmsg_rest_period_3) + "\n");
                        if (!isStartAllowed(org, R.id.spnFixedRestTime4, roundUpDown) || !isEndAllowed(org, R.id.spnFixedRestTime4, roundUpDown))
                            errMsg.append(AppPrefs.getInstance().getStringById(R.string.view_config_organization_errmsg_rest_period_4) + "\n");
                    }
                }
                // The holiday tag is read here and used again when saving. All seven weekday bits
                // set (0x7F) is rejected, and the 0x100 bit plays no part in this check.
                Integer holidays = ((Integer) org.findViewById(R.id.btnRegularHolidaySetting).getTag());
                if (null != holidays && 0x7F == (0x7F & holidays))
                    errMsg.append(AppPrefs.getInstance().getStringById(R.string.view_config_organization_errmsg_regular_haliday) + "\n");
                // With rounding on the difference (cutWay id 1) and totalise neither 0 nor 4, work
                // start and end must be unset. Overtime must also be unset when the step is 5
                // minutes or more.
                if (1 == roundWay && 0 != totalise && 4 != totalise) {
                    if (null != (Calendar) org.findViewById(R.id.spnStartAtWork).getTag()) 
                        errMsg.append(AppPrefs.getInstance().getStringById(R.string.view_config_organization_errmsg_diffround_and_starttime) + "\n");
                    if (null != (Calendar) org.findViewById(R.id.spnEndAtWork).getTag()) 
                        errMsg.append(AppPrefs.getInstance().getStringById(R.string.view_config_organization_errmsg_diffround_and_endtime) + "\n");
                    Calendar overtimeCal = (Calendar) org.findViewById(R.id.spnOverTime).getTag();
                    if (1 < roundUpDown && overtimeCal != null) 
                        errMsg.append(AppPrefs.getInstance().getStringById(R.string.view_config_organization_errmsg_diffround_and_overtime) + "\n");
                }
                // 深夜勤務エラー
                if (locDel.equals(jp)) {
                    // These checks run only on a ja_JP device with a totalise other than 0, and
                    // only when a night range is set.
                    if (0 != totalise) {
                        int lateNightStart = getPunchStartMinutes(org, R.id.spnRangeNightWork);
                        AppUtil.logDebug("OrganizationUpdate", "深夜勤務時間開始:" + lateNightStart);
                        if (-1 != lateNightStart) {
                            int lateNightEnd = getPunchEndMinutes(org, R.id.spnRangeNightWork);
                            // The end wraps past midnight, e.g. 22:00-05:00 gives 1320-1740, so
                            // each rest range is checked against one continuous span.
                            if (lateNightEnd < lateNightStart) lateNightEnd += 24 * 60;
                            // Equal start and end give a zero-length span, and the rest-range
                            // checks are skipped.
                            if (lateNightStart != lateNightEnd) {
                                // The messages in this block are literal strings, not string
                                // resources.
                                if (!isPunchRangeFree(org, lateNightStart, lateNightEnd, R.id.spnFixedRestTime1))
                                    errMsg.append("固定休憩時間(1)が深夜勤務時間と通常勤務時間にまたがっています。\n");
                                if (!isPunchRangeFree(org, lateNightStart, lateNightEnd, R.id.spnFixedRestTime2))
                                    errMsg.append("固定休憩時間(2)が深夜勤務時間と通常勤務時間にまたがっています。\n");
                                if (!isPunchRangeFree(org, lateNightStart, lateNightEnd, R.id.spnFixedRestTime3))
                                    errMsg.append("固定休憩時間(3)が深夜勤務時間と通常勤務時間にまたがっています。\n");
                                if (!isPunchRangeFree(org, lateNightStart, lateNightEnd, R.id.spnFixedRestTime4))
                                    errMsg.append("固定休憩時間(4)が深夜勤務時間と通常勤務時間にまたがっています。\n");
                            }
                            Calendar overtimeCal = (Calendar) org.findViewById(R.id.spnOverTime).getTag();
                            if (null != overtimeCal) {
                                Object tagObj = org.findViewById(R.id.spnRangeNightWork).getTag();
                                if (tagObj != null) {
                                    Pair<Calendar, Calendar> pair = (Pair<Calendar, Calendar>) tagObj;
                                    // Overtime must be earlier than the night start. This compares
                                    // getTimeInMillis of the two Calendars, not their hour and
                                    // minute.
                                    if (pair.first != null && pair.first.getTimeInMillis() <= overtimeCal.getTimeInMillis())
                                        errMsg.append("残業承認時刻は深夜勤務時間開始前でなければいけません。\n");
                                }
                            }
                            // A night range is refused when the step is 5 minutes or more and
                            // rounding is on the difference; the spinners are read again here with
                            // default 0.
                            if (1 < getSelectedValueOrDefault(org, R.id.spnCutUpDown, 0)) {
                                if (1 == getSelectedValueOrDefault(org, R.id.spnCutWay, 0))
                                    errMsg.append("まるめ対象が差分時間の場合は深夜勤務時間帯を設定できません。\n");
                            }
                        }
                    }
                }
                if (4 == totalise) {
                    // Totalise 4 needs row 1 enabled, with both of its names non-empty.
                    if (!punchIn1.isEnabled() || !punchOut1.isEnabled() || punchIn1.getText().toString().length() == 0 || punchOut1.getText().toString().length() == 0)
                        errMsg.append("Undefined Column Name.\n");
                }
                // Any message blocks saving; the alert lists them one per line and the screen
                // stays open.
                if (errMsg.length() != 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
                    builder.setPositiveButton(MainActivity.getInstance().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                dialog.cancel();
                            } catch (Throwable t) {
                                AppUtil.logException(t);
                            }
                        }
                    });
                    builder.setMessage(errMsg.toString());
                    // This alert is local and is not stored in the dialog field, so onBackPressed
                    // does not dismiss it.
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    // From here on, changes to Organization go through markModified, and
                    // isModified later decides whether to save.
                    Organization organization = Organization.getInstance();
                    final ValueHolder actionPanel = MainActivity.getInstance().getActionPanel();
                    // The current action button selection, checked below against the enabled
                    // columns.
                    int actionButtonIndex = actionPanel.getValue();
                    AppUtil.logDebug(TAG, "getSelectPunchButtonIndex:" + actionButtonIndex);
                    // Keeps the selected action button valid. The highest allowed index is 5 when
                    // rows 1 and 2 are enabled, 3 with row 1 only and 1 otherwise, so index 3 with
                    // row 1 deleted becomes 0. Negative values are kept.
                    if (0 <= actionButtonIndex && actionButtonIndex > (punchIn1.isEnabled() && punchOut1.isEnabled()? punchIn2.isEnabled() && punchOut2.isEnabled()?5:3 : 1))
                        actionButtonIndex = 0;
                    // dropdown時刻
                    LabeledItem item = (LabeledItem)inspectionHour.getSelectedItem();
                    // The date edge is written only when a different hour was chosen.
                    if (null != item) {
                        int id = item.id;
                        if (organization.getDateEdge() != id) {
                            organization.setDateEdge(id);
                            organization.markModified();
                        }
                    }
                    String value = text.getText().toString();
                    if (!value.equals(organization.getName())) {
                        organization.setName(value);
                        organization.markModified();
                    }
                    value = punchIn0.getText().toString();
                    // Names are compared with the array read in show(); row 0 is always written as
                    // typed.
                    if (!value.equals(punchNames[0])) {
                        actionPanel.setLabel(0, value);
                        organization.setPunchName(0, value);
                        organization.markModified();
                    }
                    value = punchOut0.getText().toString();
                    if (!value.equals(punchNames[1])) {
                        actionPanel.setLabel(1, value);
                        organization.setPunchName(1, value);
                        organization.markModified();
                    }
                    value = punchIn1.getText().toString();
                    if (!value.equals(punchNames[2])) {
                        // A disabled column is saved and labelled with an empty name, which is how
                        // show() finds it unused next time.
                        if (punchIn1.isEnabled()) {
                            actionPanel.setLabel(2, value);
                            organization.setPunchName(2, value);
                        } else {
                            actionPanel.setLabel(2, "");
                            organization.setPunchName(2, "");
                        }
                        organization.markModified();
                    }
                    value = punchOut1.getText().toString();
                    if (!value.equals(punchNames[3])) {
                        if (punchOut1.isEnabled()) {
                            actionPanel.setLabel(3, value);
                            organization.setPunchName(3, value);
                        } else {
                            actionPanel.setLabel(3, "");
                            organization.setPunchName(3, "");
                        }
                        organization.markModified();
                    }
                    value = punchIn2.getText().toString();
                    if (!value.equals(punchNames[4])) {
                        if (punchIn2.isEnabled()) {
                            actionPanel.setLabel(4, value);
                            organization.setPunchName(4, value);
                        } else {
                            actionPanel.setLabel(4, "");
                            organization.setPunchName(4, "");
                        }
                        organization.markModified();
                    }
                    value = punchOut2.getText().toString();
                    if (!value.equals(punchNames[5])) {
                        if (punchOut2.isEnabled()) {
                            actionPanel.setLabel(5, value);
                            organization.setPunchName(5, value);
                        } else {
                            actionPanel.setLabel(5, "");
                            organization.setPunchName(5, "");
                        }
                        organization.markModified();
                    }
                    // 自動選択オプションがユーザに設定されていたら、上書きする
                    if (punchHolder0.edited) {
                        // Only columns whose holder was edited through the punch editor overwrite
                        // the arrays, and the arrays reach Organization only when something is
                        // marked modified.
                        bEnabled[0] = punchHolder0.autoSelect;
                        lTimes[0] = punchHolder0.timeMillis;
                        organization.markModified();
                    }
                    if (punchHolder1.edited) {
                        bEnabled[1] = punchHolder1.autoSelect;
                        lTimes[1] = punchHolder1.timeMillis;
                        organization.markModified();
                    }
                    if (punchHolder2.edited) {
                        bEnabled[2] = punchHolder2.autoSelect;
                        lTimes[2] = punchHolder2.timeMillis;
                        organization.markModified();
                    }
                    if (punchHolder3.edited) {
                        bEnabled[3] = punchHolder3.autoSelect;
                        lTimes[3] = punchHolder3.timeMillis;
                        organization.markModified();
                    }
                    if (punchHolder4.edited) {
                        bEnabled[4] = punchHolder4.autoSelect;
                        lTimes[4] = punchHolder4.timeMillis;
                        organization.markModified();
                    }
                    if (punchHolder5.edited) {
                        bEnabled[5] = punchHolder5.autoSelect;
                        lTimes[5] = punchHolder5.timeMillis;
                        organization.markModified();
                    }
                    // These setters take the spinner values and tags as they are, including null
                    // tags for unset values, and no markModified call follows them here.
                    Organization.getInstance().setTotalise(getSelectedValueOrDefault(org, R.id.spnTotalise, 0));
                    Organization.getInstance().setRoundUpDown(getSelectedValueOrDefault(org, R.id.spnCutUpDown, 0));
                    Organization.getInstance().setRoundWay(getSelectedValueOrDefault(org, R.id.spnCutWay, 0));
                    organization.setStartTimeAtWork((Calendar) org.findViewById(R.id.spnStartAtWork).getTag());
                    organization.setEndTimeAtWork((Calendar) org.findViewById(R.id.spnEndAtWork).getTag());
                    organization.setOvertimeStart((Calendar) org.findViewById(R.id.spnOverTime).getTag());
                    organization.setLateNight((Pair<Calendar, Calendar>) org.findViewById(R.id.spnRangeNightWork).getTag());
                    organization.setFixedRest1((Pair<Calendar, Calendar>) org.findViewById(R.id.spnFixedRestTime1).getTag());
                    organization.setFixedRest2((Pair<Calendar, Calendar>) org.findViewById(R.id.spnFixedRestTime2).getTag());
                    organization.setFixedRest3((Pair<Calendar, Calendar>) org.findViewById(R.id.spnFixedRestTime3).getTag());
                    organization.setFixedRest4((Pair<Calendar, Calendar>) org.findViewById(R.id.spnFixedRestTime4).getTag());
                    organization.setFlexWork1((Pair<Integer, Integer>) org.findViewById(R.id.spnFlexRestTime1).getTag());
                    organization.setFlexWork2((Pair<Integer, Integer>) org.findViewById(R.id.spnFlexRestTime2).getTag());
                    {
                        // No tag gives no weekly holidays and national holidays off; otherwise
                        // bits 0-6 and the 0x100 flag are split apart.
                        if (null == holidays) {
                            organization.setWeeklyHoliday(0);
                            organization.setNationalHoliday(false);
                        } else {
                            organization.setWeeklyHoliday(0x7F & holidays);
                            organization.setNationalHoliday((holidays & 0x100) != 0);
                        }
                        // The organization holiday pair is saved from the button tag, as the
                        // holiday picker or WeekdaySelectListener left it.
                        organization.setHolidays((Pair<String, String>) org.findViewById(R.id.btnOrganizationHolidaySetting).getTag());
                    }
                    // -1 reaches these setters when a sum spinner has no selection.
                    organization.setSumOfLateness(getSelectedValueOrNegative(org, R.id.spnSumOfLateness));
                    organization.setSumOfLeaveEarly(getSelectedValueOrNegative(org, R.id.spnSumOfLeaveEarly));
                    // The screen closes before saving; a failing save or refresh is logged and shown.
                    returnToMain();
                    if (organization.isModified()) {
                        // The auto-select arrays are handed over only when something changed, just
                        // before save.
                        organization.setAutoSelectEnabled(bEnabled);
                        organization.setAutoSelectTimes(lTimes);
                        try {
                            organization.save();
                            // save, refreshFromRemote and scheduleRegisterCheck run in order, and
                            // the first one to throw skips the rest.
                            organization.refreshFromRemote();
                            MainActivity.scheduleRegisterCheck();
                        } catch (Throwable t) {
                            AppUtil.logException(t);
                            DialogHelper.getInstance().showInfo(t.toString());
                        }
                    }
                    final int actIdx = actionButtonIndex;
                    // The index is restored in a posted Runnable, which runs after the work
                    // already queued on the view's handler.
                    org.post(new Runnable() {
                        @Override
                        public void run() {
                            actionPanel.setValue(actIdx);
                        }
                    });
                }
            }
        });

        // Totalise ids 0-3 always exist and id 4 is added only outside ja_JP; since ids equal
        // positions, setSelection(getTotalise()) selects the stored value.
        ArrayAdapter<LabeledItem> totalise = new ArrayAdapter<LabeledItem>(MainActivity.getInstance(), R.layout.simple_spinner_item);
        totalise.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        totalise.add(new LabeledItem(0, AppPrefs.getInstance().getStringById(R.string.view_config_organization_totalise_none)));
        totalise.add(new LabeledItem(1, AppPrefs.getInstance().getStringById(R.string.view_config_organization_totalise_1)));
        totalise.add(new LabeledItem(2, AppPrefs.getInstance().getStringById(R.string.view_config_organization_totalise_2)));
        totalise.add(new LabeledItem(3, AppPrefs.getInstance().getStringById(R.string.view_config_organization_totalise_3)));
        if (!MainActivity.getInstance().getResources().getConfiguration().locale.equals(Locale.JAPAN)) {
            totalise.add(new LabeledItem(4, AppPrefs.getInstance().getStringById(R.string.view_config_organization_totalise_4)));
        }
        Spinner spinner = (Spinner)org.findViewById(R.id.spnTotalise);
        spinner.setAdapter(totalise);
        spinner.setSelection(Organization.getInstance().getTotalise());
        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                Spinner spn = (Spinner)p;
                LabeledItem item = (LabeledItem)spn.getSelectedItem();
                AppUtil.logDebug("Debug", "onItemSelected KEY:" + item.id + " VAL:" + item.label + " ID:" + id);
                // After updateRowVisibility, this listener overrides the lateness rows. They end
                // up visible only for id 1 with both work spinners holding a value, and hidden for
                // every other id, including 2 and 3.
                updateRowVisibility(locDel, org, item.id);
                if (item.id == 1) {
                    Spinner spnStartAtWork = (Spinner)org.findViewById(R.id.spnStartAtWork);
                    Spinner spnEndAtWork = (Spinner)org.findViewById(R.id.spnEndAtWork);
                    if (spnStartAtWork.getAdapter() != null && spnStartAtWork.getAdapter().getCount() == 3 &&
                            spnEndAtWork.getAdapter() != null && spnEndAtWork.getAdapter().getCount() == 3) {
                        org.findViewById(R.id.tblRowSumOfLateness).setVisibility(View.VISIBLE);
                        org.findViewById(R.id.tblRowSumOfLeaveEarly).setVisibility(View.VISIBLE);
                    }
                } else {
                    org.findViewById(R.id.tblRowSumOfLateness).setVisibility(View.GONE);
                    org.findViewById(R.id.tblRowSumOfLeaveEarly).setVisibility(View.GONE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) { }
        });

        ArrayAdapter<LabeledItem> cutUpDown = new ArrayAdapter<LabeledItem>(MainActivity.getInstance(), R.layout.simple_spinner_item);
        cutUpDown.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        // Ids are the rounding step in minutes, except the first, whose id is 0 although its label
        // shows 1; submit's 1 < roundUpDown test therefore skips it.
        cutUpDown.add(new LabeledItem(0, AppPrefs.getInstance().getFormattedString(R.string.view_config_organization_cut_up_down, 1))); 
        cutUpDown.add(new LabeledItem(5, AppPrefs.getInstance().getFormattedString(R.string.view_config_organization_cut_up_down, 5))); 
        cutUpDown.add(new LabeledItem(10, AppPrefs.getInstance().getFormattedString(R.string.view_config_organization_cut_up_down, 10))); 
        cutUpDown.add(new LabeledItem(15, AppPrefs.getInstance().getFormattedString(R.string.view_config_organization_cut_up_down, 15))); 
        cutUpDown.add(new LabeledItem(20, AppPrefs.getInstance().getFormattedString(R.string.view_config_organization_cut_up_down, 20))); 
        cutUpDown.add(new LabeledItem(30, AppPrefs.getInstance().getFormattedString(R.string.view_config_organization_cut_up_down, 30))); 
        cutUpDown.add(new LabeledItem(60, AppPrefs.getInstance().getFormattedString(R.string.view_config_organization_cut_up_down, 60))); 
        spinner = (Spinner)org.findViewById(R.id.spnCutUpDown);
        spinner.setAdapter(cutUpDown);
        // Maps the stored step back to a position; any other value, including 0, selects the first
        // entry.
        switch(Organization.getInstance().getRoundUpDown()) {
            case 5:
                spinner.setSelection(1);
                break;
            case 10:
                spinner.setSelection(2);
                break;
            case 15:
                spinner.setSelection(3);
                break;
            case 20:
                spinner.setSelection(4);
                break;
            case 30:
                spinner.setSelection(5);
                break;
            case 60:
                spinner.setSelection(6);
                break;
            default:
                spinner.setSelection(0);
                break;
        }

        ArrayAdapter<LabeledItem> cutWay = new ArrayAdapter<LabeledItem>(MainActivity.getInstance(), R.layout.simple_spinner_item);
        cutWay.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        cutWay.add(new LabeledItem(0, AppPrefs.getInstance().getStringById(R.string.view_config_organization_cut_way_punch))); 
        cutWay.add(new LabeledItem(1, AppPrefs.getInstance().getStringById(R.string.view_config_organization_cut_way_calc))); 
        spinner = (Spinner)org.findViewById(R.id.spnCutWay);
        spinner.setAdapter(cutWay);
        // Ids 0 and 1 equal their positions, so the stored value selects its entry directly.
        spinner.setSelection(Organization.getInstance().getRoundWay());

        // The last argument is the hour the picker opens at when no time is set.
        setupTimeSpinner((Spinner)org.findViewById(R.id.spnStartAtWork), Organization.getInstance().getStartTimeAtWork(), Organization.getInstance().getStartTimeValue(), 9);
        setupTimeSpinner((Spinner)org.findViewById(R.id.spnEndAtWork), Organization.getInstance().getEndTimeAtWork(), Organization.getInstance().getEndTimeValue(), 17);
        setupTimeSpinner((Spinner)org.findViewById(R.id.spnOverTime), Organization.getInstance().getOvertimeStart(), Organization.getInstance().getOvertimeValue(), 18);
        // Default picker hours for an unset range: night 22 to 5, and the four fixed rests 12-13,
        // 17-18, 0-1 and 5-6.
        setupRangeSpinner((Spinner)org.findViewById(R.id.spnRangeNightWork), Organization.getInstance().getLateNightText(), Organization.getInstance().getLateNightRange(), 22, 5);
        setupRangeSpinner((Spinner)org.findViewById(R.id.spnFixedRestTime1), Organization.getInstance().getFixedRest1Text(), Organization.getInstance().getFixedRest1(), 12, 13);
        setupRangeSpinner((Spinner)org.findViewById(R.id.spnFixedRestTime2), Organization.getInstance().getFixedRest2Text(), Organization.getInstance().getFixedRest2(), 17, 18);
        setupRangeSpinner((Spinner)org.findViewById(R.id.spnFixedRestTime3), Organization.getInstance().getFixedRest3Text(), Organization.getInstance().getFixedRest3(), 0, 1);
        setupRangeSpinner((Spinner)org.findViewById(R.id.spnFixedRestTime4), Organization.getInstance().getFixedRest4Text(), Organization.getInstance().getFixedRest4(), 5, 6);
        // Both flex rest spinners pass 9 and 60 to the flex rest picker as its starting values.
        setupRestTimeSpinner((Spinner)org.findViewById(R.id.spnFlexRestTime1), Organization.getInstance().getFlexWork1(), 9, 60);
        setupRestTimeSpinner((Spinner)org.findViewById(R.id.spnFlexRestTime2), Organization.getInstance().getFlexWork2(), 9, 60);

        // Tag, 曜日は0-6ビットマスク, 祝日は8ビット
        final Button regularHolidays = (Button)org.findViewById(R.id.btnRegularHolidaySetting);
        final Button orgHolidays = (Button)org.findViewById(R.id.btnOrganizationHolidaySetting);
        // The button text shows only the weekday bits, while the tag adds 0x100 when national
        // holidays are on. For example, Saturday and Sunday with national holidays is 65 + 256 =
        // 321.
        int holidays = Organization.getInstance().getWeeklyHoliday();
        if (Organization.getInstance().getNationalHoliday()) holidays += 0x100;
        regularHolidays.setTag(Integer.valueOf(holidays));
        regularHolidays.setText(describeWeekdays(Organization.getInstance().getWeeklyHoliday()));
        regularHolidays.setOnClickListener(new HolidayButtonClickListener(this, regularHolidays, orgHolidays));

        Pair<String,String> pairTag = Organization.getInstance().getHolidays();
        orgHolidays.setTag(pairTag);
        // The label is none when both parsed lists are empty, otherwise configured.
        long[] list1 = Organization.parseLongArray(pairTag.first);
        long[] list2 = Organization.parseLongArray(pairTag.second);
        orgHolidays.setText(AppPrefs.getInstance().getStringById(list1.length+list2.length==0? R.string.view_config_organization_time_none : R.string.view_config_organization_time_configured));
        orgHolidays.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is read again on each click, so the picker starts from the latest
                // result, or from the empty pair WeekdaySelectListener sets after a weekday
                // change.
                Pair<String,String> holidays = (Pair<String,String>) orgHolidays.getTag();
                final long[] list1 = Organization.parseLongArray(holidays.first);
                final long[] list2 = Organization.parseLongArray(holidays.second);
                // Splits the tag into the weekday mask for bits 0-6 and the 0x100 national holiday
                // flag, which the picker takes separately.
                int weeklyHolidays = (Integer)regularHolidays.getTag();
                final boolean bIncludeNatHolidays = (weeklyHolidays & 0x100) != 0;
                weeklyHolidays &= 0x7F;
                dialog = new HolidayPickerDialog(MainActivity.getInstance(), new HolidayPickerDialog.OnHolidayChangeListener() {
                    @Override
                    public void onHolidaysChanged(long[] result1, long[] result2) {
                        // Lists are sorted before they are joined into strings, and the label
                        // count comes from parsing those strings back.
                        Arrays.sort(result1);
                        Arrays.sort(result2);
                        Pair<String,String> holidayStrings = Pair.create(Organization.toListString(result1), Organization.toListString(result2));
                        int pattern = Organization.parseLongArray(holidayStrings.first).length+Organization.parseLongArray(holidayStrings.second).length;
                        orgHolidays.setText(AppPrefs.getInstance().getStringById(pattern == 0? R.string.view_config_organization_time_none : R.string.view_config_organization_time_configured));
                        orgHolidays.setTag(holidayStrings);
                    }
                }, weeklyHolidays, bIncludeNatHolidays, list1, list2);
                dialog.setOnDismissListener(OrganizationEditor.this);
                dialog.show();
            }
        });

        ArrayAdapter<LabeledItem> sumOfLeaveEarly = new ArrayAdapter<LabeledItem>(MainActivity.getInstance(), R.layout.simple_spinner_item);
        sumOfLeaveEarly.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        // Entry ids 0 and 1 are saved through getSelectedValueOrNegative.
        sumOfLeaveEarly.add(new LabeledItem(0, "固定休憩時間を含む"));
        sumOfLeaveEarly.add(new LabeledItem(1, "固定休憩時間を含まない"));
        Spinner sumOfLeaveEarlySpinner = (Spinner)org.findViewById(R.id.spnSumOfLeaveEarly);
        sumOfLeaveEarlySpinner.setAdapter(sumOfLeaveEarly);

        // A stored 0 selects the first entry; any other value, including -1, selects the second.
        if(Organization.getInstance().getSumOfLeaveEarly() == 0) {
            sumOfLeaveEarlySpinner.setSelection(0);
        } else {
            sumOfLeaveEarlySpinner.setSelection(1);
        }

        ArrayAdapter<LabeledItem> sumOfLateness = new ArrayAdapter<LabeledItem>(MainActivity.getInstance(), R.layout.simple_spinner_item);
        sumOfLateness.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        sumOfLateness.add(new LabeledItem(0, "固定休憩時間を含む"));
        sumOfLateness.add(new LabeledItem(1, "固定休憩時間を含まない"));
        Spinner sumOfLatenessSpinner = (Spinner)org.findViewById(R.id.spnSumOfLateness);
        sumOfLatenessSpinner.setAdapter(sumOfLateness);

        if(Organization.getInstance().getSumOfLateness() == 0) {
            sumOfLatenessSpinner.setSelection(0);
        } else {
            sumOfLatenessSpinner.setSelection(1);
        }

        // Applied once for the stored totalise. Its lateness-row rule for ids 2 and 3 differs from
        // the one the totalise listener applies.
        updateRowVisibility(locDel, org, Organization.getInstance().getTotalise());
    }

    /**
     * Mutable holder for one column's auto-select flag and its time of day in UTC millis. edited
     * marks a change made in the punch editor, and only edited values are copied onward.
     */
    public static class PunchTime {
        public boolean edited = false;
        public boolean autoSelect = false;
        public long timeMillis = 0L;
        public PunchTime(boolean bState, long time) {
            this.autoSelect = bState;
            this.timeMillis = time;
        }
    }
}
