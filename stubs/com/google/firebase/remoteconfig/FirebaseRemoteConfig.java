/*
 * Stand-in for Firebase Remote Config, which no registry here serves. The server is the address in
 * the system property firebase.remoteconfig.url (a file: URL, or an http URL on this machine),
 * which serves key=value lines. Fetched values stay pending until activateFetched().
 */
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final String LAST_FETCH = "firebase_remote_config_last_fetch";
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private Map<String, String> pending;

    /**
     * The real getInstance needs an initialised default FirebaseApp and throws
     * IllegalStateException without one; this stub makes an instance with no setup.
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** Reads the entries of a defaultsMap XML resource of the app. */
    public void setDefaults(int resourceId) {
        try (XmlResourceParser parser = application().getResources().getXml(resourceId)) {
            String key = null;
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    defaults.put(key, parser.getText().trim());
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Can't read the defaults " + resourceId, e);
        }
    }

    /**
     * Succeeds at once while the last successful fetch, which the app's preferences keep, is
     * younger than cacheExpirationSeconds; else reads the server on a thread of its own.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application());
        if (preferences.contains(LAST_FETCH)
                && System.currentTimeMillis() - preferences.getLong(LAST_FETCH, 0) < cacheExpirationSeconds * 1000) {
            source.setResult(null);
            return source.getTask();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = System.getProperty("firebase.remoteconfig.url");
                try {
                    if (url == null) {
                        // Fails the task, where the real library reads from the Firebase backend
                        // and needs no such setting.
                        throw new IllegalStateException("firebase.remoteconfig.url is not set");
                    }
                    Map<String, String> values = new HashMap<>();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                            new URL(url).openStream(), StandardCharsets.UTF_8))) {
                        for (String line; (line = reader.readLine()) != null; ) {
                            int separator = line.indexOf('=');
                            if (separator > 0) {
                                values.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
                            }
                        }
                    }
                    synchronized (FirebaseRemoteConfig.this) {
                        pending = values;
                    }
                    preferences.edit().putLong(LAST_FETCH, System.currentTimeMillis()).apply();
                    source.setResult(null);
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        }).start();
        return source.getTask();
    }

    /** Makes the pending values the active ones; false when none were pending. */
    public synchronized boolean activateFetched() {
        if (pending == null) {
            return false;
        }
        active.clear();
        active.putAll(pending);
        pending = null;
        return true;
    }

    /**
     * Takes the application by reflection on ActivityThread, where the real class gets its context
     * from the FirebaseApp.
     */
    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application to read from", e);
        }
    }
}
