/*
 * Holds the VPN keep-alive resources: a wake lock, a screen receiver and a heartbeat alarm, all of
 * which stop() releases before clearing started. The heartbeat chains itself. Each
 * HeartbeatReceiver broadcast schedules the next one HEARTBEAT_INTERVAL later through
 * AlarmScheduler, but only while MyVpnService.isRunning is true, so the chain ends when the
 * service stops. heartbeatIntent builds the one PendingIntent that both the receiver and stop()
 * use.
 */
package com.ly.proxy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import app.alarm.AlarmScheduler;

/**
 * VPN 保活：唤醒锁、屏幕广播与心跳闹钟。VpnStartTask 启动它，stop() 释放全部。
 */
public final class KeepAliveManager {

    /** 心跳间隔，与 VpnStartTask 的首个闹钟相同（15 分钟） */
    public static final long HEARTBEAT_INTERVAL = 900000L;

    public final Context context;
    public boolean started;
    public PowerManager.WakeLock wakeLock;
    public ScreenStateReceiver screenReceiver;

    public KeepAliveManager(Context context) {
        this.context = context;
    }

    /** 心跳 PendingIntent（请求码 0，FLAG_UPDATE_CURRENT；FLAG_IMMUTABLE 自 API 23 起），布置与取消用同一个 */
    public static PendingIntent heartbeatIntent(Context context) {
        Intent intent = new Intent(context, HeartbeatReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    public final void stop() {
        // Each release step has its own try, so a failure in one does not skip the rest;
        // unregistering a receiver that is not registered, for instance, throws
        // IllegalArgumentException. References are nulled in any case, so a second stop() finds
        // nothing left to do.
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception ignored) {
        }
        wakeLock = null;
        try {
            if (screenReceiver != null) {
                context.unregisterReceiver(screenReceiver);
            }
        } catch (Exception ignored) {
        }
        screenReceiver = null;
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                // cancel() matches an equal PendingIntent (same request code and target), so
                // rebuilding it here removes the alarm the heartbeat set.
                am.cancel(heartbeatIntent(context));
            }
        } catch (Exception ignored) {
        }
        started = false;
    }

    /** 屏幕开关与解锁广播；注册后让进程随屏幕事件保持活动 */
    public static final class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** 心跳闹钟：API 23 起为单次闹钟，服务运行时布置下一次 */
    public static final class HeartbeatReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // setAndAllowWhileIdle exists only from API 23, so older devices get no next alarm;
            // returning once the service has stopped ends the chain.
            if (!MyVpnService.isRunning || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return;
            }
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                AlarmScheduler.scheduleWhileIdle(am, SystemClock.elapsedRealtime() + HEARTBEAT_INTERVAL, heartbeatIntent(context));
            }
        }
    }
}
