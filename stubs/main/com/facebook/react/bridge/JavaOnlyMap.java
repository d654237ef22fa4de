// Stand-in for React Native's JavaOnlyMap: a map over org.json, printable as JSON.
package com.facebook.react.bridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class JavaOnlyMap implements WritableMap {
    final JSONObject mValues;

    public JavaOnlyMap() {
        this(new JSONObject());
    }

    public JavaOnlyMap(JSONObject values) {
        mValues = values;
    }

    /** JSON text of a value passed to JavaScript: maps, arrays, strings, numbers, booleans, null. */
    public static String toJson(Object value) {
        Object json = toJsonValue(value);
        return json instanceof String ? JSONObject.quote((String) json) : String.valueOf(json);
    }

    static Object toJsonValue(Object value) {
        if (value instanceof JavaOnlyMap) return ((JavaOnlyMap) value).mValues;
        if (value instanceof JavaOnlyArray) return ((JavaOnlyArray) value).mValues;
        if (value instanceof Object[]) {
            JSONArray array = new JSONArray();
            for (Object item : (Object[]) value) array.put(toJsonValue(item));
            return array;
        }
        Object json = JSONObject.wrap(value);
        return json == null ? JSONObject.NULL : json;
    }

    @Override
    public boolean hasKey(String name) {
        return mValues.has(name);
    }

    @Override
    public boolean isNull(String name) {
        return mValues.isNull(name);
    }

    @Override
    public int getInt(String name) {
        // A missing or non-numeric key gives 0 here, where React Native's JavaOnlyMap casts the
        // stored value and throws.
        return mValues.optInt(name);
    }

    @Override
    public String getString(String name) {
        // Non-string values come back as their text here rather than failing a cast, as they would
        // in React Native.
        return mValues.isNull(name) ? null : mValues.optString(name);
    }

    @Override
    public ReadableMap getMap(String name) {
        JSONObject map = mValues.optJSONObject(name);
        return map == null ? null : new JavaOnlyMap(map);
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        final Iterator<String> keys = mValues.keys();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            @Override
            public String nextKey() {
                return keys.next();
            }
        };
    }

    @Override
    public void putString(String key, String value) {
        put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        put(key, value);
    }

    private void put(String key, Object value) {
        try {
            mValues.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
