/*
 * Feeds a RecyclerView with a mixed list: notification objects show as rows with open and delete
 * buttons, and String entries show as rows that bind nothing. Posted and removed notifications
 * arrive through the change-listener callbacks, which post add or remove tasks to a Handler so
 * that items is changed on that handler's thread, in arrival order. Adds and package-based
 * removals schedule a full refresh 200 ms later, while key-based removals notify the exact
 * position at once. Bound notification holders are collected in holders so invalidateBlurs can
 * redraw their blur layers, and clicks are passed on to the NotificationActionListener.
 */
package com.beldezo.ios.main.ui.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.hexati.lockscreentemplate.callback.NotificationChangeListener;
import com.hexati.lockscreentemplate.domain.notification.BaseNotification;
import com.hexati.lockscreentemplate.domain.notification.Notification;
import com.hexati.lockscreentemplate.domain.notification.ReplyMessageNotification;
import com.hexati.lockscreentemplate.util.LockscreenPreferences;
import com.hexati.lockscreentemplate.util.PlatformUtils;
import com.beldezo.ios.main.ui.settings.prefs.AppSettings;
import com.beldezo.ios.main.ui.view.BlurringRelaltiveLayout;
import com.beldezo.ios.main.ui.view.CircularImageView;
import com.beldezo.ios.main.ui.view.TextViewWithFont;
import com.beldezo.ios.main.ui.view.blur.BlurItem;
import com.beldezo.ios.main.util.AppIconProvider;
import com.romi.lockscreen.ios11.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements NotificationChangeListener {
    private final Context context;
    private NotificationActionListener listener;
    /**
     * Read once in the constructor, so a change to the hide-content preference only applies to
     * adapters created afterwards.
     */
    private boolean hideSecureContent;
    /**
     * Holds BaseNotification objects and String entries, and getItemViewType throws for any other
     * type, so nothing else may be added.
     */
    private List<Object> items = new ArrayList<>();
    /**
     * Filled on each notification bind and emptied at the start of every add task, so a holder
     * that is rebound several times appears several times.
     */
    private List<NotificationViewHolder> holders = new ArrayList<>();
    boolean updatePending = false;
    private final Object lock = new Object();
    /**
     * Created without a Looper, so it posts to the looper of the thread that constructs the
     * adapter, and all add, remove and refresh tasks run there.
     */
    private final Handler handler = new Handler();
    /**
     * Posted by scheduleRefresh, and every post runs, so several changes within 200 ms each lead
     * to their own full rebind.
     */
    private final Runnable refreshRunnable = new Runnable() {
        public void run() {
            notifyDataSetChanged();
        }
    };

    private View blurredView;
    /**
     * Counts the remove tasks this adapter has run and is reported as a crash-report key. It
     * counts every callback, including those that matched no item.
     */
    private int removedCount = 0;
    /**
     * The most recently created notification holder, replaced each time a type-1 view is inflated.
     */
    public NotificationViewHolder latestHolder;

    /**
     * bind passes the current value to each row's blur layout, so rows bound before this call keep
     * the older view until they are rebound.
     */
    public void setBlurredView(ImageView blurredView) {
        this.blurredView = blurredView;
    }

    public NotificationAdapter(Context context, NotificationActionListener listener) {
        this.context = context;
        this.listener = listener;
        this.hideSecureContent = LockscreenPreferences.isHideContentEnabled(context.getApplicationContext());
        // Stable IDs let RecyclerView match rows to items across notifyDataSetChanged calls by
        // using getItemId.
        this.setHasStableIds(true);

        removedCount = 0;
        Log.e("NotificationRecyclerA", "NotificationRecyclerAdapter: " + Integer.toString(removedCount));
        Crashlytics.setInt("NotificationsRemoved", removedCount);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // Type 1 inflates the notification layout chosen in app settings, so changing that setting
        // only affects holders created afterwards. Type 0 inflates the fixed row used for String
        // entries.
        if (viewType == 1) {
            final int layoutId = AppSettings.getInstance().getNotificationLayoutId();
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            Log.e("NotificationRecyclerA", "onCreateViewHolder: " + context.getResources().getResourceEntryName(layoutId));
            Crashlytics.setInt("LayoutID", layoutId);
            Crashlytics.setString("LayoutName", context.getResources().getResourceEntryName(layoutId));

            latestHolder = new NotificationViewHolder(view);
            return latestHolder;
        } else if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_facebook_view_holder, parent, false);
            return new FacebookViewHolder(view);
        }

        throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int viewType = getItemViewType(position);

        // The click listeners capture the notification bound at this position, and rebinding the
        // holder replaces them with listeners for the new item.
        if (viewType == 1) {
            try {
                final BaseNotification notification = (BaseNotification) items.get(position);
                ((NotificationViewHolder) holder).bind(notification);
                ((NotificationViewHolder) holder).deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.e("NotificationRecyclerA", "onClick: deleteButton");
                        listener.onDelete(notification);
                    }
                });
                ((NotificationViewHolder) holder).openButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("NotificationRecyclerA", "onClick: openButton");
                        listener.onOpen(notification);
                    }
                });
                // Added on every bind, even for a holder already in the list, so invalidateBlurs
                // may invalidate one holder more than once until the next add task clears the
                // list.
                holders.add((NotificationViewHolder) holder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (viewType == 0) {
            ((FacebookViewHolder) holder).bind();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // BaseNotification maps to 1 and String to 0, the same values that onCreateViewHolder and
        // onBindViewHolder switch on.
        if (items.get(position) instanceof BaseNotification) {
            return 1;
        } else if (items.get(position) instanceof String) {
            return 0;
        } else {
            throw new RuntimeException("there is no type that matches the type " + items.get(position).getClass().getSimpleName() + " + make sure your using types correctly");
        }
    }

    public void invalidateBlurs() {
        // Only reaches holders bound since the last add task, because AddNotificationTask clears
        // the list.
        for (NotificationViewHolder holder : holders) {
            if (holder != null)
                holder.invalidateBlur();
        }
    }

    @Override
    public long getItemId(int position) {

        // Notifications get the hash of their class, key and package name, so that two from the
        // same app differ and a replacement with the same key keeps its ID. String items get 0.
        // Stable IDs are enabled in the constructor.
        Object item = items.get(position);
        // Only Notification and ReplyMessageNotification carry a key. Any other BaseNotification
        // is hashed with a null key, so two such items of one class from one package share an ID.
        String key = item instanceof Notification ? ((Notification) item).key
                : item instanceof ReplyMessageNotification ? ((ReplyMessageNotification) item).key : null;
        return item instanceof BaseNotification ? Objects.hash(item.getClass(), key, ((BaseNotification) item).packageName) : 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void scheduleRefresh() {
        // Each call posts another delayed run. For example, two adds 50 ms apart trigger
        // notifyDataSetChanged at 200 ms and again at 250 ms.
        handler.postDelayed(refreshRunnable, 200L);
    }

    public interface NotificationActionListener {
        void onOpen(BaseNotification notification);

        void onDelete(BaseNotification notification);
    }

    public class NotificationViewHolder extends RecyclerView.ViewHolder implements BlurItem {

        public final View contentView;
        public final LinearLayout actionContent;
        public final TextViewWithFont openButton;
        public final TextViewWithFont deleteButton;
        private final BlurringRelaltiveLayout blurView;
        private final TextView titleText;
        private final TextView timeText;
        private final TextView bodyText;
        private final TextView appNameText;
        private final CircularImageView iconCircle;
        private final ImageView iconImage;
        private BaseNotification notification;


        public NotificationViewHolder(View view) {
            super(view);
            blurView = view.findViewById(R.id.blurring_view_noti);
            iconCircle = view.findViewById(R.id.notification_icon_image_view_circle);
            iconImage = view.findViewById(R.id.notification_icon_image_view);
            titleText = view.findViewById(R.id.notification_title_text_view);
            timeText = view.findViewById(R.id.notification_time_text_view);
            bodyText = view.findViewById(R.id.notification_text_text_view);
            appNameText = view.findViewById(R.id.notification_app_name_text_view);
            contentView = view.findViewById(R.id.main_notification_content);
            actionContent = view.findViewById(R.id.action_notification_content);
            openButton = view.findViewById(R.id.notification_open);
            deleteButton = view.findViewById(R.id.notification_delete);
        }

        public void invalidateBlur() {
            blurView.invalidate();
        }

        /**
         * True for a Notification that carries a remote-input pending intent and for every
         * ReplyMessageNotification. The open button then reads as reply.
         */
        private boolean hasReplyAction(BaseNotification notification) {
            if (notification instanceof Notification) {
                return ((Notification) notification).remoteActionPendingIntent != null;
            } else return notification instanceof ReplyMessageNotification;
        }

        private void bind(final BaseNotification notification) {
            // Sets the blur source again on every bind, so a recycled holder picks up the
            // adapter's current blurred view.
            blurView.setBlurredView(blurredView);
            this.notification = notification;
            if (hasReplyAction(this.notification)) {
                openButton.setText(context.getResources().getText(R.string.reply));
            } else {
                openButton.setText(R.string.open);
            }
            titleText.setText(notification.getTitle());
            Log.e("NotificationRecyclerA", "title: " + notification.getTitle());
            appNameText.setText(notification.appName);
            timeText.setText(formatTime(notification.date));
            // With hide-content on, only notifications whose isSecure flag is false have their
            // body replaced by the placeholder text.
            if (hideSecureContent && !notification.isSecure) {
                bodyText.setText(R.string.secure_notification_message);
            } else {
                bodyText.setText(notification.text);
            }

            // The bytes are read as text first. The text "null" falls back to the app icon,
            // "message" shows the built-in message drawable, and anything else is decoded as a
            // bitmap into the circular view. A recycled row starts from both views shown and no bitmap.
            iconImage.setVisibility(View.VISIBLE);
            iconCircle.setVisibility(View.VISIBLE);
            iconCircle.setImageDrawable(null);
            if (notification.imageByteArray != null) {

                // Decoded with the platform default charset, so only a byte array whose text is
                // exactly "null" or "message" takes the special branches.
                String imageText = new String(notification.imageByteArray);
                if (!imageText.equals("null")) {

                    if (imageText.equals("message")) {

                        /*Set visibility for imageview and draw*/
                        iconImage.setVisibility(View.VISIBLE);
                        iconImage.setImageResource(R.drawable.message);

                        iconCircle.setVisibility(View.INVISIBLE);

                    } else {
                        // decodeByteArray returns null for bytes it cannot decode. That leaves the
                        // circular view empty while the plain icon stays hidden.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(notification.imageByteArray, 0, notification.imageByteArray.length);
                        iconCircle.setImageBitmap(bitmap);
                        iconImage.setVisibility(View.INVISIBLE);
                    }
                } else {
                    iconImage.setImageDrawable(AppIconProvider.getAppIcon(notification.packageName, iconImage.getContext()));
                }
            } else {
                iconImage.setImageDrawable(AppIconProvider.getAppIcon(notification.packageName, iconImage.getContext()));
            }
        }

        private String formatTime(long time) {
            // Anything up to one minute old, or dated in the future, shows the just-now string.
            // For example, a time 300,000 ms ago passes the check and is formatted at minute
            // resolution as a relative span such as five minutes ago, while 30,000 ms ago does not
            // pass.
            if (System.currentTimeMillis() - time > DateUtils.MINUTE_IN_MILLIS) {
                return (String) DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
                        DateUtils.MINUTE_IN_MILLIS);
            } else {
                return itemView.getContext().getResources().getString(R.string.just_now);
            }
        }

        public BaseNotification getNotification() {
            return notification;
        }

        @Override
        public float getActionWidth() {
            // Width of the action area, as required by the blur item contract. It is 0 until the
            // row has been laid out.
            return actionContent.getWidth();
        }
    }

    @Override
    public void onNotificationPosted(BaseNotification notification) {
        // Queued rather than applied directly, so getItemCount still reports the old list until
        // the task runs.
        handler.post(new AddNotificationTask(notification));
    }

    @Override
    public void onNotificationRemoved(BaseNotification notification) {
        handler.post(new RemoveNotificationTask(notification));
    }

    public boolean hasNoNotifications() {
        // Counts String entries as well, so a list holding only String rows is reported as not
        // empty.
        synchronized (lock) {
            return this.items.isEmpty();
        }
    }

    public class FacebookViewHolder extends RecyclerView.ViewHolder {
        public FacebookViewHolder(View itemView) {
            super(itemView);
        }


        /**
         * Binds nothing, so a String row shows only what its inflated layout contains.
         */
        public void bind() {
        }
    }


    private class AddNotificationTask implements Runnable {

        private final BaseNotification notification;

        public AddNotificationTask(BaseNotification notification) {
            this.notification = notification;
        }

        public void run() {

            boolean exists = false;
            int i = 0;

            // Emptied before the list changes. The full refresh scheduled below rebinds the
            // visible rows, which adds their holders back.
            holders.clear();

            // With keys, a post replaces the first item of the same class that has an equal key,
            // and otherwise it is appended. An item of the other class is never matched, even if
            // its key is equal.
            if (PlatformUtils.supportsNotificationKeys()) {

                if (PlatformUtils.supportsNotificationKeys()) {
                    int index = 0;
                    for (Object notificationObject : items) {
                        if (!items.isEmpty() && notificationObject instanceof Notification && notification instanceof Notification) {
                            if (((Notification) notification).key.equals(((Notification) notificationObject).key)) {
                                exists = true;
                            }
                        } else if (!items.isEmpty() && notificationObject instanceof ReplyMessageNotification
                                && notification instanceof ReplyMessageNotification
                                && ((ReplyMessageNotification) notification).key.equals(((ReplyMessageNotification) notificationObject).key)) {
                            exists = true;
                        }
                        if (exists) {
                            // i keeps the index of the first match, and the loop breaks there so
                            // later items with the same key are left untouched.
                            i = index;
                            break;
                        }
                        index++;
                    }
                }
                // Both branches schedule a full refresh rather than a position-specific notify, so
                // the change appears after 200 ms.
                if (!exists) {
                    items.add(notification);
                    scheduleRefresh();
                } else {
                    items.set(i, notification);
                    scheduleRefresh();
                }

            } else {
                // Without keys, every item from the same package is replaced by the posted
                // notification, since no break ends the loop. For example, items [A from x, B from
                // y, C from x] plus D from x give [D, B, D], and a notification from a package
                // with no match is appended.
                boolean wasSet = false;
                for (int index = 0; index < items.size(); index++) {
                    if (notification.packageName.equals(((BaseNotification) items.get(index)).packageName)) {
                        items.set(index, notification);
                        wasSet = true;
                        scheduleRefresh();
                    }
                }
                if (!wasSet) {
                    items.add(notification);
                    scheduleRefresh();
                }
            }
        }
    }

    private class RemoveNotificationTask implements Runnable {
        private final BaseNotification notification;

        public RemoveNotificationTask(BaseNotification notification) {
            this.notification = notification;
        }

        public void run() {
            // Counted before the null check, so a null notification still raises the crash-report
            // count.
            removedCount = removedCount + 1;
            Log.e("NotificationRecyclerA", "onNotificationRemoved: " + Integer.toString(removedCount));
            Crashlytics.setBool("SmsQuick", LockscreenPreferences.isSmsQuickEnabled(context));
            Crashlytics.setBool("QuickReply", LockscreenPreferences.isQuickReplyEnabled(context));
            Crashlytics.setInt("NotificationsRemoved", removedCount);
            if (notification != null) {

                // Without keys, only the first item from the same package is removed, and the view
                // refreshes after the 200 ms delay.
                if (!PlatformUtils.supportsNotificationKeys()) {
                    for (int i = 0; i < items.size(); i++) {
                        if (!((BaseNotification) items.get(i)).packageName.equals(notification.packageName))
                            continue;
                        items.remove(i);
                        scheduleRefresh();
                        break;
                    }
                } else {

                    // A removed Notification matches either a ReplyMessageNotification or a
                    // Notification item by comparing key and package name. The first match is
                    // removed and its position is notified at once, with no delayed refresh.
                    if (notification instanceof Notification) {

                        String notificationKey = ((Notification) notification).key;
                        String notificationPackageName = notification.packageName;

                        for (int i = 0; i < items.size(); i++) {
                            // This test lets every BaseNotification through and skips String
                            // entries before the cast.
                            if (items.get(i) instanceof Notification || items.get(i) instanceof BaseNotification) {

                                BaseNotification item = (BaseNotification) items.get(i);
                                if (item instanceof ReplyMessageNotification) {
                                    if (((ReplyMessageNotification) item).key.equals(notificationKey) && item.packageName.equals(notificationPackageName)) {
                                        items.remove(i);
                                        notifyItemRemoved(i);
                                        break;
                                    }
                                } else if (item instanceof Notification) {
                                    if (((Notification) item).key.equals(notificationKey) && item.packageName.equals(notificationPackageName)) {
                                        items.remove(i);
                                        notifyItemRemoved(i);
                                        break;
                                    }
                                }
                            }
                        }
                    } else if (notification instanceof ReplyMessageNotification) {

                        // A removed ReplyMessageNotification only matches ReplyMessageNotification
                        // items with the same key and package. Any other BaseNotification type
                        // that reaches this task removes nothing.
                        String notificationKey = ((ReplyMessageNotification) notification).key;
                        String notificationPackageName = notification.packageName;

                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i) instanceof Notification || items.get(i) instanceof BaseNotification) {

                                BaseNotification item = (BaseNotification) items.get(i);
                                if (item instanceof ReplyMessageNotification) {
                                    if (((ReplyMessageNotification) item).key.equals(notificationKey) && item.packageName.equals(notificationPackageName)) {
                                        items.remove(i);
                                        notifyItemRemoved(i);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
