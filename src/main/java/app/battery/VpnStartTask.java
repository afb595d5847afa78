/*
 * Runs one step of the VPN service lifecycle, chosen by action: 0 removes the foreground
 * notification, 1 builds the tun interface and starts the engine, and any other value stops the
 * service. Action 1 hands the detached descriptor to the engine through a Key; on failure it tears
 * the VPN down and posts VpnStopTask action 1. On success it rechecks the stop flags under
 * stateLock, sets isRunning and starts the NotificationUpdateTask loop. It also starts the
 * keep-alive parts once: a wake lock, a screen-state receiver and a heartbeat alarm.
 */
package app.battery;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import app.alarm.AlarmScheduler;
import app.compat.ForegroundServiceHelper;

import com.ly.proxy.KeepAliveManager;
import com.ly.proxy.MyVpnService;

import engine.Engine;
import engine.Key;

public final class VpnStartTask implements Runnable {
    public final int action;
    public final MyVpnService service;

    public VpnStartTask(MyVpnService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: {
                // cancel(1) also clears id 1, the notification that NotificationUpdateTask
                // updates.
                service.stopForeground(true);
                NotificationManager notificationManager = service.notificationManager;
                if (notificationManager != null) {
                    notificationManager.cancel(1);
                }
                return;
            }
            case 1: {
                boolean engineStarted = false;
                // Up to five attempts, one second apart. Only a NameNotFoundException from
                // excluding this app's own package leads to another attempt; every failure after
                // establish ends the attempts instead, and the VPN is torn down below.
                for (int i = 0; i < 5; i++) {
                    boolean established;
                    try {
                        VpnService.Builder builder = service.new Builder()
                                .addAddress("10.1.1.2", 24)
                                .addRoute("0.0.0.0", 0)
                                .setMtu(1500);
                        builder.addRoute("::", 0);
                        builder.addDnsServer(MyVpnService.sslyMode ? "8.8.8.8" : "114.114.114.114");
                        // Modes 0 and 2 exclude this app's own package, so its own traffic
                        // bypasses the tun.
                        if (service.proxyMode == 0 || service.proxyMode == 2) {
                            builder.addDisallowedApplication(service.getApplication().getPackageName());
                        }
                        // 模式 1 只代理列出的应用，其它模式排除列出的应用
                        if (service.proxyMode != 0) {
                            // proxyFilter is a space-separated package list and must not be null
                            // in modes other than 0. For example, "a.b  c.d" splits into a.b, an
                            // empty piece that is skipped, and c.d. An unknown package is ignored
                            // and does not fail the attempt.
                            for (String packageName : service.proxyFilter.split(" ")) {
                                if (!packageName.isEmpty()) {
                                    try {
                                        // Mode 1 adds only allowed apps and never the disallowed
                                        // self entry, because a Builder rejects mixing allowed and
                                        // disallowed applications.
                                        if (service.proxyMode == 1) {
                                            builder.addAllowedApplication(packageName);
                                        } else {
                                            builder.addDisallowedApplication(packageName);
                                        }
                                    } catch (PackageManager.NameNotFoundException ignored) {
                                    }
                                }
                            }
                        }
                        service.tunInterface = builder.establish();
                        established = true;
                    } catch (PackageManager.NameNotFoundException e) {
                        established = false;
                    }
                    if (established) {
                        // establish returns null when VPN permission has not been granted. This is
                        // treated as fatal (虚拟网卡未创建) and is not retried.
                        if (service.tunInterface == null) {
                            break;
                        }
                        try {
                            // The Key sets only the mark, MTU, log level and the proxy from
                            // proxyConfig, and leaves the interface, REST API and TCP buffer
                            // settings empty or off. Its device is filled in after the descriptor
                            // is detached.
                            Key key = new Key();
                            key.setMark(0L);
                            key.setMTU(1500L);
                            key.setInterface("");
                            key.setLogLevel("info");
                            key.setProxy(service.proxyConfig);
                            key.setRestAPI("");
                            key.setTCPSendBufferSize("");
                            key.setTCPReceiveBufferSize("");
                            key.setTCPModerateReceiveBuffer(false);

                            service.setupSocketProtector();

                            // 启动引擎前，清空规则
                            try {
                                // UnsatisfiedLinkError must be caught before Error, its
                                // superclass. Every failure is rethrown as RuntimeException and
                                // ends the attempts through the catch below.
                                Engine.emptyDirectRule();
                            } catch (UnsatisfiedLinkError e) {
                                throw new RuntimeException("清空规则失败：库未加载", e);
                            } catch (Exception e) {
                                throw new RuntimeException("清空规则失败", e);
                            } catch (Error e) {
                                throw new RuntimeException("清空规则失败：严重错误", e);
                            }
                            service.addRoutes();

                            service.tunFd = service.tunInterface.detachFd();
                            service.tunInterface = null;
                            key.setDevice("fd://" + service.tunFd);

                            try {
                                Engine.insert(key);
                            } catch (UnsatisfiedLinkError e) {
                                throw new RuntimeException("引擎配置失败：库未加载", e);
                            } catch (Exception e) {
                                throw new RuntimeException("引擎配置失败", e);
                            } catch (Error e) {
                                throw new RuntimeException("引擎配置失败：严重错误", e);
                            }
                            try {
                                Engine.start();
                                // engineStarted is set only after start returns, so a throw from
                                // any step above leaves it false and sends the flow to the
                                // teardown.
                                engineStarted = true;
                            } catch (UnsatisfiedLinkError e) {
                                throw new RuntimeException("引擎启动失败：库未加载", e);
                            } catch (Exception e) {
                                throw new RuntimeException("引擎启动失败", e);
                            } catch (Error e) {
                                throw new RuntimeException("引擎启动失败：严重错误", e);
                            }
                        } catch (Exception e) {
                            // Any failure from the steps above (引擎配置失败) ends the attempts
                            // without a retry; the stop path below tears the VPN down.
                            break;
                        }
                    }
                    if (engineStarted) {
                        break;
                    }
                    // An attempt ended by NameNotFoundException waits here one second, so five
                    // such failures give up after about five seconds. An interrupt restores the
                    // flag and stops the retries.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                // When every attempt fails, or one fails after establish, the VPN is torn down and
                // VpnStopTask action 1 is posted, which calls stopSelf.
                if (!engineStarted) {
                    service.stopVpn();
                    // The stop is posted rather than called here, so stopSelf runs on
                    // mainHandler's thread after this task returns.
                    service.mainHandler.post(new VpnStopTask(service, 1));
                    return;
                }
                // A stop that arrived while the engine was starting takes priority: the task
                // returns before isRunning is set or any refresh or keep-alive work begins.
                synchronized (service.stateLock) {
                    if (service.stopped || service.stopping || !service.started) {
                        return;
                    }
                }
                MyVpnService.isRunning = true;
                // workHandler is bound to the main looper, so notification refreshes run on the
                // main thread. NotificationUpdateTask reads workHandler again each time it
                // reposts.
                service.workHandler = new Handler(service.getMainLooper());
                service.workHandler.post(new NotificationUpdateTask(service));
                // The started flag limits keep-alive setup to one run per manager. Each of the
                // three parts has its own try, so a failing part does not stop the others or the
                // setting of the flag.
                if (service.keepAliveManager != null && !service.keepAliveManager.started) {
                    KeepAliveManager keepAliveManager = service.keepAliveManager;
                    try {
                        PowerManager pm;
                        // A new wake lock is created only when none is held. It is not reference
                        // counted and releases itself after 30000 ms.
                        if (keepAliveManager.wakeLock == null || !keepAliveManager.wakeLock.isHeld()) {
                            pm = (PowerManager) keepAliveManager.context.getSystemService(Context.POWER_SERVICE);
                            if (pm != null) {
                                keepAliveManager.wakeLock = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "VPN:KeepAlive");
                                keepAliveManager.wakeLock.setReferenceCounted(false);
                                keepAliveManager.wakeLock.acquire(30 * 1000L);
                            }
                        }
                    } catch (Exception e) {
                    }
                    try {
                        // The receiver is registered only once. On TIRAMISU and later it goes
                        // through registerReceiverCompat instead of registerReceiver.
                        if (keepAliveManager.screenReceiver == null) {
                            keepAliveManager.screenReceiver = new KeepAliveManager.ScreenStateReceiver();
                            IntentFilter filter = new IntentFilter();
                            filter.addAction(Intent.ACTION_SCREEN_ON);
                            filter.addAction(Intent.ACTION_SCREEN_OFF);
                            filter.addAction(Intent.ACTION_USER_PRESENT);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                ForegroundServiceHelper.registerReceiverCompat(keepAliveManager.context, keepAliveManager.screenReceiver, filter);
                            } else {
                                keepAliveManager.context.registerReceiver(keepAliveManager.screenReceiver, filter);
                            }
                        }
                    } catch (Exception e) {
                    }
                    try {
                        AlarmManager am = (AlarmManager) keepAliveManager.context.getSystemService(Context.ALARM_SERVICE);
                        if (am != null) {
                            // Request code 0 with FLAG_UPDATE_CURRENT yields the same
                            // PendingIntent on every start, so rescheduling replaces the alarm
                            // instead of adding one, and KeepAliveManager.stop cancels it.
                            PendingIntent pi = KeepAliveManager.heartbeatIntent(keepAliveManager.context);
                            long interval = KeepAliveManager.HEARTBEAT_INTERVAL;
                            // From Android M the heartbeat goes through
                            // AlarmScheduler.scheduleWhileIdle, one interval ahead. Earlier
                            // versions get an inexact repeating alarm that uses HEARTBEAT_INTERVAL
                            // as both its first delay and its period.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                AlarmScheduler.scheduleWhileIdle(am, SystemClock.elapsedRealtime() + interval, pi);
                            } else {
                                am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, pi);
                            }
                        }
                    } catch (Exception e) {
                    }
                    keepAliveManager.started = true;
                }
                return;
            }
            default:
                // Any action other than 0 and 1, such as the 2 that VpnStopTask posts, stops the
                // service.
                service.stopSelf();
        }
    }
}
