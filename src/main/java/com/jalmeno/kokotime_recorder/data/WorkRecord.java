/*
 * Holds one day's time-clock record: start, end and overtime-approval stamps, a night-shift span,
 * four break spans, rounding settings, and a punch code, flag, notes, task and overtime mode.
 * Times are stored as long milliseconds, with -1 meaning unset. The Calendar getters convert them
 * through toCalendar, which gives null for unset values, and toString renders them through
 * formatTime. Most fields have no setter, so most values can only be set from subclasses or this
 * package. The copy constructor rebuilds every Pair for the new record.
 */
package com.jalmeno.kokotime_recorder.data;

import android.util.Pair;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 打刻時間にまつわる一連の時間は全てUTCとして扱う
 */
public class WorkRecord {
    /**
     * Hour of day at which the date rolls over; toString shows it as HH:00, so 5 prints 05:00.
     */
    protected int changeHour =0;//日付変更時限

    //打刻モード
    private static final int MODE_IDLE = 0b00;
    //打刻時間
    protected int mode = MODE_IDLE;//打刻モード
    /**
     * Rounding step in minutes. When it is above 1 and roundingMethod is 1, isNightShiftValid
     * reports the night span as unusable.
     */
    protected int roundingMinutes=0;
    protected int roundingMethod=0;//0:打刻 1:計算
    /**
     * Timestamp fields use -1 as the unset marker. hasStartTime, hasEndTime and
     * hasOvertimeApproval test for exactly -1, while toCalendar and formatTime treat any negative
     * value as unset.
     */
    protected long startTime = -1;//始業時刻
    protected long endTime = -1;//終業時刻
    protected long overtimeApprovedTime = -1;//残業承認時刻
    protected Pair<Long,Long> nightShift = Pair.create((long)-1,(long)-1);//深夜時間 from, to
    protected Pair<Long,Long> breakTime1 = Pair.create((long)-1,(long)-1);//休憩1 from, to
    protected Pair<Long,Long> breakTime2 = Pair.create((long)-1,(long)-1);//休憩2 from, to
    protected Pair<Long,Long> breakTime3 = Pair.create((long)-1,(long)-1);//休憩3 from, to
    protected Pair<Long,Long> breakTime4 = Pair.create((long)-1,(long)-1);//休憩4 from, to

    /**
     * Starts as (-1,-1), and getHourRange returns this same Pair instance.
     */
    protected Pair<Integer,Integer> hourRange = Pair.create(-1,-1);
    protected Pair<Integer,Integer> minuteRange = Pair.create(-1,-1);

    //打刻区分
    protected int code = 'A';
    //フラグ付け
    protected boolean flagged = false;

    //備考
    protected Pair<String,String> notes = Pair.create("","");
    //タスク
    protected int taskCode = 0;
    //残業申請方法
    protected int overtimeMode = 0;

    /**
     * Converts milliseconds into a UTC Calendar. Any negative value, including the -1 unset
     * marker, gives null, so callers of the Calendar getters must handle null.
     */
    public static Calendar toCalendar(long ms){
        if(ms < 0)return null;
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(ms);
        return cal;
    }

    /**
     * Splits the value into whole minutes, then into hours and remaining minutes, with no wrap at
     * 24. It reads as a time of day only for an offset within a day: 34,200,000 ms is 570 minutes,
     * which prints 09:30. Seconds are dropped.
     */
    public static String formatTime(long ms){
        if(ms < 0)return "--:--";
        long min = ms/60000;
        int hour = (int) (min / 60);
        int minute= (int) (min%60);
        String str = String.format("%02d:%02d", hour, minute);
        return str;
    }

    public WorkRecord(){
    }
    /**
     * Copies every field. Each Pair is rebuilt by unboxing its components, so every component of
     * the source Pairs must be non-null.
     */
    public WorkRecord(WorkRecord record){
        changeHour = record.changeHour;
        mode = record.mode;
        roundingMinutes = record.roundingMinutes;
        roundingMethod = record.roundingMethod;//0:打刻 1:計算

        startTime = record.startTime;//始業時刻
        endTime = record.endTime;//終業時刻
        overtimeApprovedTime = record.overtimeApprovedTime;//残業承認時刻
        nightShift = Pair.create((long) record.nightShift.first,(long) record.nightShift.second);//深夜時間 from, to
        breakTime1 = Pair.create((long) record.breakTime1.first,(long) record.breakTime1.second);//休憩1 from, to
        breakTime2 = Pair.create((long) record.breakTime2.first,(long) record.breakTime2.second);//休憩2 from, to
        breakTime3 = Pair.create((long) record.breakTime3.first,(long) record.breakTime3.second);//休憩3 from, to
        breakTime4 = Pair.create((long) record.breakTime4.first,(long) record.breakTime4.second);//休憩4 from, to

        hourRange = Pair.create((int) record.hourRange.first,(int) record.hourRange.second);
        minuteRange = Pair.create((int) record.minuteRange.first,(int) record.minuteRange.second);

        code = record.code;//打刻区分
        flagged = record.flagged;//フラグ付け
        // Notes strings are copied with new String, so the copy shares no notes Pair with the
        // source.
        notes = Pair.create(new String(record.notes.first),new String(record.notes.second));
        overtimeMode = record.overtimeMode;
        taskCode = record.taskCode;
    }
    public boolean hasEndTime(){
        if(endTime != -1)return true;
        return false;
    }
    /**
     * True for any nonzero code. Since code starts as 'A' (65), a fresh record reports that it has
     * a code.
     */
    public boolean hasCode(){
        if(code != 0)return true;
        return false;
    }

    public String toString() {
        StringBuffer builder = new StringBuffer();
        builder.append("日付変更時刻:"+String.format("%02d:00", changeHour));
        builder.append("\nまるめ:"+roundingMinutes+"分");

        // Any roundingMethod other than 0 is labeled as calculated-time rounding.
        builder.append((roundingMethod==0)?"、　まるめ方法:打刻時刻\n":"、　まるめ方法:計算時間\n");
        builder.append("始業時刻:"+formatTime(startTime)+" 終業時刻:"+formatTime(endTime)+" 残業承認時刻:"+formatTime(overtimeApprovedTime));
        builder.append("\n深夜時間:"+formatTime(nightShift.first)+"～"+formatTime(nightShift.second));
        builder.append("\n休憩(1):"+formatTime(breakTime1.first)+"～"+formatTime(breakTime1.second));
        builder.append("\n休憩(2):"+formatTime(breakTime2.first)+"～"+formatTime(breakTime2.second));
        builder.append("\n休憩(3):"+formatTime(breakTime3.first)+"～"+formatTime(breakTime3.second));
        builder.append("\n休憩(4):"+formatTime(breakTime4.first)+"～"+formatTime(breakTime4.second));
        return builder.toString();
    }

    public boolean isFlagged() {
        return flagged;
    }
    public Pair<String, String> getNotes(){
        return notes;
    }
    public int getTaskCode() {
        return taskCode;
    }
    /**
     * Values outside 0..4 are reset to MODE_IDLE in the field itself, so this getter can change
     * state.
     */
    public int getMode() {
        if(mode < 0 || 4 < mode){
            mode = MODE_IDLE;
        }
        return mode;
    }
    public int getCode() {
        return code;
    }
    public int getChangeHour() {return changeHour;}
    public void setTaskCode(int taskCode) {
        this.taskCode = taskCode;
    }
    public void setOvertimeMode(int overtimeMode){
        this.overtimeMode = overtimeMode;
    }
    public int getOvertimeMode(){
        return overtimeMode;
    }
    public Calendar getStartTime() {return toCalendar(startTime);}
    public Calendar getEndTime() {return toCalendar(endTime);}
    public Calendar getOvertimeApprovedTime() {
        return toCalendar(overtimeApprovedTime);
    }
    public int getRoundingMethod() {return roundingMethod;}
    public int getRoundingMinutes(){
        return roundingMinutes;
    }
    /**
     * Each end is converted on its own, so one side can be null while the other holds a Calendar.
     */
    public Pair<Calendar, Calendar> getNightShift() {
        return Pair.create(toCalendar(nightShift.first),toCalendar(nightShift.second));
    }
    public Pair<Calendar, Calendar> getBreakTime1() {
        return Pair.create(toCalendar(breakTime1.first),toCalendar(breakTime1.second));
    }
    public Pair<Calendar, Calendar> getBreakTime2() {
        return Pair.create(toCalendar(breakTime2.first),toCalendar(breakTime2.second));
    }
    public Pair<Calendar, Calendar> getBreakTime3() {
        return Pair.create(toCalendar(breakTime3.first),toCalendar(breakTime3.second));
    }
    public Pair<Calendar, Calendar> getBreakTime4() {
        return Pair.create(toCalendar(breakTime4.first),toCalendar(breakTime4.second));
    }
    public Pair<Integer, Integer> getHourRange() {
        return hourRange;
    }
    public Pair<Integer, Integer> getMinuteRange() {
        return minuteRange;
    }
    public boolean hasStartTime() {
        return (startTime != -1);
    }
    public boolean hasOvertimeApproval() {
        if(overtimeApprovedTime != -1) return true;
        return false;
    }
    /**
     * Valid only when both ends are present and set, and rounding does not apply to calculated
     * time. For example, roundingMinutes 15 with roundingMethod 1 returns false, while 15 with
     * method 0 returns true.
     */
    public boolean isNightShiftValid(){
        if(nightShift == null)return false;
        if(nightShift.first == null)return false;
        if(nightShift.second == null)return false;
        if(nightShift.first == -1)return false;
        if(nightShift.second == -1)return false;
        if(roundingMinutes >1 && roundingMethod == 1){
            return false;
        }
        return true;
    }
}
