/*
 * Drive MainActivity end to end under Robolectric. Notifications come in either through a real
 * NotificationService converting StatusBarNotifications or straight into the NotificationAdapter,
 * and the rows the RecyclerView lays out are read back column by column by view ID. Every change
 * is followed by settle(), since the list shows updates only after the main looper has run. The
 * cases cover replacement by key, replacement by package where keys do not exist, removal of reply
 * messages, and how a bound row shows hidden content, the reply button, time and icon.
 */
package com.beldezo.ios.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldezo.ios.helpers.ads.service.SynchroniseFirebaseRemoteService;
import com.beldezo.ios.main.ui.notification.NotificationAdapter;
import com.hexati.lockscreentemplate.domain.notification.BaseNotification;
import com.hexati.lockscreentemplate.domain.notification.Notification;
import com.hexati.lockscreentemplate.domain.notification.ReplyMessageNotification;
import com.hexati.lockscreentemplate.service.NotificationService;
import com.hexati.lockscreentemplate.util.LockscreenPreferences;
import com.romi.lockscreen.ios11.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so that tearDown can destroy the activity, which removes its adapter from
     * NotificationService's static list; otherwise adapters from earlier tests would keep
     * receiving posts.
     */
    private ActivityController<MainActivity> controller;
    private RecyclerView list;

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void showsPostedNotificationsAndActsOnThem() {
        // Chat gets a label and a launcher entry, so its app name resolves to Chat and the open
        // tap finds a launch intent; mail is not installed, so its name falls back to the package
        // name.
        installApp("com.example.chat", "Chat");
        MainActivity activity = start();
        // onCreate's startService is recorded, not run, so this only checks which service was
        // asked for.
        assertEquals(SynchroniseFirebaseRemoteService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // A real service whose callbacks, called by hand, convert the notifications and pass them
        // to the activity's adapter through the static listener list.
        NotificationService service = Robolectric.setupService(NotificationService.class);
        // An action with a RemoteInput is what gives the notification a reply intent, which the
        // row shows as Reply.
        android.app.Notification.Action reply = new android.app.Notification.Action.Builder(null, "Reply", replyIntent())
                .addRemoteInput(new RemoteInput.Builder("text").build()).build();
        // The 4x4 large icon becomes imageByteArray, so this row has an image and the mail row has
        // none.
        StatusBarNotification chat = statusBarNotification("com.example.chat", 1, builder("Anna", "Hi there")
                .setLargeIcon(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)).addAction(reply));
        StatusBarNotification mail = statusBarNotification("com.example.mail", 2, builder("Bob", "Lunch?"));
        service.onNotificationPosted(chat);
        service.onNotificationPosted(mail);
        settle();
        assertEquals(Arrays.asList("Anna", "Bob"), column(R.id.notification_title_text_view));
        assertEquals(Arrays.asList("Chat", "com.example.mail"), column(R.id.notification_app_name_text_view));
        assertEquals(Arrays.asList("Hi there", "Lunch?"), column(R.id.notification_text_text_view));
        assertEquals(Arrays.asList("Reply", "Open"), column(R.id.notification_open));
        // The row with an image is expected to hide its icon view, keeping its space, and the row
        // without one to show it.
        assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE), Arrays.asList(icon(0).getVisibility(), icon(1).getVisibility()));

        // The service converts this removal into a new object, so the adapter has to find Bob's
        // row by its fields.
        service.onNotificationRemoved(mail);
        settle();
        assertEquals(Arrays.asList("Anna"), titles());

        // Chat has a launcher entry, so onOpen gets a launch intent and the started activity is
        // recorded.
        list.getChildAt(0).findViewById(R.id.notification_open).performClick();
        assertEquals("com.example.chat", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        list.getChildAt(0).findViewById(R.id.notification_delete).performClick();
        settle();
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void sameKeyReplacesInPlaceAndNewKeyAppends() {
        start();
        // The third post has key a again, so it replaces the first row where it stands rather than
        // being added at the end.
        post(notification("a", "p1", "first"), notification("b", "p1", "second"), notification("a", "p1", "first again"));
        assertEquals(Arrays.asList("first again", "second"), titles());
        // Two rows from the same app each have their own stable ID.
        for (int i = 0; i < 2; i++) {
            // Both rows are from p1, so their IDs have to differ by more than the package for each
            // lookup to land on its own position.
            assertEquals(i, list.findViewHolderForItemId(list.getAdapter().getItemId(i)).getAdapterPosition());
        }
    }

    @Test
    public void withoutKeysTheSamePackageReplacesAndIsRemoved() {
        start();
        // Saved so the finally block can put it back.
        int sdk = Build.VERSION.SDK_INT;
        // KITKAT is 19, below 20, so supportsNotificationKeys() is false during these calls; the
        // notifications have null keys as well.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try {
            post(notification(null, "p1", "first"), notification(null, "p2", "second"), notification(null, "p1", "third"));
            // p1's third post replaced its first at position 0.
            assertEquals(Arrays.asList("third", "second"), titles());
            // Found by package alone, since its title differs from the row it removes.
            remove(notification(null, "p1", "any"));
        } finally {
            // Restored even when an assertion fails, so later tests see the real SDK level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(Arrays.asList("second"), titles());
    }

    @Test
    public void replyRemovalLeavesTheNotificationOfTheSameKey() {
        start();
        // Shares key k and package p1 with the Notification posted next, yet gets a row of its
        // own.
        ReplyMessageNotification reply = new ReplyMessageNotification();
        reply.key = "k";
        reply.packageName = "p1";
        reply.title = "reply";
        post(notification("k", "p1", "notification"), reply);
        assertEquals(Arrays.asList("notification", "reply"), titles());

        // Removing the reply leaves the Notification with the same key, and only removing a
        // Notification takes that row away, so removal tells the two types apart.
        remove(reply);
        assertEquals(Arrays.asList("notification"), titles());
        remove(notification("k", "p1", "any"));
        assertEquals(new ArrayList<String>(), titles());
    }

    @Test
    public void boundRowShowsHiddenContentReplyTimeAndIcon() {
        // Written before start(), so the switch is already on when the rows are first bound.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(LockscreenPreferences.HIDE_CONTENT, true).commit();
        start();
        Notification message = notification("a", "p1", "message");
        message.remoteActionPendingIntent = replyIntent();
        // These bytes are not a valid PNG.
        message.imageByteArray = "message".getBytes();
        Notification secure = notification("b", "p2", "secure");
        secure.isSecure = true;
        // Two hours back, so the expected time text reads 2 hours ago, while the other row, posted
        // now, reads Just now.
        secure.date = System.currentTimeMillis() - 2 * DateUtils.HOUR_IN_MILLIS;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        secure.imageByteArray = png.toByteArray();
        post(message, secure);

        // With content hidden, row 0 shows the hidden text, while the row with isSecure set still
        // shows its own text.
        assertEquals(Arrays.asList("Content hidden", "secure text"), column(R.id.notification_text_text_view));
        assertEquals(Arrays.asList("Reply", "Open"), column(R.id.notification_open));
        assertEquals(Arrays.asList("Just now", "2 hours ago"), column(R.id.notification_time_text_view));
        // Row 0 is expected to show the message drawable, while row 1, whose bytes are a real PNG,
        // hides its icon view.
        assertEquals(R.drawable.message, shadowOf(icon(0).getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, icon(1).getVisibility());

        // The same rows, rebound to notifications with no reply action and no image.
        post(notification("a", "p1", "plain"), notification("b", "p2", "plain"));
        // Same keys, so the same rows are rebound, and what the first binding set has to be reset:
        // Reply goes back to Open and the hidden icon shows again.
        assertEquals(Arrays.asList("Open", "Open"), column(R.id.notification_open));
        // p1 is not installed, so the expected icon is the platform default app icon.
        assertEquals(android.R.drawable.sym_def_app_icon, shadowOf(icon(0).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, icon(1).getVisibility());
    }

    private MainActivity start() {
        // setup() creates, starts, resumes and shows the activity, so the list has laid out its
        // rows before any check.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        list = controller.get().findViewById(R.id.notification_list);
        return controller.get();
    }

    /**
     * Goes straight to the adapter, past NotificationService, so key and the other fields are set
     * here by hand.
     */
    private void post(BaseNotification... notifications) {
        for (BaseNotification notification : notifications) {
            ((NotificationAdapter) list.getAdapter()).onNotificationPosted(notification);
        }
        settle();
    }

    private void remove(BaseNotification notification) {
        ((NotificationAdapter) list.getAdapter()).onNotificationRemoved(notification);
        settle();
    }

    /** Runs the adapter's tasks, its 200 ms refresh and the list's animations. */
    private static void settle() {
        // Moves the looper clock on by a second, so delayed tasks and animations in that window
        // run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * App name equals the package, and the text is the title plus " text", which 619 relies on.
     */
    private static Notification notification(String key, String packageName, String title) {
        Notification notification = new Notification();
        notification.key = key;
        notification.packageName = packageName;
        notification.appName = packageName;
        notification.title = title;
        notification.text = title + " text";
        notification.date = System.currentTimeMillis();
        return notification;
    }

    private List<String> titles() {
        return column(R.id.notification_title_text_view);
    }

    /**
     * Reads only the children laid out, in screen order; these lists are short enough to show
     * every row.
     */
    private List<String> column(int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private ImageView icon(int row) {
        return list.getChildAt(row).findViewById(R.id.notification_icon_image_view);
    }

    /**
     * getApplicationLabel reads the nonLocalizedLabel, and getLaunchIntentForPackage finds the
     * MAIN/LAUNCHER entry added for this package.
     */
    private static void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.nonLocalizedLabel = label;
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = "Main";
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.installPackage(info);
        packageManager.addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
    }

    private static PendingIntent replyIntent() {
        // Newer platform levels reject a PendingIntent created without a mutability flag.
        return PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 0, new Intent("reply"), PendingIntent.FLAG_IMMUTABLE);
    }

    private static android.app.Notification.Builder builder(String title, String text) {
        // This Builder constructor with a channel ID needs API 26.
        return new android.app.Notification.Builder(RuntimeEnvironment.getApplication(), "channel")
                .setContentTitle(title).setContentText(text);
    }

    private static StatusBarNotification statusBarNotification(String packageName, int id,
                                                               android.app.Notification.Builder builder) {
        // The key comes from user, package, ID, tag and UID, so IDs 1 and 2 give the two
        // notifications different keys.
        return new StatusBarNotification(packageName, packageName, id, null, 0, 0, builder.build(),
                Process.myUserHandle(), null, System.currentTimeMillis());
    }
}
