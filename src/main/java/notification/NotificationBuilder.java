/*
 * Mutable bag of notification content. Title, text, tap intent and priority are fields here, while
 * icon and flags sit on the embedded Notification. NotificationHelper reads all of them.
 */
package notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/** 通知的内容；NotificationHelper 据此生成平台通知 */
public final class NotificationBuilder {

    public final Context context;
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public int priority;
    /** 图标与标志位由调用方直接设置 */
    public final Notification notification = new Notification();

    public NotificationBuilder(Context context) {
        this.context = context;
    }
}
