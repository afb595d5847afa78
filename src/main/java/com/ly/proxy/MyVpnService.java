/*
 * Runs the VPN as a foreground Android service around the native Engine. onStartCommand takes
 * proxy settings either from the start Intent, saving them to the VpnConfig preferences, or from
 * those preferences once ProxyConfigValidator accepts them, when the Intent is null or carries no
 * config. It then shows a foreground notification and hands startup to a worker thread. A stop
 * Intent or onDestroy leads to stopVpn, which tears down keep-alive, the engine and the tun
 * interface. The started, stopped and stopping flags, with stopped and stopping guarded by
 * stateLock, keep start and stop from running twice.
 */
package com.ly.proxy;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.daimatu.lyproxy.R;

import engine.Engine;
import engine.Rule;
import engine.SocketProtector;

import app.battery.CrashRestartHandler;
import app.battery.VpnStartTask;
import app.battery.VpnStopTask;

import java.io.IOException;

import notification.NotificationBuilder;
import notification.NotificationHelper;

public class MyVpnService extends VpnService {

    // 静态标志位
    public static boolean sslyMode;

    /**
     * Cleared both when a start begins and when stopVpn runs; being static, it can be read without
     * a service instance.
     */
    public static volatile boolean isRunning;
    public Handler workHandler;
    public String appName;
    /**
     * True from the moment onStartCommand launches the start worker until stopVpn finishes. It
     * blocks a second start, decides whether a stop Intent spawns a stop thread, and decides
     * whether onTaskRemoved defers to the superclass.
     */
    public volatile boolean started;
    public String statusText = "";  // status 只保存状态文字
    public boolean skipLan;
    /**
     * stopped starts as true, so stopVpn returns at once before the first start; stopped and
     * stopping are only touched inside stateLock.
     */
    public boolean stopped = true;
    public boolean stopping = false;
    public final Object stateLock = new Object();
    public int proxyMode;
    public String proxyConfig;
    public String proxyFilter;
    /**
     * Seconds since the epoch, taken at start; getTrafficStats subtracts it from the current time
     * to get the elapsed duration.
     */
    public long startTime;
    public NotificationManager notificationManager;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public ParcelFileDescriptor tunInterface;
    /**
     * -1 means no descriptor; stopVpn puts it back to -1.
     */
    public int tunFd = -1;
    public KeepAliveManager keepAliveManager;
    /**
     * Saved in onCreate before the crash handler is replaced, and put back in onDestroy.
     */
    public Thread.UncaughtExceptionHandler previousExceptionHandler;

    /**
     * 获取统计信息
     *
     * @return 统计信息文本
     */
    public final String getTrafficStats() {
        // Each counter falls back to 0 on its own if the native call throws, linkage errors
        // included, so one failing counter does not blank the whole line.
        try {
            long upload, download;
            try {
                upload = Engine.getUpload();
            } catch (Exception | Error e) {
                upload = 0;
            }
            try {
                download = Engine.getDownload();
            } catch (Exception | Error e) {
                download = 0;
            }

            long nowSeconds = System.currentTimeMillis() / 1000;
            // Example: startTime 1000 and now 4723 give 3723 seconds, which formatDuration renders
            // as 1小时02分钟03秒.
            long elapsedSeconds = nowSeconds - startTime;

            String durationStr = formatDuration(elapsedSeconds);

            return "上传：" + formatBytes(upload) + " / 下载：" + formatBytes(download)
                    + "  已加速时长：" + durationStr;
        } catch (Exception e) {
            return "流量获取失败";
        }
    }

    /**
     * 设置Socket保护器
     */
    public final void setupSocketProtector() {
        // From API 23 the engine's protector is cleared and failures there are ignored. Below that
        // a protector is installed, and any failure is rethrown as RuntimeException so the
        // caller's start fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6.0 及以上清除 socket 保护器
            try{
                Engine.clearSocketProtector();
            }catch (Exception | Error e){

            }
        } else {
            SocketProtector protector = new SocketProtector() {
                @Override
                public boolean protect(long fd) {
                    // VpnService.protect takes an int, so descriptors outside the int range are
                    // refused before narrowing; fd 2^31 returns false instead of wrapping
                    // negative.
                    if (fd < 0 || fd > Integer.MAX_VALUE) return false;
                    // Protected sockets bypass the tunnel, which keeps the engine's own upstream
                    // traffic from looping back into the VPN.
                    return MyVpnService.this.protect((int) fd);
                }
            };

            try {
                Engine.setSocketProtector(protector);
            } catch (UnsatisfiedLinkError e) {
                throw new RuntimeException("设置Socket保护器失败：库未加载", e);
            } catch (Exception e) {
                throw new RuntimeException("设置Socket保护器失败", e);
            } catch (Error e) {
                throw new RuntimeException("设置Socket保护器失败：严重错误", e);
            }
        }
    }

    /**
     * 构建通知
     */
    public final Notification buildNotification(String statusStr) {
        // 点击通知打开应用
        Intent intent = new Intent(this, MainActivity.class);
        // Brings an existing MainActivity to the front instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int sdkInt = Build.VERSION.SDK_INT;
        // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
        // there. FLAG_UPDATE_CURRENT refreshes a pending intent already held under request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, intent,
                sdkInt >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationBuilder builder = new NotificationBuilder(this);

        // 截断标题和内容
        builder.contentTitle = "本次加速流量".length() > 5120 ? "本次加速流量".subSequence(0, 5120) : "本次加速流量";
        // Text longer than 5120 characters is cut to that length; shorter text passes unchanged.
        builder.contentText = statusStr.length() > 5120 ? statusStr.subSequence(0, 5120) : statusStr;
        Notification notification = builder.notification;
        notification.icon = R.drawable.notice;
        builder.priority = Notification.PRIORITY_LOW;
        builder.contentIntent = pendingIntent;
        // Clears auto-cancel so tapping the notification does not dismiss the ongoing status.
        notification.flags &= ~Notification.FLAG_AUTO_CANCEL;

        // 由 NotificationHelper 生成最终通知
        NotificationHelper notifyHelper = new NotificationHelper(builder);
        if (sdkInt < Build.VERSION_CODES.O && sdkInt < Build.VERSION_CODES.N) {
            notifyHelper.platformBuilder.setExtras(notifyHelper.extras);
        }
        return notifyHelper.platformBuilder.build();
    }


    /**
     * 停止VPN服务
     */
    public final void stopVpn() {
        // 防止并发停止
        synchronized (stateLock) {
            // Only the first caller after a start goes on. A call while stopped, or while another
            // stop is in progress, returns immediately.
            if (stopped || stopping) return;
            stopping = true;
        }

        try {
            isRunning = false;

            // 停止保活机制
            if (keepAliveManager != null) {
                keepAliveManager.stop();
            }

            try {
                // Engine failures are swallowed so the tun interface, handler queue and flags are
                // still cleaned up.
                Engine.stop();
            } catch (Exception | Error e) {
            }
            tunFd = -1; // 服务停止时重置 tun 描述符

            // 关闭 tun 接口
            if (tunInterface != null) {
                try {
                    tunInterface.close();
                    // The field is nulled only when close succeeds.
                    tunInterface = null;
                } catch (IOException ignored) {
                }
            }

            // 清理 Handler 任务
            if (workHandler != null) workHandler.removeCallbacksAndMessages(null);

            statusText = ""; // 重置 status 文字

            // 移除前台状态并清理
            mainHandler.post(new VpnStartTask(this, 0));
        } finally {
            // The finally block resets the flags even if a step throws, so a later onStartCommand
            // can start again.
            started = false;
            synchronized (stateLock) {
                stopped = true;
                stopping = false;
            }
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        // 设置崩溃处理器
        previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The handler applies to the whole process until onDestroy restores the saved one.
        Thread.setDefaultUncaughtExceptionHandler(new CrashRestartHandler(this));

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 notifications need a channel; vpn_channel is created here before any
            // notification is built.
            NotificationChannel channel = new NotificationChannel(
                    "vpn_channel",
                    getApplicationInfo().loadLabel(getPackageManager()) + "-加速流量通知",
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationManager.createNotificationChannel(channel);
        }

        // 初始化保活管理器
        keepAliveManager = new KeepAliveManager(this);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // && binds tighter than ||, so this branch runs when the intent is null, or when it has no
        // proxyConfig extra and no true stop flag. A system restart after START_STICKY, for
        // example, delivers a null intent.
        if (intent == null || !intent.hasExtra("proxyConfig") && !intent.getBooleanExtra("stop", false)) {
            // 系统重启服务，或不带配置启动（如系统的始终开启VPN）时，从持久化配置恢复
            boolean hasValidConfig = false;
            try {
                android.content.SharedPreferences prefs = getSharedPreferences("VpnConfig", MODE_PRIVATE);
                // 先检测配置是否存在，且配置合法
                if (prefs.contains("proxyConfig")) {
                    proxyMode = prefs.getInt("proxyMode", 0);
                    proxyConfig = prefs.getString("proxyConfig", "");
                    proxyFilter = prefs.getString("proxyFilter", "");
                    appName = prefs.getString("appName", "");
                    skipLan = prefs.getBoolean("proxySkipLan", false);

                    // 校验
                    if (proxyConfig != null && !proxyConfig.isEmpty()) {
                        ProxyConfigValidator.ValidationResult result = ProxyConfigValidator.validate(proxyConfig);
                        if (result.valid) {
                            // 配置合法
                            hasValidConfig = true;
                            // 使用验证后的配置
                            if (result.config != null) {
                                // proxyConfig takes the normalized JSON (lower-case type, trimmed
                                // ip, user and pass filled in), while the preferences keep the
                                // text as saved.
                                proxyConfig = result.config.toString();
                            }
                        } else {
                            // An invalid saved config wipes every VpnConfig key, so later restarts
                            // also stop at once.
                            prefs.edit().clear().apply();

                        }
                    }
                }
            } catch (Exception e) {
                // 任何异常都不抛出，直接停止服务
            }

            // 如果配置不存在或不合法，直接停止服务
            if (!hasValidConfig) {
                // START_NOT_STICKY keeps the system from restarting a service that has no usable
                // config.
                stopSelf();
                return START_NOT_STICKY;
            }
        } else {
            // 检查是否是停止操作
            boolean isStopAction = intent.getBooleanExtra("stop", false);
            if (isStopAction) {
                // 停止服务时，可选清除持久化配置（clearConfig=true 时清除）
                boolean clearConfig = intent.getBooleanExtra("clearConfig", false);
                if (clearConfig) {
                    try {
                        getSharedPreferences("VpnConfig", MODE_PRIVATE).edit().clear().apply();
                    } catch (Exception e) {
                    }
                }

                // 停止服务
                // 如果服务已启动，异步处理停止操作，避免阻塞主线程
                if (started) {
                    new Thread(new VpnStopTask(this, 0), "vpn-stop-worker").start();
                } else {
                    // 服务未启动，直接停止
                    stopSelf();
                }
                return START_STICKY;
            }

            // 从 Intent 读取配置
            proxyMode = intent.getIntExtra("proxyMode", 0);
            // Values from the Intent are stored and used without validation, unlike the restore
            // path.
            proxyConfig = intent.getStringExtra("proxyConfig");
            proxyFilter = intent.getStringExtra("proxyFilter");
            appName = intent.getStringExtra("appName");
            skipLan = intent.getBooleanExtra("proxySkipLan", false);

            // 保存完整配置到持久化存储（用于系统重启后恢复）
            try {
                android.content.SharedPreferences prefs = getSharedPreferences("VpnConfig", MODE_PRIVATE);
                android.content.SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("proxyMode", proxyMode);
                editor.putString("proxyConfig", proxyConfig);
                editor.putString("proxyFilter", proxyFilter);
                editor.putString("appName", appName);
                editor.putBoolean("proxySkipLan", skipLan);
                // apply writes asynchronously, so startup does not wait on disk.
                editor.apply();
            } catch (Exception e) {
                // 保存失败，忽略
            }
        }

        // A start while already started only refreshes the fields above; the running worker keeps
        // going.
        if (!started) {
            started = true;
            isRunning = false;
            synchronized (stateLock) {
                stopped = false;
            }

            // 启动前台服务
            startForeground(1, buildNotification("Initializing..."));

            // 初始化 startTime（服务启动时记录）
            startTime = System.currentTimeMillis() / 1000;

            // 设置SSLY模式标志位
            sslyMode = proxyConfig.toLowerCase().contains("\"type\":\"ssly\"");

            // 启动工作线程
            new Thread(new VpnStartTask(this, 1), "vpn-start-worker").start();
        }
        return START_STICKY;
    }



    @SuppressLint("DefaultLocale")
    public static String formatBytes(long bytes) {
        // Below 1024 the raw byte count is printed. Otherwise exp is the floor of log base 1024
        // and picks unit letter exp-1: 1536 gives exp 1, so 1.5 KB.
        if (bytes < 1024) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        String pre = "KMGTPE".charAt(exp - 1) + "";
        return String.format("%.1f %sB", bytes / Math.pow(1024, exp), pre);
    }

    @SuppressLint("DefaultLocale")
    public static String formatDuration(long seconds) {
        // Example: 90061 seconds gives 25 hours, 1 minute and 1 second, which the last branch
        // prints as 1天01小时01分钟01秒.
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long remainingSeconds = seconds % 60;
        if (seconds < 60) {
            return String.format("%d秒", remainingSeconds);
        }
        if (hours == 0) {
            return String.format("%d分钟%02d秒", minutes, remainingSeconds);
        }
        if (hours < 24) {
            return String.format("%d小时%02d分钟%02d秒", hours, minutes, remainingSeconds);
        }
        long days = hours / 24;
        long remainingHours = hours % 24;
        return String.format("%d天%02d小时%02d分钟%02d秒", days, remainingHours, minutes, remainingSeconds);
    }

    /**
     * 添加VPN路由规则
     */
    public final void addRoutes() {
        try {
            // With skipLan, each loopback, private, link-local, documentation, multicast and
            // reserved IPv4 block is handed to the Engine as a direct rule.
            if (skipLan) {
                String[] lanRules = {
                        "127.0.0.0/8", "10.0.0.0/8", "100.64.0.0/10",
                        "169.254.0.0/16", "172.16.0.0/12", "192.0.0.0/24",
                        "192.0.2.0/24", "192.88.99.0/24", "192.168.0.0/16",
                        "198.18.0.0/15", "198.51.100.0/24", "203.0.113.0/24",
                        "224.0.0.0/4", "240.0.0.0/4"
                };
                for (String ruleText : lanRules) {
                    Rule rule = new Rule();
                    rule.setRule(ruleText);
                    Engine.addDirectRule(rule);
                }
            }

            Rule lastRule = new Rule();
            // Outside ssly mode, one more direct rule for the fixed address below is added.
            if (!sslyMode) {
                lastRule.setRule("114.114.114.114");
                Engine.addDirectRule(lastRule);
            }

        } catch (Exception e) {
            // Any failure is rethrown, so the caller's start fails rather than running with
            // partial rules.
            throw new RuntimeException("规则配置失败", e);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // This does nothing if stopVpn already ran.
        stopVpn();
        // 恢复 onCreate 前的崩溃处理器
        Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        // 应用从最近任务中移除时，若VPN正在运行则保持连接，不停止服务
        if (!started) {
            // 如果VPN未运行，调用父类方法
            super.onTaskRemoved(rootIntent);
        }
        // 如果VPN正在运行，不执行任何操作，保持连接
    }

    /**
     * Android 14+ 前台服务超时回调
     */
    @Override
    public final void onTimeout(int startId) {
        // The superclass is only called on API 34 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            super.onTimeout(startId);
        }
    }
}
