// Stand-in for React Native's Arguments: maps that work on a plain JVM.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        // This gives a JavaOnlyMap, where React Native gives a WritableNativeMap.
        return new JavaOnlyMap();
    }
}
