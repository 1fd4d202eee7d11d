/*
 * Builds the DataItem that carries this terminal's sync request. Its id is the application UUID
 * and its type is 12. Its JSON payload bundles the UUID, terminal name, room-mode flag, admin
 * password, PIN and last sync config from AppPrefs and Organization. Any failure while building is
 * logged and null is returned, so callers must check for null.
 */
package com.jalmeno.kokotime_recorder.data;

import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncRequestBuilder {

    /**
     * org.json's put removes a key whose value is null, so settings that are unset are simply
     * absent from the payload.
     */
    private String buildPayload () throws JSONException {
        JSONObject root = new JSONObject();
        root.put("uuid", AppPrefs.getInstance().getApplicationUuid());
        root.put("name", AppPrefs.getInstance().getSubscriptionTerminalName());
        root.put("room", AppPrefs.getInstance().isSubscriptionAppMode());
        root.put("pass", Organization.getInstance().getAdminPass());
        root.put("pin", AppPrefs.getInstance().getSubscriptionPinCode());
        root.put("sync", AppPrefs.getInstance().getLastSubscriptionConfig());
        return root.toString();
    }

    public DataItem buildRequest() {
        DataItem item = null;
        try {
            item = new DataItem();
            item.setDataId(AppPrefs.getInstance().getApplicationUuid());
            item.setDataType(12);
            item.setDataJson(buildPayload());
        } catch (Exception e) {
            AppUtil.logException(e);
            item = null;
        }
        return item;
    }
}
