// Stand-in for Capacitor's PluginCall: one call from the web layer, its arguments and its answer.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class PluginCall {
    /** Where the answer goes: the web layer (here the console or a test). */
    public interface Results {
        void resolve(PluginCall call, JSObject data);

        void reject(PluginCall call, String message, String code);
    }

    private final String pluginId;
    private final String methodName;
    private final JSObject data;
    private final Results results;

    /**
     * Answers go to the given Results, not to the web view as in Capacitor.
     */
    public PluginCall(String pluginId, String methodName, JSObject data, Results results) {
        this.pluginId = pluginId;
        this.methodName = methodName;
        this.data = data;
        this.results = results;
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getMethodName() {
        return methodName;
    }

    public JSObject getData() {
        return data;
    }

    public boolean hasOption(String name) {
        return data.has(name);
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name) {
        return getInt(name, null);
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public Double getDouble(String name) {
        return getDouble(name, null);
    }

    /** A JSON number of any kind (0 and 1 arrive as integers). */
    public Double getDouble(String name, Double defaultValue) {
        Object value = data.opt(name);
        // Any Number is taken here, a Long too, unlike Capacitor, which converts only Double,
        // Float and Integer and gives the default for other types.
        return value instanceof Number ? (Double) ((Number) value).doubleValue() : defaultValue;
    }

    public Boolean getBoolean(String name) {
        return getBoolean(name, null);
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSArray getArray(String name) {
        return getArray(name, null);
    }

    public JSArray getArray(String name, JSArray defaultValue) {
        Object value = data.opt(name);
        if (!(value instanceof JSONArray)) return defaultValue;
        try {
            return new JSArray(value.toString());
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public void resolve() {
        results.resolve(this, null);
    }

    public void resolve(JSObject data) {
        results.resolve(this, data);
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, String code) {
        results.reject(this, message, code);
    }
}
