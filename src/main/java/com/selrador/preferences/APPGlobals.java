/*
 * Holds process-wide string settings in one static Properties table, with typed getters that trim
 * the stored text and fall back to a default when the key is absent. Values exist only once
 * setValue has stored them.
 */
package com.selrador.preferences;

import java.util.Properties;

public class APPGlobals {
	private static Properties mGlobalConfig = new Properties();

	private APPGlobals() {
	}

	public static String getValue(String key) {
		return mGlobalConfig.getProperty(key);
	}

	public static void setValue(String key, String value) {
		mGlobalConfig.setProperty(key, value);
	}

	/**
	 * Boolean.valueOf yields false for any text other than "true" in any letter case.
	 */
	public static boolean getBooleanValue(String key, boolean defaultValue) {
		return getValue(key) == null ? defaultValue : Boolean
				.valueOf(getValue(key).trim());
	}

	/**
	 * A stored value that is not an integer makes Integer.valueOf throw NumberFormatException.
	 */
	public static int getIntValue(String key, int defaultValue) {
		return getValue(key) == null ? defaultValue : Integer
				.valueOf(getValue(key).trim());
	}

	public static String getStringValue(String key) {
		return getValue(key) == null ? null : getValue(key).trim();
	}
}
