/*
 * Refreshes the VPN service notification and reschedules itself. Each run reads the service flags
 * under stateLock. While the service is started, isRunning, not stopped or stopping and tunFd is
 * non-negative, it updates notification 1 and posts itself again on workHandler. The notification
 * is rebuilt only when getTrafficStats returns text different from statusText, which is then
 * stored. The loop ends when a check fails and nothing is reposted.
 */
package app.battery;

import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import com.ly.proxy.MyVpnService;

public final class NotificationUpdateTask implements Runnable {
    public final MyVpnService service;

    public NotificationUpdateTask(MyVpnService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            if (service.notificationManager != null) {
                boolean shouldContinue;
                // Reading all the flags in one synchronized block gives a single consistent
                // snapshot of them.
                synchronized (service.stateLock) {
                    shouldContinue = service.started && MyVpnService.isRunning && !service.stopped &&
                            !service.stopping && service.tunFd >= 0;
                }
                if (shouldContinue) {
                    String newStatus = service.getTrafficStats();
                    if (!newStatus.equals(service.statusText)) {
                        Notification notification = service.buildNotification(newStatus);
                        service.notificationManager.notify(1, notification);
                        service.statusText = newStatus;
                    }
                    Handler handler = service.workHandler;
                    // 屏幕关闭时放慢刷新
                    long nextDelay;
                    try {
                        PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
                        // A non-interactive screen stretches the period tenfold, from 3000 to
                        // 30000 ms. An exception anywhere in the run reposts after 3000 ms, but
                        // only while workHandler exists and started is set.
                        if (pm != null && !pm.isInteractive()) {
                            nextDelay = 30000L;
                        } else {
                            nextDelay = 3000L;
                        }
                    } catch (Exception e) {
                        nextDelay = 3000L;
                    }
                    handler.postDelayed(this, nextDelay);
                }
            }
        } catch (Exception e) {
            if (service.workHandler != null && service.started) {
                service.workHandler.postDelayed(this, 3000L);
            }
        }
    }
}
