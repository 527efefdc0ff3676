/*
 * One shared instance gives the fixed layout resource that each notification row is inflated from.
 */
package com.beldezo.ios.main.ui.settings.prefs;

import com.romi.lockscreen.ios11.R;

public class AppSettings {
    private static final AppSettings INSTANCE = new AppSettings();

    public static AppSettings getInstance() {
        return INSTANCE;
    }

    public int getNotificationLayoutId() {
        return R.layout.recycler_notification_view_holder;
    }
}
