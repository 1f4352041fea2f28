/*
 * Turns received push messages into system notifications. getInstance returns one shared handler,
 * created by the holder class on first use. onReceive stores the given context in _context and
 * drops messages that have no bundle or that opt out of display while the app is in the
 * foreground. For the rest it calls sendNotification, either at once or from the image loader's
 * callback once the caption image has loaded. sendNotification builds a message notification and a
 * group summary from the message fields and the stored context.
 */
package com.galvano.platform.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.galvano.android.image.ImageWorker;
import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.ImageLoader;

public class JoypleNotificationHandler {

    private static final String TAG = "[JoypleNotificationHandler] ";

    Context _context;

    /**
     * The JVM initializes this holder only when getInstance first touches it, so the instance is
     * created lazily and only once.
     */
    private static final class JoypleNotificationHandlerHolder {
		public static final JoypleNotificationHandler instance = new JoypleNotificationHandler();
	}

	public static JoypleNotificationHandler getInstance() {
		return JoypleNotificationHandlerHolder.instance;
	}

	public void onReceive(Context context, final JoyplePushMessage joyplePushMessage) {

		_context = context;
        if (!joyplePushMessage.isAvailable()) {
            JoypleLogger.e(TAG + "Push Bundle is null");
        } else if (!joyplePushMessage.isShowForeground() && JoyplePushService.getInstance().isForeground()) {
            JoypleLogger.d(TAG + "push Message is not show Forground");
        } else {
            // getCaptionUrl turns a missing value into an empty string, so this one check covers
            // both cases; with no URL the notification goes out without an image.
            if (TextUtils.isEmpty(joyplePushMessage.getCaptionUrl())) {
                sendNotification(joyplePushMessage, null);
            } else {
                // The image loads asynchronously, and the notification is posted from
                // onLoadingComplete with whatever bitmap the loader hands over.
                ImageLoader.getInstance(_context).loadBitmap(joyplePushMessage.getCaptionUrl(), new ImageWorker.ImageLoadingListener() {

                    @Override
                    public void onLoadingComplete(Bitmap bitmap) {
                        JoypleLogger.d(TAG + "%s", "Completed load image");
                        sendNotification(joyplePushMessage, bitmap);
                    }

                });
            }
        }
	}

    /**
     * Builds two notifications in one group: the message itself, posted under a time-based ID, and
     * a group summary under the fixed ID 0, so each new summary replaces the previous one while
     * messages accumulate.
     */
    private void sendNotification(final JoyplePushMessage joyplePushMessage, final Bitmap captionImage) {

        final String channelId = "GalvanoGameChannel";
        final String channelName = "GalvanoGameChannel";
        final int GROUP_SUMMARY_ID = 0;
        final String GROUP_KEY = "GalvanoGameGroup";
        final String groupChannelId = "GalvanoGameGroupChannel";
        final String groupChannelName = "GalvanoGameGroupChannel";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(_context);
        NotificationCompat.Builder groupBuilder = new NotificationCompat.Builder(_context);

        // With a caption image on API 16 or later, both builders get a big-picture style and no
        // large icon. Otherwise both get a big-text style and the large icon decoded from the
        // message's resource.
        Bitmap bigIcon = null;
        if (captionImage != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.setBigContentTitle(joyplePushMessage.getTitle());
            bigPictureStyle.setSummaryText(joyplePushMessage.getContent());
            bigPictureStyle.bigPicture(captionImage);
            builder.setStyle(bigPictureStyle);
            groupBuilder.setStyle(bigPictureStyle);
        } else {
            bigIcon = BitmapFactory.decodeResource(_context.getResources(), joyplePushMessage.getLargeIconResId());
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(joyplePushMessage.getTitle());
            bigTextStyle.bigText(joyplePushMessage.getContent());
            builder.setStyle(bigTextStyle);
            builder.setLargeIcon(bigIcon);
            groupBuilder.setStyle(bigTextStyle);
            groupBuilder.setLargeIcon(bigIcon);
        }

        // The message and summary builders receive the same fields; only the summary is also
        // flagged as the group summary.
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(joyplePushMessage.getSmallIconResId());
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_VIBRATE);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setContentIntent(joyplePushMessage.getAppPendingIntent());
        builder.setTicker(joyplePushMessage.getTitle());
        builder.setContentTitle(joyplePushMessage.getTitle());
        builder.setContentText(joyplePushMessage.getContent());
        builder.setGroup(GROUP_KEY);


        groupBuilder.setWhen(System.currentTimeMillis());
        groupBuilder.setSmallIcon(joyplePushMessage.getSmallIconResId());
        groupBuilder.setAutoCancel(true);
        groupBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        groupBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        groupBuilder.setContentIntent(joyplePushMessage.getAppPendingIntent());
        groupBuilder.setTicker(joyplePushMessage.getTitle());
        groupBuilder.setContentTitle(joyplePushMessage.getTitle());
        groupBuilder.setContentText(joyplePushMessage.getContent());
        groupBuilder.setGroup(GROUP_KEY);
        groupBuilder.setGroupSummary(true);

        NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 importance comes from the channel: messages go to a high channel, the
        // summary to a low one so it does not alert twice. Earlier versions use priority, and the
        // summary leaves the sound and vibration to its message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(notificationChannel.getId());

            NotificationChannel groupChannel = new NotificationChannel(groupChannelId, groupChannelName, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(groupChannel);
            groupBuilder.setChannelId(groupChannel.getId());
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            groupBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
            groupBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
        }

        // getNotificationId derives the ID from the current time, so messages normally do not
        // replace each other.
        notificationManager.notify(joyplePushMessage.getNotificationId(), builder.build());

        // The summary is posted only on API 24 and later, so older versions show the message
        // notification alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationManager.notify(GROUP_SUMMARY_ID, groupBuilder.build());
        }
    }
}
