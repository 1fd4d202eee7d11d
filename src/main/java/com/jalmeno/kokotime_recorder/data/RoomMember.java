/*
 * One punch record: date, position (0 for enter and 1 for leave, as RoomStore uses them), employee
 * id, punch time and seat. The Jackson annotations persist it inside RoomStore's member list.
 * encode and decode produce the 32-byte hex line used in the room log files. date is not part of
 * that line, because the file name carries it.
 */
package com.jalmeno.kokotime_recorder.data;

import com.jalmeno.kokotime_recorder.util.HexUtil;

import java.nio.ByteBuffer;

@com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true)
@com.fasterxml.jackson.annotation.JsonInclude(com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL)
class RoomMember {
    @com.fasterxml.jackson.annotation.JsonProperty("date")
    int date;
    @com.fasterxml.jackson.annotation.JsonProperty("employeeId")
    String employeeId;
    @com.fasterxml.jackson.annotation.JsonProperty("pos")
    int position;
    @com.fasterxml.jackson.annotation.JsonProperty("punchTime")
    long punchTime;
    @com.fasterxml.jackson.annotation.JsonProperty("seatNumber")
    int seatNumber;

    String describe () {
        return "RoomMember:"+employeeId+":"+position+":"+punchTime+":"+seatNumber;
    }

    /**
     * Reads big-endian fields in order: a 4-byte position, a 16-byte id, an 8-byte time and a
     * 4-byte seat, which is 4+16+8+4 = 32 bytes. Input that converts to more than 32 bytes does
     * not fit the buffer and throws.
     */
    void decode (String data) {
        ByteBuffer mbuffer = ByteBuffer.allocate(32);
        mbuffer.put(HexUtil.fromHex(data));
        mbuffer.flip();
        position = mbuffer.getInt();
        byte[] eid = new byte[16];
        mbuffer.get(eid);
        employeeId = HexUtil.toHex(eid);
        punchTime = mbuffer.getLong();
        seatNumber = mbuffer.getInt();
    }

    /**
     * Writes the same layout that decode reads. employeeId has to convert to 16 bytes for decode
     * to read the same fields back.
     */
    String encode () {
        ByteBuffer mbuffer = ByteBuffer.allocate(32);
        mbuffer.putInt(position);
        mbuffer.put(HexUtil.fromHex(employeeId));
        mbuffer.putLong(punchTime);
        mbuffer.putInt(seatNumber);
        return HexUtil.toHex(mbuffer.array());
    }
}
