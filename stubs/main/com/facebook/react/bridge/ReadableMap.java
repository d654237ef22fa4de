// Stand-in for React Native's ReadableMap.
package com.facebook.react.bridge;

/**
 * Unlike React Native's ReadableMap, it has no getBoolean, getDouble, getArray or getType.
 */
public interface ReadableMap {
    boolean hasKey(String name);

    boolean isNull(String name);

    int getInt(String name);

    String getString(String name);

    ReadableMap getMap(String name);

    ReadableMapKeySetIterator keySetIterator();
}
