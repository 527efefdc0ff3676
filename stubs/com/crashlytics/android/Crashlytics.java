/*
 * Stand-in for Crashlytics, which no registry here serves: it keeps the custom keys that a crash
 * report would carry, and sends nothing.
 */
package com.crashlytics.android;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Crashlytics {
    private static final Map<String, Object> KEYS = new ConcurrentHashMap<>();

    public static void setInt(String key, int value) {
        KEYS.put(key, value);
    }

    public static void setString(String key, String value) {
        KEYS.put(key, value);
    }

    public static void setBool(String key, boolean value) {
        KEYS.put(key, value);
    }
}
