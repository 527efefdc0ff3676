/*
 * Fetches remote configuration values when the service is started and stops the service once the
 * fetch finishes. onStartCommand calls fetchRemoteConfig, which installs the XML defaults, starts
 * a fetch with a one-hour cache window and registers completion, failure and success listeners. On
 * success the completion listener activates the fetched values, and in both outcomes it calls
 * stopSelf. fetchState is written both by the method and by that listener.
 */
package com.beldezo.ios.helpers.ads.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.romi.lockscreen.ios11.R;

public class SynchroniseFirebaseRemoteService extends Service {
    // 0 after a successful fetch, 1 while a fetch is pending, 2 after a failed one
    private int fetchState;
    private FirebaseRemoteConfig remoteConfig;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("Firebase", "onStartCommand");

        fetchRemoteConfig();
        // START_NOT_STICKY keeps the system from recreating the service if it is killed before the
        // fetch completes, so a new start command is needed to fetch again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private int fetchRemoteConfig() {
        Log.e("Firebase", "remote");
        try {
            remoteConfig = FirebaseRemoteConfig.getInstance();
            remoteConfig.setDefaults(R.xml.remote_config_defaults);
            if (remoteConfig != null) {
                fetchState = 1;
                // The argument is the cache expiration in seconds, so a fetch within 3600 seconds
                // of the last successful one may be answered from cached values rather than the
                // server.
                remoteConfig.fetch(3600)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    Log.e("Firebase", "success");
                                    remoteConfig.activateFetched();
                                    fetchState = 0;
                                    stopSelf();
                                } else {
                                    stopSelf();
                                    fetchState = 2;
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e("Firebase", "failure", e);
                    }
                }).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.e("Firebase", "success");
                    }
                });
            }
            Log.e("Firebase", "getRemoteData: " + fetchState);
            // The completion listener runs only after the task finishes, so this returns the state
            // as it stood when the listeners were registered. onStartCommand ignores the value
            // either way.
            return fetchState;
        } catch (NullPointerException e) {
            Log.e("Firebase", "NullPointerException", e);
            return 2;
        }
    }

}
