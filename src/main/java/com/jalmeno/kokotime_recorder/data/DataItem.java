/*
 * Holds a keyed, typed JSON payload with an id, sorted by its numeric key, and serializes it to a
 * JSONObject under the names dataKey, dataId, dataType and dataJson.
 */
package com.jalmeno.kokotime_recorder.data;

import org.json.JSONException;
import org.json.JSONObject;

public class DataItem implements Comparable<DataItem> {
    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    private String dataId;
    private String dataJson;
    private int dataType;

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getDataJson() {
        return dataJson;
    }

    @Override
    public int compareTo(DataItem obj) {
        // Long comparison orders items by ascending key without the overflow that subtracting two
        // longs could cause.
        return Long.valueOf(this.key).compareTo(obj.key);
    }

    public void setDataJson(String dataJson) {
        this.dataJson = dataJson;
    }

    private long key;

    public long getKey() {
        return key;
    }

    public int getDataType() {
        return dataType;
    }

    public DataItem(long key, String dataId, int dataType, String dataJson) {
        this.key = key;
        this.dataId = dataId;
        this.dataType = dataType;
        this.dataJson = dataJson;
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject data = new JSONObject();
        data.put("dataKey", key);
        data.put("dataId", dataId);
        data.put("dataType", dataType);
        data.put("dataJson", dataJson);
        return data;
    }

    /**
     * Leaves key at 0 and the id and JSON null until the setters are called.
     */
    public DataItem() {

    }
}
