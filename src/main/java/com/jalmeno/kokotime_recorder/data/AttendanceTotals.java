/*
 * Holds one set of attendance figures, nearly all in minutes, plus counts of days and missing
 * data, and turns them into text. add sums another set field by field so that daily figures can be
 * rolled up into totals. The static helpers render minutes as "HH:MM" or as decimal hours, and
 * show zero or negative input as blank or as zeros. toString builds a multi-line Japanese report
 * that treats -1 as an unknown time.
 */
package com.jalmeno.kokotime_recorder.data;

public class AttendanceTotals {
    public int clockIn = 0;         // 出勤時刻（分単位）
    public int clockOut = 0;        // 退勤時刻（分単位）
    public int lateMinutes = 0;     // 遅刻時間（分単位）
    public int earlyLeaveMinutes = 0; // 早退時間（分単位）
    public int regularMinutes = 0;  // 通常勤務時間（分単位）
    public int overtimeMinutes = 0; // 残業勤務時間（分単位）
    public int nightMinutes = 0;    // 深夜勤務時間（分単位）
    public int holidayMinutes = 0;  // 休日勤務時間（分単位）
    public int regularDays = 0;     // 通常勤務日数
    public int holidayDays = 0;     // 休日勤務日数
    public int missingDataCount = 0;// データ欠損数
    public int absentDays = 0;      // 欠勤日数

    /**
     * Splits minutes into hours and minutes, so 125 gives "02:05". Hours do not wrap at 24, so
     * 1500 gives "25:00", which is why this also serves for durations in toString. -1 prints
     * dashes.
     */
    private static String formatClock(int value) {
        if (value == -1) {
            return "--:--";
        }
        int h = value / 60;
        int m = value % 60;
        return String.format("%02d:%02d", h, m);
    }

    /**
     * Prints minutes as hours with two decimals, so 90 gives "1.50". The decimal separator follows
     * the default locale used by String.format.
     */
    private static String formatHours(int value) {
        if (value == -1) {
            return "-.--";
        }
        return String.format("%.2f", value / 60.0f);
    }

    /**
     * Zero and negative counts print as an empty string, so a table shows a blank cell instead of
     * 0.
     */
    public static String formatCount(int i) {
        if (i <= 0) {
            return "";
        }
        return String.valueOf(i);
    }

    /**
     * Uses the same "HH:MM" split as formatClock but returns blank for zero or less, so 75 gives
     * "01:15" and 0 gives "".
     */
    public static String formatDuration(int i) {
        if (i <= 0) {
            return "";
        }
        int hh = i / 60;
        int mm = i % 60;
        return  String.format("%02d:%02d", hh, mm);
    }

    /**
     * Prints hours with six decimals, so 90 gives "1.500000". Zero or less gives the fixed zero
     * text, not a blank.
     */
    public static String formatDecimalHours(int i) {
        if (i <= 0) {
            return "0.000000";
        }
        return String.format("%.6f", i / 60.0f);
    }

    /**
     * Works like formatDecimalHours, except that zero or less gives an empty string.
     */
    public static String formatDecimalHoursOrEmpty(int i) {
        if (i <= 0) {
            return "";
        }
        return String.format("%.6f", i / 60.0f);
    }

    /**
     * Adds every field of the argument, clock times included, so summed clockIn and clockOut are
     * totals of minutes, not times of day. A null argument throws NullPointerException.
     */
    public void add(AttendanceTotals total) {
        clockIn += total.clockIn;
        clockOut += total.clockOut;
        lateMinutes += total.lateMinutes;
        earlyLeaveMinutes += total.earlyLeaveMinutes;
        regularMinutes += total.regularMinutes;
        overtimeMinutes += total.overtimeMinutes;
        nightMinutes += total.nightMinutes;
        holidayMinutes += total.holidayMinutes;
        regularDays += total.regularDays;
        holidayDays += total.holidayDays;
        missingDataCount += total.missingDataCount;
        absentDays += total.absentDays;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer()
                .append("出社時刻:" + formatClock(clockIn)).append(" 退社時刻:" + formatClock(clockOut))
                .append("\n遅刻:" + formatHours(lateMinutes)).append(" 早退:" + formatHours(earlyLeaveMinutes))
                .append("\n通常勤務時間:" + formatHours(regularMinutes) + "=(" + formatClock(regularMinutes) + ")").append(" 残業勤務時間:" + formatHours(overtimeMinutes) + "=(" + formatClock(overtimeMinutes) + ")")
                .append("\n深夜勤務時間:" + formatHours(nightMinutes) + "=(" + formatClock(nightMinutes) + ")").append(" 休日勤務時間:" + formatHours(holidayMinutes) + "=(" + formatClock(holidayMinutes) + ")")
                .append("\n通常勤務日数:" + regularDays).append(" 休日勤務日数:" + holidayDays).append(" 欠勤日数:" + absentDays)
                .append("\nデータ欠損数:" + missingDataCount);
        return sb.toString();
    }
}
