package com.hexati.lockscreentemplate.domain.notification;

/**
 * A message that can be answered from the lock screen, identified by the key of the notification
 * it came with.
 */
public class ReplyMessageNotification extends BaseNotification {
    public String key;
}
