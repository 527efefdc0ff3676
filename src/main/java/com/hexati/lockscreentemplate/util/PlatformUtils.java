package com.hexati.lockscreentemplate.util;

import android.os.Build;

public final class PlatformUtils {
    private PlatformUtils() {
    }

    /**
     * StatusBarNotification got its key in API 20 (KITKAT_WATCH).
     */
    public static boolean supportsNotificationKeys() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH;
    }
}
