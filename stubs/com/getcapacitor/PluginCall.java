/* Stand-in for the Capacitor Android bridge (not served as a jar here): a small working bridge. */
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONObject;

/** One call from the page: its options, and the answer sent back by resolve or reject. */
public class PluginCall {
    private final Bridge bridge;
    private final String callbackId;
    private final JSONObject data;

    public PluginCall(Bridge bridge, String callbackId, JSONObject data) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.data = data == null ? new JSONObject() : data;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public JSONObject getData() {
        return data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String name) {
        return getBoolean(name, null);
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Integer getInt(String name) {
        return getInt(name, null);
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        // Any number is cut to an int here, so 2.9 gives 2, whereas Capacitor returns the default
        // for a value that is not an Integer.
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : defaultValue;
    }

    public JSONArray getArray(String name) {
        return data.optJSONArray(name);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        bridge.answer(callbackId, true, result);
    }

    public void reject(String message) {
        JSObject error = new JSObject();
        error.put("message", message);
        bridge.answer(callbackId, false, error);
    }
}
