// Stand-in for React Native's JavaOnlyArray: an array over org.json.
package com.facebook.react.bridge;

import org.json.JSONArray;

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
    public String getString(int index) {
        // A non-string element comes back as text here, where React Native's cast throws.
        return mValues.isNull(index) ? null : mValues.optString(index);
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
