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

/**
 * Singleton that turns a push message into a notification plus a group summary.
 */
public class JoypleNotificationHandler {

    private static final String TAG = "[JoypleNotificationHandler] ";

    Context _context;

    private static final class JoypleNotificationHandlerHolder {
		public static final JoypleNotificationHandler instance = new JoypleNotificationHandler();
	}

	public static JoypleNotificationHandler getInstance() {
		return JoypleNotificationHandlerHolder.instance;
	}

	public void onReceive(Context context, final JoyplePushMessage joyplePushMessage) {

		// The context is kept on the shared instance, so the latest call decides which context
		// sendNotification uses.
		_context = context;
        if (!joyplePushMessage.isAvailable()) {
            JoypleLogger.e(TAG + "Push Bundle is null");
        } else if (!joyplePushMessage.isShowForeground() && JoyplePushService.getInstance().isForeground()) {
            JoypleLogger.d(TAG + "push Message is not show Forground");
        } else {
            if (TextUtils.isEmpty(joyplePushMessage.getCaptionUrl())) {
                sendNotification(joyplePushMessage, null);
            } else {
                // With a caption URL the notification is only posted once the image loads; the
                // listener gives no failure path here.
                ImageLoader.getInstance(_context).loadBitmap(joyplePushMessage.getCaptionUrl(), new ImageWorker.ImageLoadingListener() {

                    @Override
                    public void onLoadingComplete(Bitmap aBitmap) {
                        JoypleLogger.d(TAG + "%s", "Completed load image");
                        sendNotification(joyplePushMessage, aBitmap);
                    }

                });
            }
        }
	}

    private void sendNotification(final JoyplePushMessage joyplePushMessage, final Bitmap captionImage) {

        final String channelId = "GalvanoGameChannel";
        final String channelName = "GalvanoGameChannel";
        // The summary always uses ID 0, so each new message replaces the previous summary.
        final int GROUP_SUMMARY_ID = 0;
        final String GROUP_KEY = "GalvanoGameGroup";
        final String groupChannelId = "GalvanoGameGroupChannel";
        final String groupChannelName = "GalvanoGameGroupChannel";
        NotificationCompat.Builder _builder = new NotificationCompat.Builder(_context);
        NotificationCompat.Builder groupNotifi = new NotificationCompat.Builder(_context);

        Bitmap bigIcon = null;
        // A loaded caption gives a big picture style; otherwise the large icon plus big text style
        // is used.
        if (captionImage != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.setBigContentTitle(joyplePushMessage.getTitle());
            bigPictureStyle.setSummaryText(joyplePushMessage.getContent());
            bigPictureStyle.bigPicture(captionImage);
            _builder.setStyle(bigPictureStyle);
            groupNotifi.setStyle(bigPictureStyle);
        } else {
            bigIcon = BitmapFactory.decodeResource(_context.getResources(), joyplePushMessage.getLargeIconResId());
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(joyplePushMessage.getTitle());
            bigTextStyle.bigText(joyplePushMessage.getContent());
            _builder.setStyle(bigTextStyle);
            _builder.setLargeIcon(bigIcon);
            groupNotifi.setStyle(bigTextStyle);
            groupNotifi.setLargeIcon(bigIcon);
        }

        _builder.setWhen(System.currentTimeMillis());
        _builder.setSmallIcon(joyplePushMessage.getSmallIconResId());
        _builder.setAutoCancel(true);
        _builder.setDefaults(Notification.DEFAULT_VIBRATE);
        _builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        _builder.setContentIntent(joyplePushMessage.getAppPendingIntent());
        _builder.setTicker(joyplePushMessage.getTitle());
        _builder.setContentTitle(joyplePushMessage.getTitle());
        _builder.setContentText(joyplePushMessage.getContent());
        _builder.setGroup(GROUP_KEY);


        groupNotifi.setWhen(System.currentTimeMillis());
        groupNotifi.setSmallIcon(joyplePushMessage.getSmallIconResId());
        groupNotifi.setAutoCancel(true);
        groupNotifi.setDefaults(Notification.DEFAULT_VIBRATE);
        groupNotifi.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        groupNotifi.setContentIntent(joyplePushMessage.getAppPendingIntent());
        groupNotifi.setTicker(joyplePushMessage.getTitle());
        groupNotifi.setContentTitle(joyplePushMessage.getTitle());
        groupNotifi.setContentText(joyplePushMessage.getContent());
        groupNotifi.setGroup(GROUP_KEY);
        groupNotifi.setGroupSummary(true);

        NotificationManager _notificationMgr = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 importance comes from the channel: messages go to a high channel, the
        // summary to a low one so it does not alert twice. Earlier versions use priority, and the
        // summary leaves the sound and vibration to its message.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            _notificationMgr.createNotificationChannel(notificationChannel);
            _builder.setChannelId(notificationChannel.getId());

            NotificationChannel groupChannel = new NotificationChannel(groupChannelId, groupChannelName, NotificationManager.IMPORTANCE_LOW);
            _notificationMgr.createNotificationChannel(groupChannel);
            groupNotifi.setChannelId(groupChannel.getId());
        } else {
            _builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            groupNotifi.setPriority(NotificationCompat.PRIORITY_LOW);
            groupNotifi.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
        }

        // The ID comes from the current time, so messages do not replace one another unless two
        // share a millisecond.
        _notificationMgr.notify(joyplePushMessage.getNotificationId(), _builder.build());

        // Group summaries are posted only from Android N, where notifications are bundled by group
        // key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            _notificationMgr.notify(GROUP_SUMMARY_ID, groupNotifi.build());
        }
    }
}
