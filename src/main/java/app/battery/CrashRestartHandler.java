/*
 * Uncaught exception handler for the VPN service. It formats a crash report with the time, thread
 * name and stack trace, and schedules a service restart through AlarmManager when the service was
 * started. It then passes the exception to the handler recorded in previousExceptionHandler, or
 * exits with status 1 if there is none. Each stage has its own try, so a failure while reporting
 * or scheduling never blocks the hand-off.
 */
package app.battery;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.ly.proxy.MyVpnService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public final class CrashRestartHandler implements Thread.UncaughtExceptionHandler {

    public final MyVpnService service;

    public CrashRestartHandler(MyVpnService service) {
        this.service = service;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            pw.println("时间: " + new Date());
            pw.println("线程: " + t.getName());
            pw.println("异常信息:");
            e.printStackTrace(pw);
            String crashReport = sw.toString();
            if (crashReport.length() > 50000) {
                crashReport = crashReport.substring(0, 50000);
            }
        } catch (Exception ignored) {
        }
        // 触发服务重启
        try {
            // The restart is an alarm 2000 ms later, set only when started is set. An alarm, unlike
            // a task posted on the main looper, still fires after the process has died.
            if (service.started) {
                Intent start = new Intent(service.getApplicationContext(), MyVpnService.class);
                // getForegroundService makes the alarm start the service as a foreground service,
                // and request code 0 with FLAG_UPDATE_CURRENT replaces a pending restart instead
                // of adding a second one.
                PendingIntent restart = PendingIntent.getForegroundService(service, 0, start,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 2000, restart);
            }
        } catch (Exception ignored) {
        }
        // Handing off to the earlier handler keeps its crash behaviour; exit(1) ends the process
        // only when no earlier handler was recorded.
        Thread.UncaughtExceptionHandler previous = service.previousExceptionHandler;
        if (previous != null) {
            previous.uncaughtException(t, e);
        } else {
            System.exit(1);
        }
    }
}
