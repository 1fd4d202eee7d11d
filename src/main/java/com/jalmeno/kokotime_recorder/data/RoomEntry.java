/*
 * Value object for one person's stay in a room: employee id, seat, and punch-in and punch-out
 * times. Entries order by punch-in time, ascending, which RoomStore.getEntries relies on when it
 * sorts the present list. A time that was never set stays 0 and sorts first.
 */
package com.jalmeno.kokotime_recorder.data;

public class RoomEntry implements Comparable<RoomEntry>{
    private int seatNumber;
    private String employeeId;
    private long punchInTime;
    private long punchOutTime;

    @Override
    public int compareTo (RoomEntry other) {
        Long ob = other.punchInTime;
        return Long.valueOf(punchInTime).compareTo(ob);
    }

    String describe() {
        return "RoomEntryList:"+employeeId+":"+punchInTime+":"+punchOutTime+":"+seatNumber;
    }

    public void setSeatNumber(int seatNumber) {
        this.seatNumber = seatNumber;
    }

    public void setPunchInTime(long punchInTime) {
        this.punchInTime = punchInTime;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public void setPunchOutTime(long punchOutTime) {
        this.punchOutTime = punchOutTime;
    }

    public int getSeatNumber() {
        return seatNumber;
    }

    public long getPunchInTime() {
        return punchInTime;
    }

    public long getPunchOutTime() {
        return punchOutTime;
    }
}
