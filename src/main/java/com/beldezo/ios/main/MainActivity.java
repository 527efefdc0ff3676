/*
 * Fills the lock screen from a NotificationAdapter that onCreate hooks to the list, to the
 * wallpaper view and to NotificationService's static listener list, where it stays until onDestroy
 * removes it. Posts and removals from the system reach the adapter straight from the service. Taps
 * on a row come back here through NotificationActionListener as onOpen or onDelete.
 */
package com.beldezo.ios.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.beldezo.ios.helpers.ads.service.SynchroniseFirebaseRemoteService;
import com.beldezo.ios.main.ui.notification.NotificationAdapter;
import com.hexati.lockscreentemplate.domain.notification.BaseNotification;
import com.hexati.lockscreentemplate.service.NotificationService;
import com.romi.lockscreen.ios11.R;

/**
 * The lock screen: the notifications that NotificationService hands on, over the wallpaper that
 * their rows blur. Starting it also starts the remote config sync.
 */
public class MainActivity extends Activity implements NotificationAdapter.NotificationActionListener {
    /**
     * Shared by the scroll listener, the service registration and onDelete, so it is set before
     * any of them can run.
     */
    private NotificationAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The activity goes in twice: as the Context and as the NotificationActionListener that
        // gets onOpen and onDelete.
        adapter = new NotificationAdapter(this, this);
        adapter.setBlurredView(findViewById(R.id.wallpaper));
        RecyclerView list = findViewById(R.id.notification_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Rows move over the wallpaper while scrolling, so the blurred backgrounds drawn
                // from their window position are redrawn on each scroll step.
                adapter.invalidateBlurs();
            }
        });
        NotificationService.addListener(adapter);
        startService(new Intent(this, SynchroniseFirebaseRemoteService.class));
    }

    @Override
    protected void onDestroy() {
        // The listener list is static, so without this it would keep the adapter and keep calling
        // it after the activity is gone.
        NotificationService.removeListener(adapter);
        super.onDestroy();
    }

    @Override
    public void onOpen(BaseNotification notification) {
        // Null when the package has no launcher activity or is not installed; the tap then does
        // nothing.
        Intent launch = getPackageManager().getLaunchIntentForPackage(notification.packageName);
        if (launch != null) {
            startActivity(launch);
        }
    }

    @Override
    public void onDelete(BaseNotification notification) {
        // Only the row goes; nothing here cancels the notification in the system.
        adapter.onNotificationRemoved(notification);
    }
}
