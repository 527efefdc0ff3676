package com.hexati.lockscreentemplate.domain.notification;

/**
 * What the lock screen shows of one notification. date is the post time in ms; imageByteArray
 * holds the image as PNG bytes, or null for none.
 */
public class BaseNotification {
    public String packageName;
    public String appName;
    public String title;
    public String text;
    public long date;
    public boolean isSecure;
    public byte[] imageByteArray;

    public String getTitle() {
        return title;
    }
}
