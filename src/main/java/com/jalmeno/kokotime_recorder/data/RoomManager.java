/*
 * Lazily created singleton that holds the current room occupancy as a RoomStore, saved as Jackson
 * JSON under key "data" in the "room" shared preferences. getInstance loads the saved store once
 * and replays it. addRecord forwards a punch to the store and then saves. resetRoom first makes
 * the store log everyone out, then replaces it with an empty store and removes the saved key. The
 * read methods only delegate to the current store.
 */
package com.jalmeno.kokotime_recorder.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalmeno.kokotime_recorder.KokotimeRecorderApplication;
import com.jalmeno.kokotime_recorder.util.AppUtil;

import java.util.List;

/**
 * 部屋内の在室状況を管理するクラス。
 */
public class RoomManager {
    private static RoomManager instance;
    private com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
    private RoomStore store;

    private RoomManager () {
    }

    /**
     * The first call also runs load, which reads SharedPreferences through the application
     * context, so that context must already exist.
     */
    public static RoomManager getInstance () {
        if (instance == null) {
            instance = new RoomManager();
            instance.load();
        }
        return instance;
    }

    /**
     * reload has to follow deserialization, because only the member history is serialized and the
     * id and seat indexes are rebuilt from it.
     */
    private void load() {
        try {
            SharedPreferences prefs = KokotimeRecorderApplication.getAppContext().getSharedPreferences("room", Context.MODE_PRIVATE);
            String data = prefs.getString("data", null);
            if (data == null) {
                store = new RoomStore();
            } else {
                store = mapper.readValue(data, RoomStore.class);
            }
            store.reload();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void save() {
        try {
            SharedPreferences prefs = KokotimeRecorderApplication.getAppContext().getSharedPreferences("room", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit;
            // An empty room removes the saved key instead of storing an empty object. If nothing
            // is stored yet, it skips the write entirely.
            if (store.isEmpty()) {
                String savedData = prefs.getString("data", null);
                if (savedData == null) {
                    return;
                }
                edit = prefs.edit().remove("data");
            } else {
                String data = mapper.writeValueAsString(store);
                edit = prefs.edit().putString("data", data);
            }
            // apply writes asynchronously, so save returns before the data reaches disk.
            edit.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long getPunchTime (String employeeId) {
        return store.getPunchTime(employeeId);
    }

    public String getEmployeeAtSeat (int seatNumber) {
        return store.getEmployeeAtSeat(seatNumber);
    }

    // 在室状況をリセットする
    public void resetRoom () {
        // Takes the day number for the current time with offset 0; this is the date written on the
        // end-marker log line.
        int day = AppUtil.getDayNumber(System.currentTimeMillis(), 0);
        // clearRoom has to run on the old store before it is replaced, because it needs the
        // present members to log their exits and upload the affected days.
        store.clearRoom(day);
        try {
            store = new RoomStore();
            SharedPreferences prefs = KokotimeRecorderApplication.getAppContext().getSharedPreferences("room", Context.MODE_PRIVATE);
            String savedData = prefs.getString("data", null);
            if (savedData != null) {
                prefs.edit().remove("data").apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * day selects the room_<day>.log file. Position 0 enters and 1 leaves; any other value is kept
     * in the history but changes nothing else.
     */
    public void addRecord (int day, int position, String id, long timestamp, int seatNumber) {
        store.recordEntry(day, position, id, timestamp, seatNumber);
        save();
    }

    // 在室している人数を取得する
    public int getPresentCount () {
        return store.getMemberCount();
    }

    // 指定したIDの人物が在室しているかを取得する
    public boolean isPresent (String employeeId) {
        return store.containsEmployee(employeeId);
    }

    public List<RoomEntry> getEntries () {
        return store.getEntries();
    }

    public boolean isEmpty () {
        return store.isEmpty();
    }
}
