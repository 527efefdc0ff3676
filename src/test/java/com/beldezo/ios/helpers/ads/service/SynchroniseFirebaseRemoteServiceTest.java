/*
 * Start SynchroniseFirebaseRemoteService under Robolectric, wait until it stops itself, then
 * compare what it logged under the tag Firebase. The server is picked by the system property
 * firebase.remoteconfig.url, which the FirebaseRemoteConfig stub reads: one test points it at a
 * temporary properties file, the other leaves it unset so the fetch fails.
 */
package com.beldezo.ios.helpers.ads.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SynchroniseFirebaseRemoteServiceTest {

    @After
    public void clearServer() {
        // A system property outlives the test, so without this the failure test could find the
        // file URL left by the other.
        System.clearProperty("firebase.remoteconfig.url");
    }

    @Test
    public void fetchFromTheServerSucceedsAndStops() throws Exception {
        File server = File.createTempFile("remote-config", ".properties");
        server.deleteOnExit();
        Files.write(server.toPath(), "welcome_message=Hello\n".getBytes());
        System.setProperty("firebase.remoteconfig.url", server.toURI().toString());

        // Exact order: one value was read from the file, and success is logged twice.
        assertEquals("[onStartCommand, remote, getRemoteData: 1, success, success]", startAndLog().toString());
    }

    @Test
    public void fetchWithoutAServerFailsAndStops() throws Exception {
        List<String> log = startAndLog();

        assertTrue(log.toString(), log.contains("failure"));
        assertTrue(log.toString(), !log.contains("success"));
    }

    /** Starts the service, waits until it has stopped itself and returns what it logged. */
    private static List<String> startAndLog() throws InterruptedException {
        // startCommand(0, 1) passes flags 0 and start ID 1, as for a first start.
        ShadowService service = shadowOf(Robolectric.buildService(SynchroniseFirebaseRemoteService.class)
                .create().startCommand(0, 1).get());
        // Polls at most 100 times 50 ms, about 5 s, idling the main looper so callbacks posted
        // there from the fetch thread can run.
        for (int i = 0; i < 100 && !service.isStoppedBySelf(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(service.isStoppedBySelf());
        List<String> messages = new ArrayList<>();
        // Only messages under the tag Firebase count; logs under other tags are dropped.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Firebase")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
