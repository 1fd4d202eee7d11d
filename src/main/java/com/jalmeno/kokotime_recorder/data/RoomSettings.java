/*
 * Plain holder for a room's name, capacity and code, with no checks in its accessors. An unset
 * capacity is 0 and unset strings are null.
 */
package com.jalmeno.kokotime_recorder.data;

public class RoomSettings {
    private String name;
    private int capacity;
    private String code;

    public String getName() {
        return name;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
