// Stand-in for React Native's JavaOnlyArray: an array over org.json.
package com.facebook.react.bridge;

import org.json.JSONArray;
import org.json.JSONObject;

public class JavaOnlyArray implements ReadableArray {
    final JSONArray mValues;

    public JavaOnlyArray(JSONArray values) {
        mValues = values;
    }

    @Override
    public int size() {
        return mValues.length();
    }

    @Override
    public boolean isNull(int index) {
        return mValues.isNull(index);
    }

    @Override
    public String getString(int index) {
        return mValues.isNull(index) ? null : mValues.optString(index);
    }

    @Override
    public int getInt(int index) {
        return mValues.optInt(index);
    }

    @Override
    public ReadableMap getMap(int index) {
        JSONObject map = mValues.optJSONObject(index);
        return map == null ? null : new JavaOnlyMap(map);
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
