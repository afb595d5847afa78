package com.example.test;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import common.NotificationUpdater;

import com.daimatu.lyproxy.R;

import engine.Engine;
import engine.Key;
import engine.Rule;

import java.io.IOException;
import java.util.Objects;

import notification.NotificationBuilder;
import notification.NotificationHelper;

public class MyVpnService extends VpnService {
    public String proxyConfig;
    public int proxyMode;
    public String proxyFilter, appName;
    public boolean proxySkipLan, started;
    public static boolean isSsly;
    public Handler handler;
    public ParcelFileDescriptor tunFd;
    public long startTime;
    public NotificationManager notificationManager;

    @SuppressLint("DefaultLocale")
    public static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        char pre = ("KMGTPE").charAt(exp - 1);
        return String.format("%.1f %sB", bytes / Math.pow(1024, exp), pre);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        boolean established = false;
        int retryCount = 0;
        if (intent == null)
            return START_NOT_STICKY;
        if (intent.getBooleanExtra("stop", false)) {
            if (started)
                stopSelf(); // 系统随后调用 onDestroy
            return START_STICKY;
        }
        if (started)
            return START_STICKY;
        // 启动前台服务
        Notification notification = buildNotification("Initializing...");
        startForeground(1, notification);
        startTime = System.currentTimeMillis() / 1000;
        handler = new Handler();
        handler.post(new NotificationUpdater(this));
        proxyMode = intent.getIntExtra("proxyMode", 0);
        proxyConfig = intent.getStringExtra("proxyConfig");
        proxyFilter = intent.getStringExtra("proxyFilter");
        appName = intent.getStringExtra("appName");
        proxySkipLan = intent.getBooleanExtra("proxySkipLan", false);
        if (!Objects.equals(appName, "老鱼加速器"))
            isSsly = proxyConfig.toLowerCase().contains("\"type\":\"ssly\"");
        while (retryCount < 5) {
            try {
                VpnService.Builder builder = new Builder()
                        .addAddress("10.1.1.2", 24)
                        .addRoute("0.0.0.0", 0)
                        .setMtu(1500);
                builder.addRoute("::", 0); // IPv6 全局路由
                if (isSsly)
                    builder.addDnsServer("8.8.8.8"); // 全局 DNS
                else
                    builder.addDnsServer("114.114.114.114");
                if (proxyMode == 0 || proxyMode == 2)
                    builder.addDisallowedApplication(getApplication().getPackageName());
                if (proxyMode != 0) {
                    for (String packageName : proxyFilter.split(" ")) {
                        if (packageName.isEmpty())
                            continue;
                        try {
                            if (proxyMode == 1)
                                builder.addAllowedApplication(packageName);
                            else
                                builder.addDisallowedApplication(packageName);
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                    }
                }
                tunFd = builder.establish();
                if (tunFd == null) // 未授权或被其他 VPN 撤销
                    break;
                engine.Key key = new engine.Key();
                key.setDevice("fd://" + tunFd.getFd());
                key.setInterface("");
                key.setMark(0);
                key.setMTU(1500);
                key.setLogLevel("info");
                key.setProxy(proxyConfig);
                key.setRestAPI("");
                key.setTCPSendBufferSize("");
                key.setTCPReceiveBufferSize("");
                key.setTCPModerateReceiveBuffer(false);
                Engine.emptyDirectRule(); // 清空规则
                Rule rule = new Rule();
                if (proxySkipLan) {
                    for (String ip : new String[]{
                            "127.0.0.0/8", "10.0.0.0/8", "100.64.0.0/10",
                            "169.254.0.0/16", "172.16.0.0/12", "192.0.0.0/24",
                            "192.0.2.0/24", "192.88.99.0/24", "192.168.0.0/16",
                            "198.18.0.0/15", "198.51.100.0/24", "203.0.113.0/24",
                            "224.0.0.0/4", "240.0.0.0/4"}) {
                        rule.setRule(ip);
                        Engine.addDirectRule(rule);
                    }
                }
                if (!isSsly) {
                    rule.setRule("114.114.114.114");
                    Engine.addDirectRule(rule);
                }
                Engine.insert(key);
                Engine.start();
                established = true;
                break;
            } catch (PackageManager.NameNotFoundException e) {
                try {
                    Thread.sleep(1000); // 等待 1 秒
                    retryCount++;
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        if (!established) {
            stopSelf();
            return START_STICKY;
        }
        started = true;
        return START_STICKY;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // 创建通知渠道
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "vpn_channel",
                    getApplicationInfo().loadLabel(getPackageManager()) + "-加速流量通知",
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationManager.createNotificationChannel(channel);
        }
    }

    public final Notification buildNotification(String text) {
        NotificationBuilder builder = new NotificationBuilder(this);
        builder.contentTitle = "本次加速流量".length() > 5120 ? "本次加速流量".subSequence(0, 5120) : "本次加速流量";
        builder.contentText = text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
        builder.notification.icon = R.drawable.notice;
        builder.priority = Notification.PRIORITY_LOW;
        NotificationHelper compatBuilder = new NotificationHelper(builder);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            compatBuilder.platformBuilder.setExtras(compatBuilder.extras);
        }
        Notification notification = compatBuilder.platformBuilder.build();
        return notification;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        stopSelf();
        if (tunFd != null) {
            try {
                tunFd.close();
                tunFd = null;
            } catch (IOException e) {
            }
        }
        Engine.stop();
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        stopForeground(true);
        notificationManager.cancel(1);
    }
}
