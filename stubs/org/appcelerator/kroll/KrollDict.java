/*
 * Stand-in for the Titanium SDK's KrollDict (the SDK is not served by any registry): the
 * dictionary a script hands to native code, with only the accessors this project calls.
 */
package org.appcelerator.kroll;

import java.util.HashMap;
import java.util.Map;

public class KrollDict extends HashMap<String, Object> {

    public KrollDict() {
        super();
    }

    public KrollDict(Map<? extends String, ?> map) {
        super(map);
    }

    /** The value as a string, or null when absent. */
    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public int getInt(String key) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public String optString(String key, String defaultValue) {
        return containsKey(key) && get(key) != null ? getString(key) : defaultValue;
    }

    public int optInt(String key, int defaultValue) {
        return containsKey(key) && get(key) != null ? getInt(key) : defaultValue;
    }

    public boolean optBoolean(String key, boolean defaultValue) {
        return containsKey(key) && get(key) != null ? getBoolean(key) : defaultValue;
    }
}
