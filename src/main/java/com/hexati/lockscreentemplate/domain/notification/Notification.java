package com.hexati.lockscreentemplate.domain.notification;

import android.app.PendingIntent;

/**
 * A notification posted by another app. remoteActionPendingIntent is the intent of its reply
 * action, or null when it has none.
 */
public class Notification extends BaseNotification {
    public String key;
    public PendingIntent remoteActionPendingIntent;
}
