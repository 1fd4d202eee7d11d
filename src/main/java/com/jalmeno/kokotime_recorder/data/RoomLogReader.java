/*
 * Rebuilds the list of stays from one room log, the hex lines that RoomStore appends to
 * room_<id>.log in the app files directory. Each line is decoded into a RoomMember. An entry
 * record opens a RoomEntry and keeps it in a map until the matching exit record fills in its
 * punch-out time. An exit with no open entry becomes a RoomEntry with only a punch-out time.
 * Entries come back in file order, a missing file gives an empty list, and the end marker written
 * by RoomStore.clearRoom becomes an entry holding only its id.
 */
package com.jalmeno.kokotime_recorder.data;

import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoomLogReader {
    private static final String TAG = "t";
    private final int roomId;

    public RoomLogReader (int roomId) {
        this.roomId = roomId;
    }

    public List<RoomEntry> loadEntries () {
        // ログデータを読み込んでエントリーリストを出力する
        List<RoomEntry> entries = new ArrayList<>();
        String fileName = "room_" + roomId + ".log";
        File file = new File(AppPrefs.getInstance().getFilesDir(), fileName);
        if (!file.exists()) {
            return entries;
        }
        // Holds the stays that are still open, keyed by employee id. An id is removed once its
        // exit is read, so a later entry for the same person starts a new RoomEntry.
        Map<String, RoomEntry> members = new HashMap<>();
        FileReader reader = null;
        try {
            reader = new FileReader(file);
            BufferedReader br = new BufferedReader(reader);
            String line;
            while ((line = br.readLine()) != null) {
                AppUtil.logDebug(TAG, "file read:" + line);
                RoomMember item = new RoomMember();
                item.decode(line);
                AppUtil.logDebug(TAG, item.describe());
                String employeeId = item.employeeId;
                // Matches the end-marker id written by RoomStore.clearRoom. It is checked first,
                // so the marker never opens or closes a stay.
                if ("00000000000000000000000000000000".equals(employeeId)) {
                    // 終了データ
                    RoomEntry e = new RoomEntry();
                    e.setEmployeeId(employeeId);
                    entries.add(e);
                    AppUtil.logDebug(TAG, e.describe());
                } else if (members.containsKey(employeeId)) {
                    RoomEntry e = members.get(employeeId);
                    // A second entry record for an id that is still open overwrites its punch-in
                    // time and seat; it does not add a new RoomEntry.
                    if (item.position == 0) {
                        e.setPunchInTime(item.punchTime);
                        e.setSeatNumber(item.seatNumber);
                    } else {
                        e.setPunchOutTime(item.punchTime);
                        members.remove(employeeId);
                    }
                    AppUtil.logDebug(TAG, e.describe() + " Update");
                } else {
                    // 新規追加
                    RoomEntry e = new RoomEntry();
                    e.setEmployeeId(employeeId);
                    if (item.position == 0) {
                        e.setPunchInTime(item.punchTime);
                        e.setSeatNumber(item.seatNumber);
                        members.put(employeeId, e);
                    } else {
                        e.setPunchOutTime(item.punchTime);
                    }
                    entries.add(e);
                    AppUtil.logDebug(TAG, e.describe() + " Entry");
                }
            }
        } catch (Exception e) {
            AppUtil.logException(e);
        } finally {
            // Only the FileReader is closed; the BufferedReader wraps it and holds no file handle
            // of its own.
            AppUtil.closeQuietly(reader);
        }

        return entries;
    }
}
