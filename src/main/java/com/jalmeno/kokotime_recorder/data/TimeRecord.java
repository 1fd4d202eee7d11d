/*
 * Plain mutable holder for a time span: kind (starting at 0), start and end times, an enabled flag
 * and a name. The other fields start at the Java defaults 0, false and null, and nothing checks
 * how start and end relate.
 */
package com.jalmeno.kokotime_recorder.data;

public class TimeRecord {
    private int kind = 0;

    public long getStartTime() {
        return startTime;
    }

    private long startTime;
    private long endTime;
    private boolean enabled;
    private String name;

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getKind() {
        return kind;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
