/*
 * Turns each StatusBarNotification from the system into a Notification and passes that same object
 * to every listener in a static list, which activities join and leave through addListener and
 * removeListener. A removal is converted afresh, so listeners get a new object and have to match
 * it to earlier ones by fields such as key or package name rather than by identity. Fields that
 * depend on the platform level (isSecure, the large icon source, key, reply intent) are filled
 * only where the running API has them.
 */
package com.hexati.lockscreentemplate.service;

import android.app.RemoteInput;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.hexati.lockscreentemplate.callback.NotificationChangeListener;
import com.hexati.lockscreentemplate.domain.notification.Notification;
import com.hexati.lockscreentemplate.util.PlatformUtils;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each notification that the system posts or removes on to the registered listeners.
 */
public class NotificationService extends NotificationListenerService {
    /**
     * Iteration works on a snapshot, so a listener may add or remove listeners during a callback
     * without a ConcurrentModificationException. Adding one listener twice makes it called twice
     * per event; remove takes away one occurrence.
     */
    private static final List<NotificationChangeListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(NotificationChangeListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(NotificationChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification) {
        // One object for all listeners, so a listener that changes its fields changes what the
        // later ones see.
        Notification notification = toNotification(statusBarNotification);
        for (NotificationChangeListener listener : listeners) {
            listener.onNotificationPosted(notification);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification statusBarNotification) {
        Notification notification = toNotification(statusBarNotification);
        for (NotificationChangeListener listener : listeners) {
            listener.onNotificationRemoved(notification);
        }
    }

    private Notification toNotification(StatusBarNotification statusBarNotification) {
        android.app.Notification source = statusBarNotification.getNotification();
        Notification notification = new Notification();
        notification.packageName = statusBarNotification.getPackageName();
        PackageManager packageManager = getPackageManager();
        try {
            notification.appName = packageManager.getApplicationLabel(
                    packageManager.getApplicationInfo(notification.packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // An app that is not installed shows its package name, as with com.example.mail in the
            // activity test.
            notification.appName = notification.packageName;
        }
        Bundle extras = source.extras;
        // Missing extras give null rather than throwing.
        notification.title = toString(extras.getCharSequence(android.app.Notification.EXTRA_TITLE));
        notification.text = toString(extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        notification.date = statusBarNotification.getPostTime();
        // False below API 21 whatever the visibility; from 21 it is true only for
        // VISIBILITY_PUBLIC.
        notification.isSecure = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && source.visibility == android.app.Notification.VISIBILITY_PUBLIC;
        Bitmap largeIcon = source.largeIcon;
        // From API 23 the Icon replaces the older field; an Icon whose drawable is not a
        // BitmapDrawable gives no image at all, even if largeIcon was set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && source.getLargeIcon() != null) {
            Drawable drawable = source.getLargeIcon().loadDrawable(this);
            largeIcon = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        }
        if (largeIcon != null) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect.
            largeIcon.compress(Bitmap.CompressFormat.PNG, 100, png);
            notification.imageByteArray = png.toByteArray();
        }
        // Keys and reply actions (RemoteInput) both came with API 20.
        if (PlatformUtils.supportsNotificationKeys()) {
            // Stays null below API 20.
            notification.key = statusBarNotification.getKey();
            // A notification without actions is treated as having none.
            for (android.app.Notification.Action action : source.actions == null
                    ? new android.app.Notification.Action[0] : source.actions) {
                RemoteInput[] remoteInputs = action.getRemoteInputs();
                // The first action that takes remote input gives the reply intent; later ones are
                // ignored.
                if (remoteInputs != null && remoteInputs.length > 0) {
                    notification.remoteActionPendingIntent = action.actionIntent;
                    break;
                }
            }
        }
        return notification;
    }

    private static String toString(CharSequence text) {
        return text == null ? null : text.toString();
    }
}
