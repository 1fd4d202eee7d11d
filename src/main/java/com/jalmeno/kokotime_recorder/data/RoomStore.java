/*
 * Tracks who is in the room. members is the full history of punch records and is the only part
 * Jackson serializes. membersById and membersBySeat index the people now present, and reload
 * rebuilds them from the history. recordEntry appends a punch, updates the indexes, appends a hex
 * line to room_<date>.log and queues that day's log for upload. When the last person leaves,
 * clearRoom writes an end marker. getEntries and the lookups read only the present indexes.
 */
package com.jalmeno.kokotime_recorder.data;

import android.util.SparseArray;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.DialogHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

@com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true)
@com.fasterxml.jackson.annotation.JsonInclude(com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL)
class RoomStore {
    private static final String TAG = "r";
    @com.fasterxml.jackson.annotation.JsonIgnore
    private Map<String, RoomMember> membersById = new HashMap<>();
    @com.fasterxml.jackson.annotation.JsonIgnore
    private SparseArray<RoomMember> membersBySeat = new SparseArray<>();
    @com.fasterxml.jackson.annotation.JsonProperty("memberList")
    private List<RoomMember> members = new ArrayList<>();

    /**
     * The file is opened in append mode, so each call adds one line. A write failure is only
     * logged, and the record then exists only in memory.
     */
    private void appendLog (RoomMember member) {
        String fileName = "room_" + member.date + ".log";
        File file = new File(AppPrefs.getInstance().getFilesDir(), fileName);
        FileWriter writer = null;
        try {
            writer = new FileWriter(file, true);
            String row = member.encode();
            writer.append(row).append("\n");
            AppUtil.logDebug(TAG, "file write:" + row);
        } catch (Exception e) {
            AppUtil.logException(e);
        } finally {
            AppUtil.closeQuietly(writer);
        }
    }

    /**
     * Runs inside the AsyncDatabase callback. It reads the whole day's log and stores it as one
     * DataItem of type 20 with id "room<date>", so date 3 gives "room3". It then posts
     * MainActivity.scheduleRegisterCheck through DialogHelper.
     */
    private void uploadRoom(int date) {
        AsyncDatabase.getInstance().withDatabase(new AsyncDatabase.DatabaseCallback() {
            @Override
            public void onResult(KokoTimeDatabase db) {
                String fileName = "room_" + date + ".log";
                File file = new File(AppPrefs.getInstance().getFilesDir(), fileName);
                if (!file.exists()) {
                    return;
                }
                FileReader reader = null;
                try {
                    JSONObject root = new JSONObject();
                    root.put("date", date);
                    root.put("uuid", AppPrefs.getInstance().getApplicationUuid());
                    JSONArray rdata = new JSONArray();
                    reader = new FileReader(file);
                    BufferedReader br = new BufferedReader(reader);
                    String line;
                    while ((line = br.readLine()) != null) {
                        AppUtil.logDebug(TAG, "file read:" + line);
                        rdata.put(line);
                    }
                    root.put("room", rdata);
                    DataItem item = new DataItem();
                    item.setDataId("room"+String.valueOf(date));
                    item.setDataType(20);
                    item.setDataJson(root.toString());
                    db.insertPostData(item);
                    DialogHelper.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.scheduleRegisterCheck();
                        }
                    });
                } catch (Exception e) {
                  AppUtil.logException(e);
                } finally {
                  AppUtil.closeQuietly(reader);
                }
            }
        });
    }

    int getMemberCount () {
        return membersById.size();
    }

    /**
     * Scans from the newest record back, so the latest punch for that id wins, whatever its
     * position. 0 means the id has no record.
     */
    long getPunchTime (String employeeId) {
        if (members.size() > 0) {
            for (int i=members.size()-1; i>=0; i--) {
                if (members.get(i).employeeId.equals(employeeId)) {
                    return members.get(i).punchTime;
                }
            }
        }
        return 0L;
    }

    /**
     * Each present member is changed in place into an exit stamped with the current time plus the
     * DialogHelper offset. These objects are the same ones held in members, so their history
     * records change too. Each exit is logged to the file of that member's own entry date. The end
     * marker goes to the file for day. The indexes are then cleared and each distinct entry date
     * is uploaded, so day itself is uploaded only if someone present entered on it.
     */
    void clearRoom (int day) {
        // 在室データをすべて退室にしておく
        long punchTime = System.currentTimeMillis() + DialogHelper.getInstance().getTimeOffset();
        AppUtil.logDebug(TAG, "room clear");
        Set<Integer> dates = new HashSet<>();
        for (RoomMember i : membersById.values()) {
            i.position = 1;
            i.punchTime = punchTime;
            appendLog(i);
            if (!dates.contains(i.date)) {
                dates.add(i.date);
            }
        }
        // 終了ステータスを追加する
        RoomMember i = new RoomMember();
        i.employeeId = "00000000000000000000000000000000";
        i.date = day;
        appendLog(i);

        membersById.clear();
        membersBySeat.clear();

        for (Integer j : dates) {
            uploadRoom(j);
        }
    }

    /**
     * The record joins members before the checks, so an entry by someone already present, or an
     * exit by someone absent, stays in the history but is neither logged nor uploaded.
     */
    void recordEntry (int date, int position, String employeeId, long punchTime, int seatNumber) {
        RoomMember item = new RoomMember();
        item.date = date;
        item.position = position;
        item.employeeId = employeeId;
        item.punchTime = punchTime;
        item.seatNumber = seatNumber;
        members.add(item);

        boolean flag = containsEmployee(employeeId);
        if (position == 0) {
            // 出勤者
            if (!flag) {
                // 在室リストに加える
                membersById.put(employeeId, item);
                if (seatNumber != 0) {
                    membersBySeat.put(seatNumber, item);
                }
                appendLog(item);
                uploadRoom(item.date);
            }
        } else if (position == 1) {
            // 退出者
            if (flag) {
                RoomMember d = membersById.get(employeeId);
                // The exit takes its date and seat from the stored entry, so it is logged to the
                // file of the day the person came in, whatever date was passed.
                item.date = d.date;
                item.seatNumber = d.seatNumber;
                membersById.remove(employeeId);
                membersBySeat.remove(d.seatNumber);
                appendLog(item);
                uploadRoom(item.date);
                // When the last person leaves, clearRoom finds no one present, so it only writes
                // the end marker to the entry date's file and uploads nothing itself.
                if (membersById.size() == 0) {
                    // すべての人が退出した、在室状況をリセットする
                    clearRoom(d.date);
                }
            }
        }
    }

    String getEmployeeAtSeat (int seatNumber) {
        RoomMember i = membersBySeat.get(seatNumber);
        return (i == null) ? null:i.employeeId;
    }

    /**
     * Returns new RoomEntry copies of the present members, sorted by punch time. That time is the
     * entry time, because only entry records are indexed.
     */
    List<RoomEntry> getEntries () {
        List<RoomEntry> entries = new ArrayList<>();
        for (RoomMember j : membersById.values()) {
            RoomEntry item = new RoomEntry();
            item.setEmployeeId(j.employeeId);
            item.setPunchInTime(j.punchTime);
            item.setSeatNumber(j.seatNumber);
            entries.add(item);
        }
        Collections.sort(entries);
        return entries;
    }

    boolean containsEmployee (String employeeId) {
        return membersById.containsKey(employeeId);
    }

    void reload () {
        membersById.clear();
        for (int i=0; i<members.size(); i++) {
            RoomMember member = members.get(i);
            String employeeId = member.employeeId;
            // Replay rule: an entry adds the id if absent, any other position removes it. A
            // repeated entry keeps the earlier one.
            if (member.position == 0) {
                if (!membersById.containsKey(employeeId)) {
                    membersById.put(employeeId, member);
                }
            } else {
                membersById.remove(employeeId);
            }
        }
        // Seats are indexed only after the replay finishes, from the final set of present members.
        // If two present people share a seat, HashMap iteration order decides which one the seat
        // returns.
        membersBySeat.clear();
        for (RoomMember j : membersById.values()) {
            int seatNumber = j.seatNumber;
            if (seatNumber != 0) {
                membersBySeat.put(seatNumber, j);
            }
        }
    }

    boolean isEmpty () {
        return membersById.size() == 0;
    }
}
