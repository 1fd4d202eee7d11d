package com.jalmeno.kokotime_recorder.data;

import android.util.Pair;

import java.util.Calendar;

/**
 * Working-time rules of the organization (the same settings WorkRecord keeps); times are UTC millis, -1 is unset.
 */
public class OrganizationBase {
    protected int dateEdge = 0;
    protected int totalise = 0;
    protected int roundUpDown = 0;
    protected int roundWay = 0;
    protected long startTimeAtWork = -1;
    protected long endTimeAtWork = -1;
    protected long overtimeStart = -1;
    protected Pair<Long, Long> lateNight = Pair.create(-1L, -1L);
    protected Pair<Long, Long> fixedRest1 = Pair.create(-1L, -1L);
    protected Pair<Long, Long> fixedRest2 = Pair.create(-1L, -1L);
    protected Pair<Long, Long> fixedRest3 = Pair.create(-1L, -1L);
    protected Pair<Long, Long> fixedRest4 = Pair.create(-1L, -1L);
    protected Pair<Integer, Integer> flexWork1 = Pair.create(-1, -1);
    protected Pair<Integer, Integer> flexWork2 = Pair.create(-1, -1);
    protected int weeklyHoliday = 65;
    protected boolean nationalHoliday = false;
    protected Pair<String, String> holidays = Pair.create("", "");
    protected int leaveEarlyType = 0;
    protected int latenessType = 0;

    public OrganizationBase() {
    }

    public OrganizationBase(OrganizationBase o) {
        dateEdge = o.dateEdge;
        totalise = o.totalise;
        roundUpDown = o.roundUpDown;
        roundWay = o.roundWay;
        startTimeAtWork = o.startTimeAtWork;
        endTimeAtWork = o.endTimeAtWork;
        overtimeStart = o.overtimeStart;
        lateNight = Pair.create(o.lateNight.first, o.lateNight.second);
        fixedRest1 = Pair.create(o.fixedRest1.first, o.fixedRest1.second);
        fixedRest2 = Pair.create(o.fixedRest2.first, o.fixedRest2.second);
        fixedRest3 = Pair.create(o.fixedRest3.first, o.fixedRest3.second);
        fixedRest4 = Pair.create(o.fixedRest4.first, o.fixedRest4.second);
        flexWork1 = Pair.create(o.flexWork1.first, o.flexWork1.second);
        flexWork2 = Pair.create(o.flexWork2.first, o.flexWork2.second);
        weeklyHoliday = o.weeklyHoliday;
        nationalHoliday = o.nationalHoliday;
        holidays = Pair.create(o.holidays.first, o.holidays.second);
        leaveEarlyType = o.leaveEarlyType;
        latenessType = o.latenessType;
    }

    private static Pair<Calendar, Calendar> toRange(Pair<Long, Long> r) {
        return Pair.create(WorkRecord.toCalendar(r.first), WorkRecord.toCalendar(r.second));
    }

    public int getDateEdge() { return dateEdge; }
    public int getTotalise() { return totalise; }
    public int getRoundUpDown() { return roundUpDown; }
    public int getRoundWay() { return roundWay; }
    public Calendar getStartTimeValue() { return WorkRecord.toCalendar(startTimeAtWork); }
    public Calendar getEndTimeValue() { return WorkRecord.toCalendar(endTimeAtWork); }
    public Calendar getOvertimeValue() { return WorkRecord.toCalendar(overtimeStart); }
    public Pair<Calendar, Calendar> getLateNightRange() { return toRange(lateNight); }
    public Pair<Calendar, Calendar> getFixedRest1() { return toRange(fixedRest1); }
    public Pair<Calendar, Calendar> getFixedRest2() { return toRange(fixedRest2); }
    public Pair<Calendar, Calendar> getFixedRest3() { return toRange(fixedRest3); }
    public Pair<Calendar, Calendar> getFixedRest4() { return toRange(fixedRest4); }
    public Pair<Integer, Integer> getFlexWork1() { return flexWork1; }
    public Pair<Integer, Integer> getFlexWork2() { return flexWork2; }
    public int getWeeklyHoliday() { return weeklyHoliday; }
    public boolean getNationalHoliday() { return nationalHoliday; }
    public Pair<String, String> getHolidays() { return holidays; }
    public int getSumOfLeaveEarly() { return leaveEarlyType; }
    public int getSumOfLateness() { return latenessType; }
}
