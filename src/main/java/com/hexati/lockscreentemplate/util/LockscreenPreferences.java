/*
 * The key constants are public so that settings code and tests can write the same entries that
 * these getters read, as MainActivityTest does for HIDE_CONTENT. All three getters go through
 * isEnabled, so they share one default.
 */
package com.hexati.lockscreentemplate.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The lock screen's switches, kept in the app's default SharedPreferences; each is off until set.
 */
public final class LockscreenPreferences {
    public static final String HIDE_CONTENT = "hide_content";
    public static final String SMS_QUICK = "sms_quick";
    public static final String QUICK_REPLY = "quick_reply";

    private LockscreenPreferences() {
    }

    public static boolean isHideContentEnabled(Context context) {
        return isEnabled(context, HIDE_CONTENT);
    }

    public static boolean isSmsQuickEnabled(Context context) {
        return isEnabled(context, SMS_QUICK);
    }

    public static boolean isQuickReplyEnabled(Context context) {
        return isEnabled(context, QUICK_REPLY);
    }

    private static boolean isEnabled(Context context, String key) {
        // A key already stored with a non-boolean value makes getBoolean throw ClassCastException
        // instead of returning false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }
}
