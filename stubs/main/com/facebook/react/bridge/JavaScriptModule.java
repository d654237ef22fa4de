// Stand-in for React Native's JavaScriptModule: a JS-side interface the native side calls.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
