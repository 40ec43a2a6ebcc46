/*
 * Turns push data maps into Android notifications. Incoming pushes and local texts both enter
 * dispatch: data with a picture is first fetched as a bitmap, other data is posted straight to the
 * main looper, and a builder then picks the text, title, channel, tap target and actions from the
 * "type" key. The type-to-id mapping in notificationId gives both the notification id and the
 * PendingIntent request codes, so a later push of a fixed-id type replaces the earlier one. Pushes
 * without a type take ids from a shared counter, while cancel and cancelAll act through the system
 * notification manager.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.messaging.RemoteMessage;

import ordering.OrderManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import analytics.Analytics;

import helpers.ScreenUtils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.provider.push_provider.internal.service.ChatNotifyService;
import ru.zenrenix.taxophone.provider.push_provider.internal.service.ChatUtilService;
import ru.zenrenix.taxophone.provider.push_provider.internal.service.SendRequestFromNotifyService;
import ru.zenrenix.taxophone.view.activities.load.PushActivity;

import push.AppPushSettings;

/**
 * Класс для отображения пуш-уведомлений
 */
public class PushNotifier {

    /**
     * Ids for pushes whose type is unknown or absent, kept apart from the fixed per-type ids in
     * notificationId.
     */
    private static class NotificationIds {

        /**
         * Shared by every push whose type matches none of the known cases, so each such push
         * replaces the previous one, whatever its type string.
         */
        private static final int OTHER_TYPE = 4;

        // Счётчик идентификаторов для пушей без типа
        private static final AtomicInteger counter = new AtomicInteger(7);

        /**
         * The counter starts at the highest fixed id, 7, so the first id returned is 8. The atomic
         * increment gives concurrent callers distinct ids.
         */
        private static int next() {
            return counter.incrementAndGet();
        }
    }

    /**
     * True only for a non-null map whose "is_action" value is exactly "true"; "TRUE" or a missing
     * key give false. Its only use is to tag picture-push analytics.
     */
    private boolean isActionPush(Map<String, String> data) {
        if (data == null) {
            return false;
        }
        String actionFlag = data.get("is_action");
        return actionFlag != null && actionFlag.equals("true");
    }

    /**
     * The literal is non-null, so a missing type gives false; the map itself must not be null.
     */
    private boolean isNewsType(Map<String, String> data) {
        return TextUtils.equals(data.get("type"), "client_news");
    }

    private boolean isPromoCodeType(Map<String, String> data) {
        return TextUtils.equals(data.get("type"), "send_promo_code_to_client");
    }

    /**
     * Runs on the main looper via dispatch. It posts nothing when buildNotification returns null
     * (no text for the type) or no notification manager is available, and vibration follows only a
     * posted notification.
     */
    private void showNotification(Context context, Map<String, String> data) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = buildNotification(context, data);
        if (notification != null && manager != null) {
            manager.notify(notificationId(data), notification);

            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // The vibrator is driven directly for one second, not through the notification,
                // and only when shouldVibrate allows it.
                if (shouldVibrate(context, data)) {
                    vibrator.vibrate(1000);
                }
            }
        }
    }

    /**
     * Same path as showNotification, but with the downloaded bitmap as a big picture.
     */
    private void showNotificationWithImage(Context context, Map<String, String> data, Bitmap bigBitmap) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = buildNotificationWithImage(context, data, bigBitmap);
        // Sent before the null checks, so the event is recorded even when nothing is posted.
        Analytics.getInstance().trackPicturePush(isActionPush(data));
        if (notification != null && manager != null) {
            manager.notify(notificationId(data), notification);

            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                if (shouldVibrate(context, data)) {
                    vibrator.vibrate(1000);
                }
            }
        }
    }

    /**
     * Picture pushes go to the asynchronous loader, which calls showLoadedPicture once the bitmap
     * is ready. All others are posted to the main looper, so notifications are built on the main
     * thread whichever thread delivered the push.
     */
    private void dispatch(Map<String, String> data) {
        if (AppPushSettings.getInstance().hasPicture(data)) {
            loadPicture(data);
        } else {
            Context context = TaxophoneApplication.instance();
            Handler handler = new Handler(context.getMainLooper());
            handler.post(() -> showNotification(context, data));
        }
    }

    /**
     * Called from the image loader's callback; it hands off to the main looper as dispatch does,
     * keeping both paths on the same thread.
     */
    private void showLoadedPicture(Bitmap resource, Map<String, String> data) {
        Context context = TaxophoneApplication.instance();

        Handler handler = new Handler(context.getMainLooper());
        handler.post(() -> showNotificationWithImage(context, data, resource));
    }

    /**
     * Сообщает менеджеру заказов о завершении заказа
     *
     * @param data данные пуша
     */
    private void handleOrderFinished(Map<String, String> data) {
        // Both keys must match: "orderState" with "state" "accepted" does nothing. Calling equals
        // on the literal turns missing keys into false rather than an exception.
        if ("orderState".equals(data.get("type"))) {
            if ("finished".equals(data.get("state"))) {
                OrderManager.getInstance().onOrderFinished();
            }
        }
    }

    /**
     * Returns null when getNotificationText finds no text for the push type, and both show methods
     * then post nothing.
     */
    private Notification buildNotification(Context context, Map<String, String> data) {
        String messageText = getNotificationText(data);
        if (messageText != null) {
            NotificationCompat.Builder builder;
            // On Android 8.0+ the channel is created or refreshed before use and carries the
            // sound; older versions set the sound on the builder itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new NotificationCompat.Builder(context, createChannel(context, data));
            } else {
                builder = new NotificationCompat.Builder(context);
                builder.setSound(getSoundUri(context));
            }
            // The launcher icon's bitmap becomes the large icon, and a null drawable leaves it
            // unset.
            BitmapDrawable appIcon = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.ic_launcher);
            builder
                    .setLargeIcon(appIcon != null ? appIcon.getBitmap() : null)
                    .setContentTitle(getTitle(context, data))
                    .setContentText(messageText)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(messageText))
                    .setContentIntent(createActivityIntent(context, data))
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_notification_small);

            NotificationCompat.Action action;
            // The client-coming action takes precedence. Chat reply and dismiss are added only for
            // chat pushes on Android 7.0+, where inline RemoteInput replies exist.
            if (AppPushSettings.getInstance().needsClientComingAction(data)) {
                action = createClientComingAction(context, data);
                builder.addAction(action);
            } else if (isChatMessage(data) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                action = createChatReplyAction(context, data);
                builder.addAction(action);
                action = createDismissAction(context, data);
                builder.addAction(action);
            }
            return builder.build();
        }
        return null;
    }

    /**
     * Unlike buildNotification, the title comes from "header", no content text or actions are set,
     * and the text only decides whether anything is built. For a "client_news" push the gate and
     * the title read the same "header" value.
     */
    private Notification buildNotificationWithImage(Context context, Map<String, String> data, Bitmap bitmap) {
        String messageText = getNotificationText(data);
        if (messageText != null) {
            NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new NotificationCompat.Builder(context, createChannel(context, data));
            } else {
                builder = new NotificationCompat.Builder(context);
                builder.setSound(getSoundUri(context));
            }
            BitmapDrawable appIcon = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.ic_launcher);
            builder
                    .setLargeIcon(appIcon != null ? appIcon.getBitmap() : null)
                    .setContentTitle(data.get("header"))
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(bitmap));
            builder.setContentIntent(createActivityIntent(context, data))
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_notification_small);

            return builder.build();
        }
        return null;
    }

    /**
     * An empty or missing "picture_url" starts no load, so that push shows nothing. The bitmap is
     * sized to the screen width and the news image height, and DiskCacheStrategy.NONE keeps it off
     * the disk cache.
     */
    private void loadPicture(Map<String, String> data) {
        String url = data.get("picture_url");

        int width = ScreenUtils.getScreenWidth();
        int height = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.news_item_image_height);
        if (!TextUtils.isEmpty(url)) {
            Glide.with(TaxophoneApplication.instance()).asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .load(url)
                    .override(width, height)
                    .into(new CustomTarget<Bitmap>() {
                        // Glide delivers the bitmap here; showLoadedPicture moves the rest onto
                        // the main looper.
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            showLoadedPicture(resource, data);

                        }

                        // The target keeps no reference to the bitmap, so clearing needs no work.
                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }

                    });
        }

    }

    /**
     * Fixed ids make a new push of that type replace the one already shown. For example
     * "chat_message" gives 2, "balance_changed" 6, an unknown type such as "promo" 4, and a
     * missing type 8, then 9 and so on. Every call advances the counter, including calls made for
     * request codes.
     */
    private static int notificationId(Map<String, String> data) {
        String type = data.get("type");
        if (type != null) {
            switch (type) {
                case "client_news":
                case "referralCode":
                    // News and referral pushes get a time-based id so they stack instead of
                    // replacing one another; each call yields a new value.
                    return generateNotificationId();
                case "chat_message":
                    return 2;
                case "needAuth":
                    return 3;
                case "networkState":
                    return 7;
                case "orderState":
                    return 0;
                case "balance_changed":
                    return 6;
                // Employee order pushes and family-access pushes share id 5 and so replace each
                // other.
                case "employee_created_order":
                case "employee_finished_order":
                    return 5;
                case "family_account_access_opened":
                    return 5;
                default:
                    return NotificationIds.OTHER_TYPE;
            }
        }
        return NotificationIds.next();
    }

    /**
     * Tapping the action starts SendRequestFromNotifyService with this push's data.
     */
    private NotificationCompat.Action createClientComingAction(Context context, Map<String, String> data) {
        NotificationCompat.Action.Builder builder = new NotificationCompat.Action.Builder(R.drawable.ic_client_is_coming, context.getString(R.string.select_crew_status_view_client_is_coming),
                createSendRequestIntent(context, data));

        return builder.build();
    }

    /**
     * The request code is the notification id, and FLAG_CANCEL_CURRENT replaces any pending intent
     * with that code and an equal intent, so its extras come from the latest push. Android 12+
     * requires every PendingIntent to state its mutability; this one is immutable because only the
     * extras set here are read.
     */
    private PendingIntent createSendRequestIntent(Context context, Map<String, String> data) {
        Intent selectCarIntent = new Intent(context, SendRequestFromNotifyService.class);

        int notifyId = PushNotifier.notificationId(data);

        // Copying into a HashMap gives putExtra a Serializable value, whatever map type the push
        // supplied.
        selectCarIntent.putExtra("ru.zenrenix.taxophone.push_extra", new HashMap<>(data));
        // Carries the id notificationId computes for this push.
        selectCarIntent.putExtra("NOTIFY ID", notifyId);

        int flag = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = flag | PendingIntent.FLAG_IMMUTABLE;
        }

        return PendingIntent.getService(context, notifyId, selectCarIntent, flag);
    }

    /**
     * The typed reply arrives in the intent sent to ChatNotifyService under the result key
     * "MESSAGE_TO_DRIVER". setAllowGeneratedReplies lets the system offer suggested replies.
     */
    private NotificationCompat.Action createChatReplyAction(Context context, Map<String, String> data) {
        RemoteInput remoteInput = new RemoteInput.Builder("MESSAGE_TO_DRIVER")
                .setLabel(context.getString(R.string.chat_notification_answer_title))
                .build();

        NotificationCompat.Action.Builder builder = new NotificationCompat.Action.Builder(R.drawable.ic_answer_notify, context.getString(R.string.chat_notification_answer_title),
                createChatIntent(context, data))
                .addRemoteInput(remoteInput)
                .setAllowGeneratedReplies(true);

        return builder.build();
    }

    private PendingIntent createChatIntent(Context context, Map<String, String> data) {
        Intent chatIntent = new Intent(context, ChatNotifyService.class);

        int notifyId = PushNotifier.notificationId(data);

        chatIntent.putExtra("ru.zenrenix.taxophone.push_extra", new HashMap<>(data));
        chatIntent.putExtra("NOTIFY ID", notifyId);

        int flag = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // A reply action must be mutable on Android 12+, since the system adds the RemoteInput
            // text to the intent when it fires.
            flag = flag | PendingIntent.FLAG_MUTABLE;
        }

        return PendingIntent.getService(context, notifyId, chatIntent, flag);
    }

    private NotificationCompat.Action createDismissAction(Context context, Map<String, String> data) {
        NotificationCompat.Action.Builder builder = new NotificationCompat.Action.Builder(R.drawable.ic_close_notify, context.getString(R.string.app_error_dialog_btn),
                createDismissIntent(context, data));

        return builder.build();
    }

    /**
     * Shares the reply action's request code, but a different target service makes the two pending
     * intents distinct. Only the id is passed, not the push data.
     */
    private PendingIntent createDismissIntent(Context context, Map<String, String> data) {
        Intent chatIntent = new Intent(context, ChatUtilService.class);

        int notifyId = PushNotifier.notificationId(data);

        chatIntent.putExtra("NOTIFY ID", notifyId);

        int flag = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = flag | PendingIntent.FLAG_MUTABLE;
        }

        return PendingIntent.getService(context, notifyId, chatIntent, flag);
    }

    /**
     * Order, client, client-order and promo-code pushes read "body", news reads "header", and all
     * others read "msg"; a null result means no notification. For example, showText with type
     * "client_message" stores its text under "msg", so the "body" lookup returns null and nothing
     * is shown.
     */
    private String getNotificationText(Map<String, String> data) {
        String extraField;
        if (isOrderMessage(data) || isClientMessage(data) || isClientOrderMessage(data) || isPromoCodeType(data)) {
            extraField = "body";
        } else if (isNewsType(data)) {
            extraField = "header";
        } else {
            extraField = "msg";
        }
        return data.get(extraField);
    }

    /**
     * Creates or refreshes the channel for the push type and returns its id; NotificationChannel
     * exists only on Android 8.0+, so callers check the version first. Once a channel id exists,
     * the system keeps its importance and sound, and re-creating it updates only the name and
     * description.
     */
    private String createChannel(Context context, Map<String, String> data) {
        String name;
        String description;
        // Stays HIGH only for pushes with no type at all, which use the order channel. Typed
        // order, network and unknown pushes set DEFAULT on that same channel id, so whichever push
        // creates it first fixes its importance.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        String channelId = "ORDER_CHANNEL_ID";
        String type = data.get("type");
        if (type != null) {
            switch (type) {
                case "employee_created_order":
                case "employee_finished_order":
                case "family_account_access_opened":
                    name = context.getString(R.string.nav_item_favorites_family_msg);
                    description = context.getString(R.string.employee_order_channel_id_desc);
                    channelId = "EMPLOYEE_ORDER_CHANNEL_ID";
                    importance = NotificationManager.IMPORTANCE_DEFAULT;
                    break;
                case "balance_changed":
                case "send_promo_code_to_client":
                    name = context.getString(R.string.push_channel_type_balance);
                    description = context.getString(R.string.push_channel_type_balance_desc);
                    channelId = "BALANCE_CHANNEL_ID";
                    importance = NotificationManager.IMPORTANCE_DEFAULT;
                    break;
                case "chat_message":
                    name = context.getString(R.string.push_provider_channel_name_chat);
                    description = context.getString(R.string.push_provider_channel_desc_chat);
                    channelId = "CHAT_CHANNEL_ID";
                    break;
                case "client_news":
                case "referralCode":
                    name = context.getString(R.string.push_provider_channel_name_news);
                    description = context.getString(R.string.push_provider_channel_desc_news);
                    channelId = "NEWS_CHANNEL_ID";
                    importance = NotificationManager.IMPORTANCE_DEFAULT;
                    break;
                case "orderState":
                case "networkState":
                case "needAuth":
                default:
                    name = context.getString(R.string.push_provider_channel_name_orders);
                    description = context.getString(R.string.push_provider_channel_desc_orders);
                    importance = NotificationManager.IMPORTANCE_DEFAULT;
            }
        } else {
            name = context.getString(R.string.push_provider_channel_name_orders);
            description = context.getString(R.string.push_provider_channel_desc_orders);
        }
        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        channel.setDescription(description);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        // Same sound as the pre-8.0 builder path, tagged with notification usage.
        channel.setSound(getSoundUri(context), audioAttributes);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
        return channelId;
    }

    /**
     * The push data travels as an extra to whichever screen opens, with the request code taken
     * from notificationId and immutability required on Android 12+.
     */
    private PendingIntent createActivityIntent(Context context, Map<String, String> data) {
        // Order-state and chat pushes whose "order_id" is all digits open that order's screen.
        // Anything else, such as "12a" or an empty id, opens PushActivity, and the digits check
        // keeps Long.parseLong from failing on those.
        String orderId = data.get("order_id");
        // An order's state or chat push opens the screen of that order.
        Intent intent = ("orderState".equals(data.get("type")) || isChatMessage(data)) && !TextUtils.isEmpty(orderId) && TextUtils.isDigitsOnly(orderId)
                ? SelectCrewActivity.intentFor(context, Long.parseLong(orderId)) : new Intent(context, PushActivity.class);
        intent.putExtra("ru.zenrenix.taxophone.push_extra", new HashMap<>(data));
        int requestCode = notificationId(data);
        int flag = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = flag | PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, requestCode, intent, flag);
    }

    private Uri getSoundUri(Context context) {
        Resources res = context.getResources();
        int soundId = res.getIdentifier("push_sound", "raw", context.getPackageName());
        if (soundId != 0) {
            return new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE).authority(res.getResourcePackageName(soundId))
                    .appendPath(res.getResourceTypeName(soundId))
                    .appendPath(res.getResourceEntryName(soundId)).build();
        } else {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
    }

    /**
     * Order, client, client-order and promo pushes use "msg" unless it is empty, then fall through
     * to the app name. News always uses "msg", even when it is null; chat gets a fixed chat title;
     * every other type gets the app name.
     */
    private String getTitle(Context context, Map<String, String> data) {
        if (isOrderMessage(data) || isClientMessage(data) || isClientOrderMessage(data) || isPromoCodeType(data)) {
            String header = data.get("msg");
            if (!TextUtils.isEmpty(header)) {
                return header;
            }
        } else if (isNewsType(data)) {
            return data.get("msg");
        } else if (isChatMessage(data)) {
            return context.getString(R.string.chat_msg_push_title);
        }

        return context.getString(R.string.app_name);
    }

    /**
     * Keeps the low 28 bits of the current millis, so the result lies between 0 and 268435455; two
     * pushes in the same millisecond get the same id.
     */
    private static int generateNotificationId() {
        long unixTime = System.currentTimeMillis();
        return (int) (unixTime & 0xFFFFFFF); // Маскируем переполняющиеся старшие разряды
    }

    /**
     * On Android 8.0+ the channel is re-created to learn its id, then the system's stored copy is
     * read, and vibration is allowed unless that channel's importance is NONE. Before 8.0 the
     * answer is always true.
     */
    private boolean shouldVibrate(Context context, Map<String, String> data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = createChannel(context, data);
            if (!TextUtils.isEmpty(channelId)) {
                NotificationManager manager = (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    NotificationChannel channel = manager.getNotificationChannel(channelId);
                    if (channel != null) {
                        channel.enableVibration(false);
                        return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                    }
                }
            }
        }
        return true;
    }

    private boolean isChatMessage(Map<String, String> data) {
        return TextUtils.equals(data.get("type"), "chat_message");
    }

    private boolean isClientMessage(Map<String, String> data) {
        return TextUtils.equals(data.get("type"), "client_message");
    }

    private boolean isClientOrderMessage(Map<String, String> data) {
        return TextUtils.equals(data.get("type"), "client_order_message");
    }

    private boolean isOrderMessage(Map<String, String> data) {
        return TextUtils.equals(data.get("type"), "client_order_message");
    }

    /**
     * The order-finished check runs first and does not depend on whether dispatch ends in a
     * notification.
     */
    void handleIncoming(RemoteMessage remoteMessage) {
        handleOrderFinished(remoteMessage.getData());
        dispatch(remoteMessage.getData());
    }

    /**
     * Builds push-shaped data so local messages take the same path. The text goes under "msg",
     * which getNotificationText reads only for types outside the body and header groups.
     */
    void showText(String type, String text) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("msg", text);
        dispatch(data);
    }

    void cancelAll() {
        NotificationManager manager = (NotificationManager) TaxophoneApplication.instance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }

    /**
     * Negative ids are ignored.
     */
    void cancel(int notifyId) {
        if (notifyId >= 0) {
            NotificationManager manager = (NotificationManager) TaxophoneApplication.instance()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(notifyId);
            }
        }
    }

}
