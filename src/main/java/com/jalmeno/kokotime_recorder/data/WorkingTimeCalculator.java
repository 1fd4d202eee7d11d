/*
 * Turns one day's clock punches for a WorkRecord into AttendanceTotals: worked, overtime, night,
 * holiday, late and early-leave minutes, plus day and missing-data counts. The constructor
 * converts the record's schedule, overtime cutoff, night window and up to four fixed breaks into
 * minutes from midnight once, and the later steps compare against those shared fields. calculate
 * is the entry point and picks calcWithFourPunches for mode 4 or calcWithBreakArray otherwise.
 * Those methods call classifyPunch, durationMinutes, isHoliday and the break-snapping helpers.
 * Rounding goes through Organization.floorToStep with the record's rounding method and step, and
 * holiday status combines a weekday bitmask with three date sets.
 */
package com.jalmeno.kokotime_recorder.data;

import android.util.Pair;

import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.HolidayPickerDialog;

import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Each instance is bound to one WorkRecord and all its derived fields are final, so a changed
 * record needs a new calculator.
 */
public class WorkingTimeCalculator {

    private static final String TAG = "d";

    /**
     * The rule set all schedule values come from; getRule hands back this same reference.
     */
    private final WorkRecord record;

    /**
     * Bitmask of weekly days off, tested with bit (DAY_OF_WEEK - 1) in isHoliday.
     */
    private final int weekMask;
    /**
     * Dates turned into holidays even when the weekly mask and public holidays say workday.
     */
    private final HashSet<Long> extraHolidays;
    /**
     * Dates turned back into workdays even when the mask or public holidays mark them as holidays.
     */
    private final HashSet<Long> workdayOverrides;
    /**
     * Organization-wide holiday dates, taken from the first element of the organization's holiday
     * pair.
     */
    private final HashSet<Long> publicHolidays;
    /**
     * Scheduled start in minutes from midnight, or -1 when the record has none; -1 disables the
     * early-arrival clamp and lateness.
     */
    private final int startMinutes;
    /**
     * Scheduled end in minutes, pushed past 1440 for overnight schedules; -1 disables early-leave
     * calculation.
     */
    private final int endMinutes;
    /**
     * Minute after which weekday work counts as overtime, or -1 without an approval time; with -1
     * no overtime is split off and every set break is typed 0.
     */
    private final int cutoffMinutes;
    /**
     * Night window in minutes, its end past 1440 when it crosses midnight; null unless the record
     * holds a complete night-shift pair.
     */
    private final Pair<Integer, Integer> nightRange;
    /**
     * Fixed break windows, null when unset; a start before the record's change hour is moved to
     * the next day by toMinuteRange.
     */
    private final Pair<Integer, Integer> firstBreak;
    private final Pair<Integer, Integer> secondBreak;
    private final Pair<Integer, Integer> thirdBreak;
    private final Pair<Integer, Integer> fourthBreak;

    /**
     * Category per fixed break from breakTypeOf: -1 unset, 0 regular time, 1 overtime, 2 night.
     */
    final int firstBreakType;
    final int secondBreakType;
    final int thirdBreakType;
    final int fourthBreakType;

    /**
     * The four fixed breaks in index order, nulls included, so breaks.get(i) lines up with
     * breakTypes[i]. Inside calcWithBreakArray a parameter shadows this name, so the list is read
     * there as this.breaks.
     */
    final LinkedList<Pair<Integer, Integer>> breaks = new LinkedList();
    /**
     * Same types as the four fields, indexed like the list; any value other than -1 means the
     * matching list entry is non-null.
     */
    final int[] breakTypes = new int[4];

    public WorkingTimeCalculator(WorkRecord workRecord) {
        super();

        record = workRecord;

        weekMask = record.getCode();

        // The notes object must be a Pair of two date-list strings, first for extra holidays and
        // second for workday overrides; another type makes this cast throw ClassCastException.
        Pair<String, String> specialDates = (Pair<String, String>)record.getNotes();
        extraHolidays = HolidayPickerDialog.parseDateList(specialDates.first);
        workdayOverrides = HolidayPickerDialog.parseDateList(specialDates.second);

        publicHolidays = HolidayPickerDialog.parseDateList(Organization.getInstance().getHolidays().first);

        final Calendar startCal = record.getStartTime();
        if (null == startCal) {
            startMinutes = -1;
        } else {
            // Only hour and minute are kept; the date part of the Calendar is ignored.
            startMinutes = (startCal.get(Calendar.HOUR_OF_DAY) * 60) + startCal.get(Calendar.MINUTE);
        }

        final Calendar endCal = record.getEndTime();
        if (null == endCal) {
            endMinutes = -1;
        } else {
            int immediate = (endCal.get(Calendar.HOUR_OF_DAY) * 60) + endCal.get(Calendar.MINUTE);
            // An end at or before the start is read as the next day, e.g. start 22:00 (1320) and
            // end 06:00 (360) give 1800, and equal times give a 24-hour span. When startMinutes is
            // -1 the end is never wrapped.
            if (startMinutes >= immediate) {
                immediate += 24 * 60;
            }

            endMinutes = immediate;
        }

        final Calendar cutoffCal = record.getOvertimeApprovedTime();
        if (null != cutoffCal) {
            cutoffMinutes = (cutoffCal.get(Calendar.HOUR_OF_DAY) * 60) + cutoffCal.get(Calendar.MINUTE);
        } else {
            cutoffMinutes = -1;
        }

        // Change hour 0 never shifts the night start; only the end wraps, e.g. 22:00-05:00 becomes
        // (1320, 1740). nightRange and cutoffMinutes must be assigned before the breakTypeOf calls
        // below, which read both.
        nightRange = toMinuteRange(record.getNightShift(), 0);

        // Unlike the night window, breaks use the record's change hour, so a break starting before
        // that hour is placed on the following day's minute scale.
        firstBreak = toMinuteRange(record.getBreakTime1(), record.getChangeHour());
        secondBreak = toMinuteRange(record.getBreakTime2(), record.getChangeHour());
        thirdBreak = toMinuteRange(record.getBreakTime3(), record.getChangeHour());
        fourthBreak = toMinuteRange(record.getBreakTime4(), record.getChangeHour());

        firstBreakType = breakTypeOf(firstBreak);
        secondBreakType = breakTypeOf(secondBreak);
        thirdBreakType = breakTypeOf(thirdBreak);
        fourthBreakType = breakTypeOf(fourthBreak);

        // Nulls are added too, keeping the list exactly four long so index-based get(idx) in the
        // fixed-break loops stays valid.
        breaks.add(firstBreak);
        breaks.add(secondBreak);
        breaks.add(thirdBreak);
        breaks.add(fourthBreak);

        breakTypes[0] = firstBreakType;
        breakTypes[1] = secondBreakType;
        breakTypes[2] = thirdBreakType;
        breakTypes[3] = fourthBreakType;

        AppUtil.logDebug(TAG, "Working Parameter\n" + record.toString());
    }

    /**
     * Returns whether the given day is a holiday.
     */
    private boolean isHoliday(long timeMillis) {
        // Calendar.getInstance uses the default time zone, so the midnight and weekday computed
        // below are local.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);

        // Truncating to local midnight gives the key for every date-set lookup, so set entries
        // only match when stored as that same midnight value.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long dayStart = calendar.getTimeInMillis();

        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so Sunday tests bit 0 (value 1) and
        // Saturday bit 6 (value 64); a mask of 65 marks both weekend days.
        boolean isHoliday = ((1 << (dayOfWeek - 1)) & weekMask) != 0;

        isHoliday = isHoliday || publicHolidays.contains(dayStart);

        // A weekly or public holiday can only be cancelled by a workday override, and a regular
        // workday can only be turned into a holiday by the extra-holiday set; each date set acts
        // on one branch only.
        if (isHoliday) {
            isHoliday = !workdayOverrides.contains(dayStart);
        } else {
            isHoliday = extraHolidays.contains(dayStart);
        }

        AppUtil.logDebug(TAG, "isHoliday:" + isHoliday + " - " + calendar);
        return isHoliday;
    }

    /**
     * Converts a Calendar pair to minutes on a shifted day line; returns null when the pair or
     * either side is null, which callers treat as no break or no night window.
     */
    private Pair<Integer, Integer> toMinuteRange(Pair<Calendar, Calendar> calRange, int changeHour) {

        if (null == calRange || null == calRange.first || null == calRange.second) {
            return null;
        }

        int startTime = (calRange.first.get(Calendar.HOUR_OF_DAY) * 60) + calRange.first.get(Calendar.MINUTE);
        int endTime = (calRange.second.get(Calendar.HOUR_OF_DAY) * 60) + calRange.second.get(Calendar.MINUTE);

        // A start earlier than changeHour:00 belongs to the next day, e.g. change hour 5 and
        // 02:00-03:00 give start 120 + 1440 = 1560.
        if (startTime < (changeHour * 60)) {
            startTime += 24 * 60;
        }

        // Applied after the shift: in that example 1560 > 180, so the end becomes 1620. Equal
        // start and end stay a zero-length range.
        if (startTime > endTime) {
            endTime += 24 * 60;
        }

        return Pair.create(startTime, endTime);

    }

    /**
     * Classifies a break by its start minute only, so a break that starts in regular time but runs
     * past the cutoff still gets type 0. Returns -1 for null.
     */
    private int breakTypeOf(Pair<Integer, Integer> range) {
        if (null == range) {
            return -1;
        }

        int pos = range.first;
        // Without a night window: type 1 when a cutoff exists and the break starts at or after it,
        // otherwise 0.
        if (null == nightRange) {
            if (-1 == cutoffMinutes) {
                return 0;
            } else if (pos >= cutoffMinutes) {
                return 1;
            }
            return 0;
        } else {
            // No cutoff means every set break is regular time, even one inside the night window.
            if (-1 == cutoffMinutes) {
                return 0;
            } else if ((pos >= cutoffMinutes) && (pos < nightRange.first)) {
                return 1;
            } else if ((pos >= nightRange.first) && (pos < nightRange.second)) {
                return 2;
            } else if (pos >= nightRange.second) {
                return 1;
            }
            return 0;
        }
    }

    /*
     * 打刻の組から丸め方法に応じた時間(分)を算出する
     */
    private int durationMinutes(Pair<Calendar, Calendar> entry) {

        // No null checks: callers pass only pairs rated 1 by classifyPunch, which guarantees both
        // sides set, non-zero and in order.
        final Calendar startTime = entry.first;
        final Calendar endTime = entry.second;

        int startMinutes;
        int endMinutes;

        // Method 0 rounds each punch's minute field before subtracting, with flag true for the
        // start and false for the end; other methods use raw minutes.
        if (record.getRoundingMethod() == 0) {
            startMinutes = (startTime.get(Calendar.HOUR_OF_DAY) * 60) + Organization.floorToStep(record.roundingMinutes, startTime.get(Calendar.MINUTE), true);
            endMinutes = (endTime.get(Calendar.HOUR_OF_DAY) * 60) + Organization.floorToStep(record.roundingMinutes, endTime.get(Calendar.MINUTE), false);
        } else {
            startMinutes = (startTime.get(Calendar.HOUR_OF_DAY) * 60) + startTime.get(Calendar.MINUTE);
            endMinutes = (endTime.get(Calendar.HOUR_OF_DAY) * 60) + endTime.get(Calendar.MINUTE);
        }

        /* 始業時刻が終業時刻よりも大きい場合は、次の日の時刻として扱います。 */
        if (endMinutes < startMinutes) {
            endMinutes += 24 * 60;
        }

        /* トータルを算出します。 */
        final int totalMinutes = endMinutes - startMinutes;

        /* 丸め方法が「秒」「秒以下切捨て」の場合、等の場合、内部データの「総労働時間」は丸め処理後に「分」を使って算出する    */
        if (record.getRoundingMethod() == 1) {
            // Method 1 rounds only the remainder of the total, e.g. a 135-minute span splits into
            // 2 hours and 15 minutes and only the 15 passes through floorToStep.
            int hour = totalMinutes / 60;
            int minute = totalMinutes % 60;
            int totalHour = Organization.floorToStep(record.roundingMinutes, minute, false);

            return (hour * 60) + totalHour;
        }

        // Method 0 already rounded the punches, and any other method returns the exact difference.
        return totalMinutes;
    }

    /**
     * Adjusts a given timeOfDay value, if this timeOfDay value objects against any defined break sets.
     */
    private int adjustToBreakStart(int timeOfDay) {
        // Snaps a clock-out strictly inside a fixed break back to that break's start, e.g. break
        // (720, 780) and 750 give 720. A time equal to a break edge or outside every break comes
        // back unchanged.
        Pair<Integer, Integer> bestSet = null;

        // Breaks are tested in order one to four and the first containing break wins, so
        // overlapping breaks resolve to the lower-numbered one.
        if ((null != firstBreak) && (firstBreak.first < timeOfDay) && (firstBreak.second > timeOfDay))
            bestSet = firstBreak;
        else if ((null != secondBreak) && (secondBreak.first < timeOfDay) && (secondBreak.second > timeOfDay))
            bestSet = secondBreak;
        else if ((null != thirdBreak) && (thirdBreak.first < timeOfDay) && (thirdBreak.second > timeOfDay))
            bestSet = thirdBreak;
        else if ((null != fourthBreak) && (fourthBreak.first < timeOfDay) && (fourthBreak.second > timeOfDay))
            bestSet = fourthBreak;

        return null != bestSet ? bestSet.first : timeOfDay;
    }

    /**
     * Mode 4 path: three independent in/out pairs, the first two counted as regular time and the
     * third as overtime. A half-punched pair, or a pair not ending after the previously counted
     * one, adds to missingDataCount instead of minutes.
     */
    private AttendanceTotals calcWithFourPunches(
            Calendar day,
            Pair<Calendar, Calendar> entry1,
            Pair<Calendar, Calendar> entry2,
            Pair<Calendar, Calendar> entry3) {
        final AttendanceTotals results = new AttendanceTotals();

        int type1 = classifyPunch(entry1);
        // A half-punched first pair still marks the day as attended.
        boolean hasAttendance = (0 == type1) || (1 == type1);

        if (0 == type1) {
            results.missingDataCount = 1;
        } else if (1 == type1) {
            results.regularMinutes = durationMinutes(entry1);
        }

        boolean secondCounted = false;
        int type2 = classifyPunch(entry2);
        if (0 == type2) {
            ++results.missingDataCount;
        } else if (1 == type2) {
            // The second pair counts only when it ends after a complete first pair; otherwise it
            // is missing data, though the day still counts as attended.
            if ((1 == type1) && (entry1.second.getTimeInMillis() >= entry2.second.getTimeInMillis())) {
                ++results.missingDataCount;
            } else {
                secondCounted = true;

                results.regularMinutes += durationMinutes(entry2);
            }
            hasAttendance = true;
        }

        int type3 = classifyPunch(entry3);
        // thirdPresent is true for a half-punched third pair and set true for a complete one, so
        // any punch in the third pair makes the day count.
        boolean thirdPresent = 0 == type3;
        if (thirdPresent)
            ++results.missingDataCount;
        else if (1 == type3) {
            thirdPresent = true;
            // A complete third pair is compared with the last counted pair: the second if it was
            // added, otherwise a complete first pair. If neither counted, the third pair adds
            // neither overtime nor a missing-data count.
            if (secondCounted) {
                if (entry2.second.getTimeInMillis() >= entry3.second.getTimeInMillis()) {
                    ++results.missingDataCount;
                } else {
                    results.overtimeMinutes = durationMinutes(entry3);
                }
            } else if (1 == type1) {
                if (entry1.second.getTimeInMillis() >= entry3.second.getTimeInMillis()) {
                    ++results.missingDataCount;
                } else {
                    results.overtimeMinutes = durationMinutes(entry3);
                }
            }
        }

        // regularDays becomes 1 when the first pair had any punch, the second pair was complete,
        // or the third had any punch; a half-punched second pair alone counts as missing data but
        // gives no day.
        results.regularDays += (hasAttendance || thirdPresent)
                ? 1
                : 0;

        return results;
    }

    /**
     * Path for every non-zero mode other than 4: cardRange holds the day's clock-in and clock-out,
     * and breaks holds up to two punched break pairs. Returns null for a holiday without punches.
     */
    private AttendanceTotals calcWithBreakArray(
            Calendar day,
            Pair<Calendar, Calendar> cardRange,
            Pair<Calendar, Calendar>[] breaks) {
        AttendanceTotals results;
        Calendar initialCal = cardRange.first;
        Calendar finalCal = cardRange.second;

        // 時刻が0の打刻は未打刻として扱う
        if (initialCal != null && initialCal.getTimeInMillis() == 0) {
            initialCal = null;
        }

        if (finalCal != null && finalCal.getTimeInMillis() == 0) {
            finalCal = null;
        }

        results = new AttendanceTotals();

        // No punches at all: a holiday yields null so nothing is recorded, while a workday counts
        // as an absence.
        if ((null == initialCal) && (null == finalCal)) {
            if (isHoliday(day.getTimeInMillis())) {
                results = null;
            } else {
                results.absentDays = 1;
            }
        } else if ((null == initialCal) || (null == finalCal) ||
                (initialCal.getTimeInMillis() > finalCal.getTimeInMillis())) {
            // One punch missing, or clock-in after clock-out: the day is still counted as holiday
            // or regular but flagged as missing data, and only the present times are stored,
            // rounded like normal punches; no minutes are computed.
            results.missingDataCount = 1;

            if (isHoliday(day.getTimeInMillis())) {
                results.holidayDays = 1;
            } else {
                results.regularDays = 1;
            }

            if (null != initialCal) {
                int hourDiff = initialCal.get(Calendar.HOUR_OF_DAY);
                int minuteDiff;

                // Clock-in rounds with flag true and clock-out with flag false, matching
                // durationMinutes.
                if (record.getRoundingMethod() == 0) {
                    minuteDiff =  Organization.floorToStep(record.roundingMinutes, initialCal.get(Calendar.MINUTE), true);
                } else {
                    minuteDiff = initialCal.get(Calendar.MINUTE);
                }

                results.clockIn = (hourDiff * 60) + minuteDiff;
            }

            if (null != finalCal) {
                int hourDiff = finalCal.get(Calendar.HOUR_OF_DAY);
                int minuteDiff;

                if (record.getRoundingMethod() == 0) {
                    minuteDiff =  Organization.floorToStep(record.roundingMinutes, finalCal.get(Calendar.MINUTE), false);
                } else {
                    minuteDiff = finalCal.get(Calendar.MINUTE);
                }

                results.clockOut = (hourDiff * 60) + minuteDiff;
            }
        } else {

            // Both punches present: convert them to minutes, rounding each punch's minute field
            // under method 0.
            if (record.getRoundingMethod() == 0) {

                AppUtil.logDebug("CalcWokingTime", "wokingTimeData.inMinutes:打刻時間を丸める");

                results.clockIn = Organization.floorToStep(record.roundingMinutes, initialCal.get(Calendar.MINUTE), true)
                        + (initialCal.get(Calendar.HOUR_OF_DAY) * 60);

                results.clockOut = Organization.floorToStep(record.roundingMinutes, finalCal.get(Calendar.MINUTE), false)
                        + (finalCal.get(Calendar.HOUR_OF_DAY) * 60);

                AppUtil.logDebug("CalcWokingTime", "wokingTimeData.inMinutes:" + results.clockIn);

                //出社時刻が所定始業時刻より早い場合は所定始業時刻を出社時刻とする

                if (-1 != startMinutes) {

                    AppUtil.logDebug("CalcWokingTime", "始業時刻:" + AttendanceTotals.formatDuration(startMinutes));
                    AppUtil.logDebug("CalcWokingTime", "出社時刻:" + AttendanceTotals.formatDuration(results.clockIn));

                    // Only under rounding method 0 is an early arrival moved to the scheduled
                    // start, e.g. start 540 (09:00) and a punch at 08:45 (525) give clockIn 540.
                    if (startMinutes > results.clockIn) {
                        results.clockIn = startMinutes;
                        AppUtil.logDebug("CalcWokingTime", "出社時刻(調整後):" + AttendanceTotals.formatDuration(results.clockIn));
                    }
                }

                AppUtil.logDebug("CalcWokingTime", "退社時刻:" + AttendanceTotals.formatDuration(results.clockOut));

            } else {
                results.clockIn = (initialCal.get(Calendar.HOUR_OF_DAY) * 60)
                        + initialCal.get(Calendar.MINUTE);

                results.clockOut = (finalCal.get(Calendar.HOUR_OF_DAY) * 60)
                        + finalCal.get(Calendar.MINUTE);

            }

            // For overnight work a clock-out earlier than clock-in moves to the next day, keeping
            // the span positive.
            if (results.clockOut < results.clockIn) {
                results.clockOut += 24 * 60;
            }

            // 休憩時間内の打刻は、出社は休憩終了、退社は休憩開始に寄せる
            results.clockIn = adjustToBreakEnd(results.clockIn);
            // A clock-in inside a fixed break moves to its end and a clock-out to its start. This
            // happens before the span is taken and before lateness and early leave, whose break
            // rules depend on these snapped values.
            results.clockOut = adjustToBreakStart(results.clockOut);

            int durationMinutes = results.clockOut - results.clockIn;

            //トータルを分単位として算出する
            int durationHour;
            int durationRemainder;
            // A non-positive span is forced to 0, which skips every minute total below.
            if (durationMinutes > 0) {
                durationHour = durationMinutes / 60;
                durationRemainder = durationMinutes % 60;
            } else {
                durationHour = 0;
                durationRemainder = 0;
            }
            // Remainder rounding runs here for every rounding method, e.g. 545 minutes become 9
            // hours plus floorToStep of 5.
            durationMinutes = (durationHour * 60) + Organization.floorToStep(record.roundingMinutes, durationRemainder, false);

            // With a rounded span of 0 the result keeps only clockIn and clockOut, and no day is
            // counted.
            if (durationMinutes > 0) {

                // totalMinutes collects weekday overtime and stays 0 on holidays.
                int totalMinutes = 0;

                if (!isHoliday(day.getTimeInMillis())) {
                    // Overtime is work after the cutoff minus any part inside the night window.
                    // Example: cutoff 1080, night (1320, 1740), clock-out 1800 give (1800 - 1740)
                    // + (1320 - 1080) = 300.
                    if ((-1 != cutoffMinutes) && (results.clockOut > cutoffMinutes)) {
                        if (null == nightRange) {
                            totalMinutes += (results.clockOut - cutoffMinutes);
                        } else if (results.clockOut < nightRange.first) {
                            totalMinutes += (results.clockOut - cutoffMinutes);
                        } else if (results.clockOut > nightRange.second) {
                            totalMinutes += ((results.clockOut - nightRange.second) +
                                    (nightRange.first - cutoffMinutes));
                        } else {
                            // Clock-out inside the night window: only the stretch from the cutoff
                            // to night start is overtime.
                            totalMinutes += (nightRange.first - cutoffMinutes);
                        }
                        // Overtime leaves the regular duration so each minute lands in one bucket.
                        durationMinutes -= totalMinutes;
                    }
                }

                int nightMinutes = 0;
                // Night minutes are the overlap of [clockIn, clockOut] with the night window; this
                // relies on nightRange being non-null whenever isNightShiftValid() is true.
                if (record.isNightShiftValid()) {
                    // Two overlap cases: work starts before the window and runs into it, or work
                    // starts inside it; work wholly outside leaves 0.
                    if ((results.clockIn < nightRange.first) && (results.clockOut > nightRange.first)) {
                        if (results.clockOut <= nightRange.second) {
                            nightMinutes = results.clockOut - nightRange.first;
                        } else {
                            nightMinutes = nightRange.second - nightRange.first;
                        }
                    } else if ((results.clockIn >= nightRange.first) && (results.clockIn < nightRange.second)) {
                        if (results.clockOut <= nightRange.second) {
                            nightMinutes = results.clockOut - results.clockIn;
                        } else {
                            nightMinutes = nightRange.second - results.clockIn;
                        }
                    }
                }
                // Night minutes are taken out of the regular duration as well.
                durationMinutes -= nightMinutes;

                // Break minutes are split by the total they reduce: regularBreak the duration,
                // remainingBreak overtime or holiday time, nightBreak night time.
                int regularBreak = 0;
                int nightBreak = 0;
                int remainingBreak = 0;

                //固定休憩(mode == 1)

                if (1 == record.getMode()) {
                    // Mode 1 uses the four fixed breaks and counts only their overlap with the
                    // worked span, e.g. break (720, 780) with clockIn 540 and clockOut 1080 gives
                    // 60.
                    for (int idx = 0; idx < 4; idx++) {

                        //休憩種別が設定されていれば対象とする

                        if (-1 != breakTypes[idx]) {

                            // breakTypes[idx] != -1 guarantees this entry is non-null.
                            Pair<Integer, Integer> currBreak = this.breaks.get(idx);

                            int breakMinutes = 0;

                            AppUtil.logDebug("CalcWokingTime", "休憩(" + (idx + 1) + ") 開始:" + AttendanceTotals.formatDuration(currBreak.first) + " 終了:" + AttendanceTotals.formatDuration(currBreak.second));

                            if ((results.clockIn < currBreak.first) && (results.clockOut > currBreak.first)) {
                                if (results.clockOut <= currBreak.second) {
                                    breakMinutes = results.clockOut - currBreak.first;
                                } else {
                                    breakMinutes = currBreak.second - currBreak.first;
                                }

                                AppUtil.logDebug("CalcWokingTime", "休憩(" + (idx + 1) + ")一致  (パターンA) " + breakMinutes + "分");

                            } else if ((results.clockIn >= currBreak.first) && (results.clockIn < currBreak.second)) {
                                if (results.clockOut <= currBreak.second) {
                                    breakMinutes = results.clockOut - results.clockIn;
                                } else {
                                    breakMinutes = currBreak.second - results.clockIn;
                                }

                                AppUtil.logDebug("CalcWokingTime", "休憩(" + (idx + 1) + ")一致  (パターンB) " + breakMinutes + "分");
                            }

                            if (breakMinutes != 0) {

                                // The whole overlap goes to the bucket breakTypeOf chose from the
                                // break's start minute.
                                if (0 == breakTypes[idx]) {

                                    AppUtil.logDebug("CalcWokingTime", "通常時間　休憩(" + (idx + 1) + "):" + breakMinutes + "分");

                                    regularBreak += breakMinutes;
                                } else if (1 == breakTypes[idx]) {

                                    AppUtil.logDebug("CalcWokingTime", "残業時間　休憩(" + (idx + 1) + "):" + breakMinutes + "分");

                                    remainingBreak += breakMinutes;
                                } else if (2 == breakTypes[idx]) {

                                    AppUtil.logDebug("CalcWokingTime", "深夜時間　休憩(" + (idx + 1) + "):" + breakMinutes + "分");

                                    nightBreak += breakMinutes;
                                }
                            }
                        }
                    }
                } else if ((2 == record.getMode()) || (3 == record.getMode())) {
                    // Punched breaks: mode 2 reads only the first pair (idx 0), mode 3 reads both
                    // pairs of the breaks parameter.
                    for (int idx = 0; (idx < breaks.length && (2 != record.getMode() || (0 == idx))); ++idx) {

                        if (breaks[idx] == null) {
                            continue;
                        }

                        final Calendar breakStartCal = breaks[idx].first;
                        final Calendar breakEndCal = breaks[idx].second;

                        // A break with one side missing, one side zero, or lying outside the
                        // clock-in/out span counts as missing data and is skipped; a fully empty
                        // break is skipped without a count.
                        if ((null == breakStartCal) && (null == breakEndCal)) {
                            continue;
                        } else if ((null == breakStartCal) || (null == breakEndCal)) {
                            ++results.missingDataCount;
                            continue;
                        }

                        //打刻エラーチェック 0:00になっていないかチェック

                        if ((breakStartCal.getTimeInMillis() == 0) && (breakEndCal.getTimeInMillis() == 0)) {
                            continue;
                        } else if ((breakStartCal.getTimeInMillis() == 0) || (breakEndCal.getTimeInMillis() == 0)) {
                            ++results.missingDataCount;
                            continue;
                        }

                        //トータルの勤務時間外にある休憩時間は除外して集計する

                        if ((breakStartCal.getTimeInMillis() < initialCal.getTimeInMillis()) ||
                                (breakEndCal.getTimeInMillis() > finalCal.getTimeInMillis())) {
                            // This check compares raw Calendar timestamps against the unrounded
                            // clock punches.
                            ++results.missingDataCount;
                            continue;
                        }

                        //休憩計算は丸め処理に依存する（分のみ・秒のみ)

                        int breakStartMinutes;
                        int breakEndMinutes;

                        // Break rounding uses the opposite flags to the clock punches: false for
                        // the start and true for the end.
                        if (record.getRoundingMethod() == 0) {
                            breakStartMinutes = (breakStartCal.get(Calendar.HOUR_OF_DAY) * 60)
                                    + Organization.floorToStep(record.roundingMinutes, breakStartCal.get(Calendar.MINUTE), false);

                            breakEndMinutes = (breakEndCal.get(Calendar.HOUR_OF_DAY) * 60)
                                    + Organization.floorToStep(record.roundingMinutes, breakEndCal.get(Calendar.MINUTE), true);

                        } else {

                            breakStartMinutes = (breakStartCal.get(Calendar.HOUR_OF_DAY) * 60) + breakStartCal.get(Calendar.MINUTE);
                            breakEndMinutes = (breakEndCal.get(Calendar.HOUR_OF_DAY) * 60) + breakEndCal.get(Calendar.MINUTE);
                        }

                        // A break crossing midnight gets its end moved to the next day.
                        if (breakEndMinutes < breakStartMinutes) {
                            breakEndMinutes += 24 * 60;
                        }

                        int breakMinutes = breakEndMinutes - breakStartMinutes;

                        // Method 1 rounds the remainder of the break length, as durationMinutes
                        // does for work spans.
                        if (record.getRoundingMethod() == 1) {
                            int hour = breakMinutes / 60;
                            int minute = breakMinutes % 60;
                            breakMinutes = (hour * 60) + Organization.floorToStep(record.roundingMinutes, minute, false);
                        }

                        AppUtil.logDebug("CalcWokingTime", "休憩(" + (idx + 1) + "):" + breakMinutes + "分");

                        //深夜時間の取扱が有効となっている場合には
                        //深夜時間に該当する休憩時間を算出する（休憩時間内に深夜時間が跨っている場合)

                        int nightBreakMinutes = 0;

                        // The night part of the break is its overlap with the night window; it is
                        // removed from breakMinutes before the overtime split, so those minutes
                        // are not counted twice.
                        if (record.isNightShiftValid()) {
                            if (breakStartMinutes < nightRange.first) {
                                if (breakEndMinutes <= nightRange.first) {
                                    nightBreakMinutes = 0;
                                } else {
                                    if (breakEndMinutes > nightRange.second) {
                                        nightBreakMinutes = nightRange.second - nightRange.first;
                                    } else {
                                        nightBreakMinutes = breakEndMinutes - nightRange.first;
                                    }
                                }
                            } else if ((breakStartMinutes >= nightRange.first) && (breakStartMinutes < nightRange.second)) {
                                // Example: night (1320, 1740) and break 1700-1800 give 1740 - 1700
                                // = 40 night minutes.
                                if (breakEndMinutes <= nightRange.second) {
                                    nightBreakMinutes = breakMinutes;
                                } else {
                                    nightBreakMinutes = nightRange.second - breakStartMinutes;
                                }
                            }
                        }

                        AppUtil.logDebug("CalcWokingTime", "深夜休憩(" + (idx + 1) + "):" + nightBreakMinutes + "分");
                        nightBreak += nightBreakMinutes;

                        // From here breakMinutes holds only the non-night part.
                        breakMinutes -= nightBreakMinutes;

                        //残業時間に該当する休憩時間を算出する

                        int remainingMinutes = 0;
                        // Overtime share of the break, only on weekdays with a cutoff that the
                        // clock-out passed; it follows the same rules as the overtime formula
                        // above.
                        if (!isHoliday(day.getTimeInMillis())) {
                            if ((-1 != cutoffMinutes) && (results.clockOut > cutoffMinutes)) {
                                if (null == nightRange) {
                                    // A break straddling the cutoff contributes only its part
                                    // after it, e.g. cutoff 1080 and break 1050-1110 give 30.
                                    if (breakStartMinutes < cutoffMinutes) {
                                        if (breakEndMinutes > cutoffMinutes) {
                                            remainingMinutes += (breakEndMinutes - cutoffMinutes);
                                        }
                                    } else if (breakStartMinutes > cutoffMinutes) {
                                        remainingMinutes += breakMinutes;
                                    }
                                } else {
                                    // With a night window the straddling share is capped at the
                                    // night start.
                                    if (breakStartMinutes < cutoffMinutes) {
                                        if (breakEndMinutes > cutoffMinutes) {
                                            if (breakEndMinutes < nightRange.first) {
                                                remainingMinutes += breakEndMinutes - cutoffMinutes;
                                            } else {
                                                remainingMinutes += (nightRange.first - cutoffMinutes);
                                            }
                                        }
                                    } else if (breakStartMinutes > cutoffMinutes) {
                                        // A break starting after the cutoff outside the night
                                        // window gives all its non-night minutes to overtime; one
                                        // starting inside the window gives only the part after
                                        // night end.
                                        if ((breakStartMinutes < nightRange.first) || (breakStartMinutes >= nightRange.second)) {
                                            remainingMinutes += breakMinutes;
                                        } else if (breakEndMinutes > nightRange.second) {
                                            remainingMinutes += (breakEndMinutes - nightRange.second);
                                        }
                                    }
                                }
                            }
                        }

                        AppUtil.logDebug("CalcWokingTime", "残業休憩(" + (idx + 1) + "):" + remainingMinutes + "分");

                        remainingBreak += remainingMinutes;
                        // The rest of the break reduces regular time; fixed and punched breaks
                        // feed the same three accumulators.
                        regularBreak += (breakMinutes - remainingMinutes);

                    }
                }

                // Only regular-time breaks are subtracted here; overtime and night breaks reduce
                // their own totals next.
                durationMinutes -= regularBreak;

                //深夜勤務時間を算出する

                results.nightMinutes = nightMinutes - nightBreak;

                //休出区分が休出の日であれば、休出時間の算出のみ行う

                if (isHoliday(day.getTimeInMillis())) {
                    // On a holiday no overtime was split off, so worked minutes less every
                    // non-night break become holiday minutes; remainingBreak can still be non-zero
                    // here from fixed breaks typed 1.
                    results.holidayMinutes = durationMinutes - remainingBreak;
                    results.holidayDays = 1;

                } else {
                    //休出区分が休出でない日 = 出勤日平日の場合

                    //残業時間を算出する
                    totalMinutes -= remainingBreak;

                    //遅刻時間を算出する
                    if (-1 != startMinutes && startMinutes < results.clockIn) {
                        // 遅刻時はこの勤務先の"所定休憩時間は固定"か

                        boolean lateBreakFixed = Organization.getInstance().getSumOfLateness() == 1;

                        AppUtil.logDebug(TAG, "遅刻固定休憩時間含まない:" + lateBreakFixed);

                        // With getSumOfLateness() equal to 1 in mode 1, fixed breaks that start
                        // within the schedule and ended by the arrival are excluded. Example:
                        // start 540, end 1080, break (720, 780), clockIn 840 give (840 - 540) - 60
                        // = 240; an arrival during the break was snapped to 780, meets the >=
                        // test, and gives 240 - 60 = 180.
                        if (lateBreakFixed) {
                            //休憩時間は固定だが、休憩時間を引く

                            int breakMinutes = 0;
                            if (1 == record.getMode()) {
                                for (int idx = 0; idx < 4; ++idx) {

                                    if (-1 != breakTypes[idx]) {

                                        Pair<Integer, Integer> currBreak = this.breaks.get(idx);
                                        if (startMinutes < currBreak.first && endMinutes > currBreak.first
                                                && results.clockIn >= currBreak.second) {

                                            int minute = (currBreak.second - currBreak.first);
                                            AppUtil.logDebug(TAG, "遅刻除外 固定休憩[" + idx + "] = " + minute + "分");
                                            breakMinutes += minute;

                                        } else {
                                            AppUtil.logDebug(TAG, "遅刻対象外 固定休憩[" + idx + "]");
                                        }
                                    }
                                }
                            }

                            // In modes 2 and 3 breakMinutes stays 0, so the full gap becomes
                            // lateness.
                            results.lateMinutes = (results.clockIn - startMinutes) - breakMinutes;

                        } else {
                            //休憩時間を引かない

                            results.lateMinutes = (results.clockIn - startMinutes);
                        }

                    }

                    //早退勤時間を算出する
                    if ((-1 != endMinutes) && (endMinutes > results.clockOut)) {
                        //早退時の「所定休憩時間固定」か否かの判断(休憩時間を商戦時間から差し引くか否かの判断)

                        boolean earlyBreakFixed = Organization.getInstance().getSumOfLeaveEarly() == 1;

                        AppUtil.logDebug(TAG, "早退固定休憩時間含まない:" + earlyBreakFixed);

                        // Mirror of lateness: with getSumOfLeaveEarly() equal to 1 in mode 1,
                        // fixed breaks that start within the schedule and not before the clock-out
                        // are excluded. Example: end 1080, break (720, 780), clockOut 700 give
                        // (1080 - 700) - 60 = 320; a clock-out inside the break was snapped to 720
                        // and also qualifies.
                        int breakMinutes = 0;

                        //休憩時間は固定だが、休憩時間含むかどうか
                        if (earlyBreakFixed) {
                            if (1 == record.getMode()) {

                                for (int idx = 0; idx < 4; ++idx) {

                                    if (-1 != breakTypes[idx]) {
                                        Pair<Integer, Integer> currBreak = this.breaks.get(idx);
                                        if (startMinutes < currBreak.first && endMinutes > currBreak.first
                                                && results.clockOut <= currBreak.first) {
                                            //休憩前に早退する場合は早退時間から休憩時間を除外する

                                            int minute = (currBreak.second - currBreak.first);
                                            AppUtil.logDebug(TAG, "除外 固定休憩[" + idx + "] = " + minute + "分");
                                            breakMinutes += minute;

                                        } else {
                                            AppUtil.logDebug(TAG, "対象外 固定休憩[" + idx + "]");
                                        }
                                    }
                                }
                            }

                            results.earlyLeaveMinutes = (endMinutes - results.clockOut) - breakMinutes;

                        } else {

                            // 休憩時間を引かない

                            results.earlyLeaveMinutes = endMinutes - results.clockOut;
                        }
                    }

                    // Weekday result: overtime net of overtime breaks, and regular duration net of
                    // overtime, night time and regular breaks.
                    results.overtimeMinutes = totalMinutes;
                    results.regularMinutes = durationMinutes;
                    results.regularDays = 1;
                }
            }
        }
        // May be null for a holiday without punches, or hold only clock times when no minutes were
        // computed.
        return results;
    }

    /**
     * Adjusts a given timeOfDay value, if this timeOfDay value objects against any defined break sets.
     */
    private int adjustToBreakEnd(int timeOfDay) {
        // Counterpart of adjustToBreakStart for clock-in: a time strictly inside a fixed break
        // moves to that break's end, e.g. (720, 780) and 750 give 780, and the first matching
        // break wins.
        Pair<Integer, Integer> bestSet = null;

        if ((null != firstBreak) && (firstBreak.first < timeOfDay) && (firstBreak.second > timeOfDay))
            bestSet = firstBreak;
        else if ((null != secondBreak) && (secondBreak.first < timeOfDay) && (secondBreak.second > timeOfDay))
            bestSet = secondBreak;
        else if ((null != thirdBreak) && (thirdBreak.first < timeOfDay) && (thirdBreak.second > timeOfDay))
            bestSet = thirdBreak;
        else if ((null != fourthBreak) && (fourthBreak.first < timeOfDay) && (fourthBreak.second > timeOfDay))
            bestSet = fourthBreak;

        return null != bestSet ? bestSet.second : timeOfDay;
    }

    /**
     * Rates an in/out pair: -1 when the pair is null or both sides are null or zero, 1 when both
     * exist and in is not after out, 0 otherwise (one side missing or in after out). A zero
     * timestamp counts as unpunched, as in calcWithBreakArray.
     */
    private int classifyPunch(Pair<Calendar, Calendar> entry) {
        if (null == entry) {
            return -1;
        }

        Calendar inTime = entry.first;
        Calendar outTime = entry.second;

        if (null != inTime && inTime.getTimeInMillis() == 0) {
            inTime = null;
        }

        if (null != outTime && outTime.getTimeInMillis() == 0) {
            outTime = null;
        }

        // If both are null, it is entirely missing
        if ((null == inTime) && (null == outTime)) {
            return -1;
        } else if ((null != inTime) && (null != outTime) &&
                (inTime.getTimeInMillis() <= outTime.getTimeInMillis())) {
            return 1;
        }

        return 0;
    }

    /**
     * Expects exactly three pairs; mode 0 or any other array length returns null.
     */
    public AttendanceTotals calculate(Calendar day, Pair<Calendar, Calendar>[] entries) {
        int mode = record.getMode();
        if (0 == mode) {
            return null;
        } else if (3 != entries.length) {
            return null;
        }

        // Determine which one to call.
        if (4 == mode) {
            // Mode 4 treats the three pairs as separate work periods.
            return calcWithFourPunches(day, entries[0], entries[1], entries[2]);

        } else {
            // Every other mode uses the first pair as clock-in/out and the other two as punched
            // breaks; mode 1 ignores those two and uses the fixed breaks instead.
            return calcWithBreakArray(day, entries[0], new Pair[]{ entries[1], entries[2] });
        }
    }

    /**
     * Returns the same WorkRecord the calculator was built with.
     */
    public WorkRecord getRule() {
        return record;
    }
}
