package app.battery;

import android.content.Intent;
import android.os.Handler;

import com.ly.proxy.MyVpnService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Schedules a service restart if the service had started, then passes the exception on so normal
 * crash handling still happens.
 */
public final class CrashRestartHandler implements Thread.UncaughtExceptionHandler {

    public final MyVpnService service;

    public CrashRestartHandler(MyVpnService service) {
        this.service = service;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        t.getName();
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            pw.println("时间: " + new Date());
            pw.println("线程: " + t.getName());
            pw.println("异常信息:");
            e.printStackTrace(pw);
            String crashReport = sw.toString();
            // The report is capped at 50000 characters.
            if (crashReport.length() > 50000) {
                crashReport = crashReport.substring(0, 50000);
            }
        } catch (Exception ignored) {
        }
        // 触发服务重启
        try {
            // The restart is posted 2000 ms later on the main looper, and only when started is
            // set.
            if (service.started) {
                Handler h = new Handler(service.getMainLooper());
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent start = new Intent(service.getApplicationContext(), MyVpnService.class);
                            service.startService(start);
                        } catch (Exception ignored) {
                        }
                    }
                }, 2000);
            }
        } catch (Exception ignored) {
        }
        // Without a previous handler, the process exits with status 1.
        Thread.UncaughtExceptionHandler previous = service.previousExceptionHandler;
        if (previous != null) {
            previous.uncaughtException(t, e);
        } else {
            System.exit(1);
        }
    }
}
