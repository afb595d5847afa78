/*
 * Converts a filled NotificationBuilder into a platform Notification.Builder in one constructor
 * pass. It copies the content fields directly and turns the auto-cancel and ongoing bits of the
 * embedded flags into booleans.
 */
package notification;

import android.app.Notification;
import android.os.Bundle;

/** 由 NotificationBuilder 生成 vpn_channel 渠道上的平台通知 */
public final class NotificationHelper {

    public static final String CHANNEL_ID = "vpn_channel";

    public final Notification.Builder platformBuilder;
    public final Bundle extras = new Bundle();

    public NotificationHelper(NotificationBuilder builder) {
        Notification n = builder.notification;
        // The constructor taking a channel id exists from API 26. Flags holding FLAG_ONGOING_EVENT
        // but not FLAG_AUTO_CANCEL, for example, give an ongoing notification that stays after a
        // tap.
        platformBuilder = new Notification.Builder(builder.context, CHANNEL_ID)
                .setSmallIcon(n.icon)
                .setContentTitle(builder.contentTitle)
                .setContentText(builder.contentText)
                .setContentIntent(builder.contentIntent)
                .setPriority(builder.priority)
                .setAutoCancel((n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setOngoing((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }
}
