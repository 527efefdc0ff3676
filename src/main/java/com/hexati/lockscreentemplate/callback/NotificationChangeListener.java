/*
 * NotificationService calls each registered listener once per posted or removed notification,
 * passing the converted Notification.
 */
package com.hexati.lockscreentemplate.callback;

import com.hexati.lockscreentemplate.domain.notification.BaseNotification;

public interface NotificationChangeListener {
    void onNotificationPosted(BaseNotification notification);

    void onNotificationRemoved(BaseNotification notification);
}
