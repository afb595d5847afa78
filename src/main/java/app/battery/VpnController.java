/*
 * Starts the VPN service with the stored proxy settings and polls until it is up; if it does not
 * come up, it sends a stop and polls until it is down. updateConfig supplies the values that
 * startInternal copies into the start intent, so it must run before startAndWait. Every wait polls
 * every 200 ms for at most 8000 ms and blocks the calling thread for that time.
 */
package app.battery;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.ly.proxy.MyVpnService;

import engine.Engine;

public final class VpnController {
    public final Context context;
    public final Handler handler;
    public final String appName;
    public int proxyMode;
    public String proxyConfig;
    public String proxyFilter;
    public boolean proxySkipLan;

    public VpnController(Context context, String appName) {
        this.context = context;
        // The no-argument Handler binds to the constructing thread's looper, so the constructor
        // throws on a thread without one.
        this.handler = new Handler();
        this.appName = appName;
    }

    /**
     * Stopped means the engine is not reported started while isRunning is set, and getStartState
     * returns 0. An Engine call that throws, including a linkage error, counts as not started and
     * state 0, so a library that fails to load reads as stopped.
     */
    public static boolean isStopped() {
        boolean localRunning = false;
        if (MyVpnService.isRunning) {
            try {
                localRunning = Engine.isStarted();
            } catch (Exception | Error ignored) {
            }
        }
        if (localRunning) return false;
        int status = 0;
        try {
            status = Engine.getStartState();
        } catch (Exception | Error ignored) {
        }
        return status == 0;
    }

    public void updateConfig(int mode, String config, String filter, boolean skipLan) {
        this.proxyMode = mode;
        this.proxyConfig = config;
        this.proxyFilter = filter;
        this.proxySkipLan = skipLan;
    }

    public boolean startAndWait() {
        return startInternal();
    }

    /**
     * Returns true as soon as isStopped holds. It returns false after 8000 ms, or right away on
     * interrupt, with the interrupt flag restored.
     */
    public static boolean waitUntilStopped() {
        final long timeoutMs = 8000;
        final long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            if (isStopped()) return true;
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return false;
    }

    private boolean startInternal() {
        boolean success = false;
        Intent startServiceIntent = new Intent(context, MyVpnService.class);
        startServiceIntent.putExtra("appName", appName);
        startServiceIntent.putExtra("proxyMode", proxyMode);
        startServiceIntent.putExtra("proxyConfig", proxyConfig);
        startServiceIntent.putExtra("proxyFilter", proxyFilter);
        startServiceIntent.putExtra("proxySkipLan", proxySkipLan);
        startServiceIntent.putExtra("stop", false);
        context.startService(startServiceIntent);
        // Success needs both Engine.isStarted and MyVpnService listed in getRunningServices. For
        // example, an engine that is up at 600 ms while its service is not yet listed keeps the
        // loop polling.
        final long deadline = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < deadline) {
            boolean engineRunning = false;
            if (MyVpnService.isRunning) {
                try {
                    engineRunning = Engine.isStarted();
                } catch (Exception | Error ignored) {
                }
            }
            if (engineRunning) {
                // 引擎已启动，再确认服务确实在运行
                boolean serviceRunning = false;
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    for (ActivityManager.RunningServiceInfo info : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                        if (MyVpnService.class.getName().equals(info.service.getClassName())) {
                            serviceRunning = true;
                            break;
                        }
                    }
                }
                if (serviceRunning) {
                    success = true;
                    break;
                }
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (!success) {
            // 启动失败时发送停止指令并等待停止
            Intent stopServiceIntent = new Intent(context, MyVpnService.class);
            // The result of waitUntilStopped is ignored, so false is returned whether or not the
            // stop finishes within its 8000 ms.
            stopServiceIntent.putExtra("stop", true);
            stopServiceIntent.putExtra("clearConfig", true);
            context.startService(stopServiceIntent);
            waitUntilStopped();
        }
        return success;
    }
}
