/*
 * Wraps the single AlarmManager call that schedules a one-shot wake-up alarm which may still fire
 * while the device idles.
 */
package app.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;

/** 设备空闲（Doze）时也会触发的闹钟 */
public final class AlarmScheduler {

    /** triggerAt 为 elapsedRealtime 时间，唤醒设备 */
    public static void scheduleWhileIdle(AlarmManager am, long triggerAt, PendingIntent pi) {
        am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
    }
}
