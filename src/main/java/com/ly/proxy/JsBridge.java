/*
 * Exposes a set of @JavascriptInterface methods to the script of a page in a WebView, and most of
 * them report their outcome as the string form of a JsonResult success or failure. The methods
 * fall into several groups: saved proxy lines kept as a JSON array in the "SavedLines" text file
 * through FileHelper; VPN start, stop and restart through VpnController and intents to
 * MyVpnService; traffic, ad and line-test data from the native Engine; clipboard, network
 * addresses and battery-optimization settings; and APK update download and install through
 * UpdateManager. Work that touches the UI is handed to the activity's UI thread, to the
 * main-looper handler or to WebView.post, while VPN control blocks the calling thread until the
 * service reaches a state. Several methods need the context to be a MainActivity and otherwise
 * return a failure.
 */
package com.ly.proxy;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import engine.Engine;

import app.battery.BatteryOptimizer;
import app.battery.FileHelper;
import app.battery.InstalledAppsLoader;
import app.battery.JsonResult;
import app.battery.MainActionRunnable;
import app.battery.ToastRunnable;
import app.battery.VpnController;
import app.battery.WebViewCallbackTask;
import app.battery.ControlVpnTask;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsBridge {

    /**
     * Used for file access, system services and launching activities; methods that need activity
     * features cast it to MainActivity and fail when it is anything else.
     */
    public final Context context;
    public final WebView webView;
    public final VpnController vpnController;
    public final UpdateManager apkUpdater;
    public final VersionInfo versionInfo;
    /**
     * Bound to the main looper in the constructor, so work posted from a background thread, such
     * as the download-failure task, runs on the UI thread whichever thread built the bridge.
     */
    public final Handler handler;

    public JsBridge(Context context, WebView webView, VpnController vpnController, UpdateManager apkUpdater, VersionInfo versionInfo) {
        this.context = context;
        this.webView = webView;
        this.vpnController = vpnController;
        this.apkUpdater = apkUpdater;
        this.versionInfo = versionInfo;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Picks the largest 1024-based unit not above the value: 1536 gives exp 1, prefix K and "1.5
     * KB", while values below 1024, negatives included, print as plain bytes; String.format uses
     * the default locale, so the decimal separator can be a comma.
     */
    @SuppressLint("DefaultLocale")
    public static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        // exp is at least 1 here because bytes is at least 1024, so the index into the prefix
        // string never falls below zero.
        char pre = "KMGTPE".charAt(exp - 1);
        return String.format("%.1f %sB", bytes / Math.pow(1024, exp), pre);
    }

    /** 在界面线程上以 Toast 显示消息 */
    public final void showMessage(String text) {
        // The runnable is invoked directly on the caller's thread instead of being posted.
        new ToastRunnable(context, text).run();
    }

    /**
     * Calls the page's window.onDownloadFailed only when the page defines it; any exception from
     * evaluating is swallowed, so the caller never sees a failed notification.
     */
    public final void notifyDownloadFailed(String url) {
        try {
            // 以JSON字符串字面量传入，避免破坏脚本
            String js = "if (window.onDownloadFailed) { window.onDownloadFailed(" + JSONObject.quote(url) + "); }";
            // No result callback is given because the return value of the page handler is not
            // used.
            webView.evaluateJavascript(js, null);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the file text as the data payload without parsing it; a missing or unreadable file
     * keeps the initial "[]", and an empty file is replaced with "[]", so in both cases the page
     * gets an empty array.
     */
    @JavascriptInterface
    public String getSavedLines() {
        try {
            String linesData = "[]";
            try {
                linesData = FileHelper.readTextFile(context, "SavedLines");
            } catch (IOException e) {
            }
            return JsonResult.success(linesData.isEmpty() ? "[]" : linesData, "获取成功").toString();
        } catch (Exception e) {
            return JsonResult.failure("获取线路列表失败: " + e.getMessage()).toString();
        }
    }

    /**
     * Rebuilds the array without every entry whose id matches, so duplicate ids are all removed;
     * optString gives "" for entries without an id, so deleting "" removes those, and a null
     * lineId throws and comes back as a failure.
     */
    @JavascriptInterface
    public String deleteLine(String lineId) {
        try {
            // Unlike getSavedLines, a missing file is not treated as empty here: the IOException
            // falls to the outer catch and the call fails.
            String existing = FileHelper.readTextFile(context, "SavedLines");
            JSONArray lines = new JSONArray(existing);
            JSONArray updated = new JSONArray();
            boolean removed = false;
            for (int i = 0; i < lines.length(); i++) {
                JSONObject item = lines.getJSONObject(i);
                if (!lineId.equals(item.optString("id"))) {
                    updated.put(item);
                } else {
                    removed = true;
                }
            }
            // Nothing is written when no entry matched, which leaves the file untouched.
            if (!removed) {
                return JsonResult.failure("线路不存在").toString();
            }
            FileHelper.writeTextFile(context, "SavedLines", updated.toString());
            return JsonResult.success(null, "线路删除成功").toString();
        } catch (Exception e) {
            return JsonResult.failure("删除线路失败: " + e.getMessage()).toString();
        }
    }

    /**
     * Reads version and info under versionInfo.lock; info is embedded as a JSON object when it
     * parses, as a plain string when it does not, and left out when it is null or empty.
     */
    @JavascriptInterface
    public String getVersionInfo() {
        try {
            String currentVersion;
            String vInfo;
            synchronized (versionInfo.lock) {
                currentVersion = versionInfo.version;
            }
            synchronized (versionInfo.lock) {
                vInfo = versionInfo.info;
            }
            JSONObject result = new JSONObject();
            result.put("currentVersion", currentVersion);
            if (vInfo != null && !vInfo.isEmpty()) {
                try {
                    result.put("versionInfo", new JSONObject(vInfo));
                } catch (JSONException e) {
                    result.put("versionInfo", vInfo);
                }
            }
            return JsonResult.success(result, "获取版本信息成功").toString();
        } catch (Exception e) {
            return JsonResult.failure("获取版本信息失败: " + e.getMessage()).toString();
        }
    }

    /**
     * Reports running only when the service flag is set and the native engine also says it has
     * started; an Exception or Error from the engine, such as UnsatisfiedLinkError when its
     * library is absent, counts as not started.
     */
    @JavascriptInterface
    public String getVpnStatus() {
        try {
            boolean running = false;
            if (MyVpnService.isRunning) {
                boolean started;
                try {
                    started = Engine.isStarted();
                } catch (Exception | Error e) {
                    started = false;
                }
                if (started) {
                    running = true;
                }
            }
            JSONObject data = new JSONObject();
            data.put("running", running);
            return JsonResult.success(data, "获取状态成功").toString();
        } catch (Exception e) {
            return JsonResult.failure("获取状态失败: " + e.getMessage()).toString();
        }
    }

    /**
     * A non-MainActivity context yields a failure; if PowerManager is unavailable, the check
     * defaults to completed.
     */
    @JavascriptInterface
    public String isBackgroundSettingsCompleted() {
        try {
            if (context instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) context;
                boolean ignoringBatteryOpt = true;
                // Build.VERSION_CODES.M is API 23, where per-app battery optimization and
                // isIgnoringBatteryOptimizations appeared, so older devices keep the default true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PowerManager powerManager = (PowerManager) mainActivity.getSystemService(Context.POWER_SERVICE);
                    if (powerManager != null) {
                        ignoringBatteryOpt = powerManager.isIgnoringBatteryOptimizations(mainActivity.getPackageName());
                    }
                }
                JSONObject data = new JSONObject();
                data.put("completed", ignoringBatteryOpt);
                return JsonResult.success(data, "查询成功").toString();
            }
            return JsonResult.failure("无法检查设置").toString();
        } catch (Exception e) {
            return JsonResult.failure("检查失败: " + e.getMessage()).toString();
        }
    }

    /**
     * The status text comes from a new BatteryOptimizer built on the activity for each call.
     */
    @JavascriptInterface
    public String getBackgroundSettingsStatus() {
        try {
            if (context instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) context;
                BatteryOptimizer optimizer = new BatteryOptimizer(mainActivity);
                String status = optimizer.getStatusSummary();
                JSONObject data = new JSONObject();
                data.put("status", status);
                return JsonResult.success(data, "获取状态成功").toString();
            }
            return JsonResult.failure("无法获取状态").toString();
        } catch (Exception e) {
            return JsonResult.failure("获取状态失败: " + e.getMessage()).toString();
        }
    }

    /**
     * Does not query the server: running is always reported as true, together with the constant
     * RemoteApiServer.PORT.
     */
    @JavascriptInterface
    public String getRemoteApiStatus() {
        try {
            JSONObject data = new JSONObject();
            data.put("running", true);
            data.put("port", RemoteApiServer.PORT);
            return JsonResult.success(data, "远程API正在运行").toString();
        } catch (Exception e) {
            return JsonResult.failure("获取状态失败: " + e.getMessage()).toString();
        }
    }

    /**
     * Succeeds even when the activity has no remoteApiServer, in which case nothing is reloaded.
     */
    @JavascriptInterface
    public String reloadRemoteApiConfig() {
        try {
            if (context instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) context;
                if (mainActivity.remoteApiServer != null) {
                    mainActivity.remoteApiServer.reloadConfig();
                }
                return JsonResult.success(null, "配置已重新加载").toString();
            }
            return JsonResult.failure("无法获取MainActivity实例").toString();
        } catch (Exception e) {
            return JsonResult.failure("重新加载失败: " + e.getMessage()).toString();
        }
    }

    /**
     * Removing the "no_more_battery_tips" key from "BatteryOptimizationPrefs" turns the battery
     * tips back on; apply() writes to disk asynchronously, so success is returned before the write
     * finishes.
     */
    @JavascriptInterface
    public String resetBackgroundSettingsTips() {
        try {
            if (context instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) context;
                SharedPreferences prefs = mainActivity.getSharedPreferences("BatteryOptimizationPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("no_more_battery_tips");
                editor.apply();
                return JsonResult.success(null, "已重置'不再提示'设置").toString();
            }
            return JsonResult.failure("无法重置设置").toString();
        } catch (Exception e) {
            return JsonResult.failure("重置失败: " + e.getMessage()).toString();
        }
    }

    /**
     * Only the first item of the primary clip is read; each empty case (no service or clip, no
     * items, no text) returns its own failure message.
     */
    @JavascriptInterface
    public String getClipboardText() {
        try {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null && clipboard.hasPrimaryClip()) {
                android.content.ClipData clip = clipboard.getPrimaryClip();
                if (clip != null && clip.getItemCount() > 0) {
                    CharSequence text = clip.getItemAt(0).getText();
                    if (text != null) {
                        return JsonResult.success(text.toString(), "读取成功").toString();
                    }
                    return JsonResult.failure("剪贴板内容为空").toString();
                }
                return JsonResult.failure("剪贴板无数据").toString();
            }
            return JsonResult.failure("剪贴板服务不可用或无内容").toString();
        } catch (Exception e) {
            return JsonResult.failure("读取失败: " + e.getMessage()).toString();
        }
    }

    /**
     * The text, null included, goes straight to ClipData.newPlainText under the label "text".
     */
    @JavascriptInterface
    public String copyToClipboard(String text) {
        try {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                android.content.ClipData clip = android.content.ClipData.newPlainText("text", text);
                clipboard.setPrimaryClip(clip);
                return JsonResult.success(null, "复制成功").toString();
            }
            return JsonResult.failure("剪贴板服务不可用").toString();
        } catch (Exception e) {
            return JsonResult.failure("复制失败: " + e.getMessage()).toString();
        }
    }

    /**
     * The app's own package name is passed to the loader, and the string the loader returns
     * becomes the data payload unchanged.
     */
    @JavascriptInterface
    public String getInstalledApps() {
        try {
            PackageManager pm = context.getPackageManager();
            String selfPackage = context.getPackageName();
            String appsArray = InstalledAppsLoader.loadInstalledApps(context, pm, selfPackage);
            return JsonResult.success(appsArray, "获取应用列表成功").toString();
        } catch (Exception e) {
            return JsonResult.failure("获取应用列表失败: " + e.getMessage()).toString();
        }
    }

    /**
     * Lists addresses of interfaces that are up and not loopback, each as an object with ip, type
     * and interfaceName.
     */
    @JavascriptInterface
    public String getDeviceIpAddresses() {
        try {
            JSONArray addresses = new JSONArray();
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                    while (inetAddresses.hasMoreElements()) {
                        InetAddress address = inetAddresses.nextElement();
                        if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                            JSONObject item = new JSONObject();
                            String hostAddress = address.getHostAddress();
                            if (address instanceof Inet4Address) {
                                item.put("ip", hostAddress);
                                item.put("type", "ipv4");
                            } else if (address instanceof Inet6Address) {
                                // 去掉IPv6地址中的作用域后缀（%接口名）
                                int scopeIndex = hostAddress.indexOf('%');
                                // Only a '%' after the first character is cut, so
                                // "2001:db8::1%wlan0" becomes "2001:db8::1".
                                if (scopeIndex > 0) {
                                    hostAddress = hostAddress.substring(0, scopeIndex);
                                }
                                item.put("ip", hostAddress);
                                item.put("type", "ipv6");
                            }
                            // An address that is neither IPv4 nor IPv6 still gets an entry,
                            // holding only interfaceName.
                            item.put("interfaceName", networkInterface.getDisplayName());
                            addresses.put(item);
                        }
                    }
                }
            }
            return JsonResult.success(addresses, "获取IP地址成功").toString();
        } catch (Exception e) {
            return JsonResult.failure("获取IP地址失败: " + e.getMessage()).toString();
        }
    }

    /**
     * The integer given to MainActionRunnable selects the action; success means only that the
     * runnable was queued on the UI thread, not that the settings screen opened.
     */
    @JavascriptInterface
    public String requestBatteryOptimization() {
        try {
            if (context instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) context;
                mainActivity.runOnUiThread(new MainActionRunnable(mainActivity, 3));
                return JsonResult.success(null, "已打开电池优化设置").toString();
            }
            return JsonResult.failure("无法打开设置").toString();
        } catch (Exception e) {
            return JsonResult.failure("请求失败: " + e.getMessage()).toString();
        }
    }

    /**
     * Queues MainActionRunnable with a different selector; success is returned before the check
     * runs.
     */
    @JavascriptInterface
    public String checkBackgroundSettings() {
        try {
            if (context instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) context;
                mainActivity.runOnUiThread(new MainActionRunnable(mainActivity, 1));
                return JsonResult.success(null, "已开始检查后台运行设置").toString();
            }
            return JsonResult.failure("无法检查设置").toString();
        } catch (Exception e) {
            return JsonResult.failure("检查失败: " + e.getMessage()).toString();
        }
    }

    /**
     * Uses the same queuing with another selector, so the result shows only that the task was
     * posted.
     */
    @JavascriptInterface
    public String checkBackgroundSettingsManually() {
        try {
            if (context instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) context;
                mainActivity.runOnUiThread(new MainActionRunnable(mainActivity, 2));
                return JsonResult.success(null, "已开始检查后台运行设置").toString();
            }
            return JsonResult.failure("无法检查设置").toString();
        } catch (Exception e) {
            return JsonResult.failure("检查失败: " + e.getMessage()).toString();
        }
    }

    /**
     * Runs the same check as isBackgroundSettingsCompleted, except that a non-MainActivity context
     * reports success with ignored false instead of a failure.
     */
    @JavascriptInterface
    public String getBatteryOptimizationStatus() {
        try {
            boolean ignoringBatteryOpt = false;
            if (context instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) context;
                ignoringBatteryOpt = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PowerManager powerManager = (PowerManager) mainActivity.getSystemService(Context.POWER_SERVICE);
                    if (powerManager != null) {
                        ignoringBatteryOpt = powerManager.isIgnoringBatteryOptimizations(mainActivity.getPackageName());
                    }
                }
            }
            JSONObject data = new JSONObject();
            data.put("ignored", ignoringBatteryOpt);
            return JsonResult.success(data, "获取电池优化状态成功").toString();
        } catch (Exception e) {
            return JsonResult.failure("获取状态失败: " + e.getMessage()).toString();
        }
    }

    /**
     * Queues the tips display on the UI thread; success is returned before it shows.
     */
    @JavascriptInterface
    public String showBatteryTips() {
        try {
            if (context instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) context;
                mainActivity.runOnUiThread(new MainActionRunnable(mainActivity, 4));
                return JsonResult.success(null, "已显示省电设置提示").toString();
            }
            return JsonResult.failure("无法显示提示").toString();
        } catch (Exception e) {
            return JsonResult.failure("显示失败: " + e.getMessage()).toString();
        }
    }

    /**
     * Accepts only a single path segment: "settings.json" passes, while null, "", ".", "..", any
     * name containing '/' or '\\', and any containing a NUL character are rejected.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

    /**
     * Keys map directly to file names for FileHelper, so "SavedLines" here reads the same file the
     * line methods use; an IOException such as a missing file is reported as success with an empty
     * string.
     */
    @JavascriptInterface
    public String getLocalStorage(String key) {
        if (!isPlainFileName(key)) {
            return JsonResult.failure("无效的键名").toString();
        }
        try {
            String value = FileHelper.readTextFile(context, key);
            return JsonResult.success(value, "读取成功").toString();
        } catch (IOException e) {
            return JsonResult.success("", "文件不存在，返回空值").toString();
        }
    }

    /**
     * Replaces the whole file for the key; writing "SavedLines" replaces the line list used by
     * saveLine, updateLine and deleteLine.
     */
    @JavascriptInterface
    public String setLocalStorage(String key, String value) {
        if (!isPlainFileName(key)) {
            return JsonResult.failure("无效的键名").toString();
        }
        try {
            FileHelper.writeTextFile(context, key, value);
            return JsonResult.success(null, "保存成功").toString();
        } catch (IOException e) {
            return JsonResult.failure("保存失败: " + e.getMessage()).toString();
        }
    }

    @JavascriptInterface
    public String setUpdateTargetVersion(String version) {
        try {
            // The field is assigned directly from the bridge thread, without locking, and is used
            // by the updater on later calls.
            apkUpdater.versionName = version;
            return JsonResult.success(null, "已设置目标版本").toString();
        } catch (Exception e) {
            return JsonResult.failure("设置失败: " + e.getMessage()).toString();
        }
    }

    /**
     * Turns native ad data into a JsonResult: an "error" key becomes a failure, an object with
     * both "ad_list" and "ok" is returned as an object, any other text, parseable or not, is
     * returned as a raw string, and empty text yields an empty ad object.
     */
    @JavascriptInterface
    public String getAdData() {
        try {
            String adData;
            try {
                // A null from the engine becomes "{}", which parses with no keys and is returned
                // as the raw string "{}".
                String rawData = Engine.getAdData();
                adData = rawData != null ? rawData : "{}";
            } catch (UnsatisfiedLinkError e) {
                adData = "{\"error\":\"引擎库未加载\"}";
            } catch (Exception e) {
                adData = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
            } catch (Error e) {
                adData = "{\"error\":\"严重异常\"}";
            }

            try {
                // adData is never null here, but the engine may return an empty string, which
                // takes the else branch.
                if (adData != null && !adData.isEmpty()) {
                    try {
                        JSONObject adDataObj = new JSONObject(adData);
                        if (adDataObj.has("error")) {
                            return JsonResult.failure("获取广告失败: " + adDataObj.getString("error")).toString();
                        } else if (adDataObj.has("ad_list") && adDataObj.has("ok")) {
                            return JsonResult.success(adDataObj, "获取广告数据成功").toString();
                        } else {
                            return JsonResult.success(adData, "获取广告数据成功").toString();
                        }
                    } catch (JSONException e) {
                        return JsonResult.success(adData, "获取广告数据成功").toString();
                    }
                } else {
                    JSONObject emptyAd = new JSONObject();
                    emptyAd.put("ad_list", new JSONArray());
                    emptyAd.put("ok", false);
                    emptyAd.put("no_change", false);
                    return JsonResult.success(emptyAd, "暂无广告数据").toString();
                }
            } catch (Exception e) {
                return JsonResult.failure("获取广告数据失败: " + e.getMessage()).toString();
            }
        } catch (Exception e) {
            return JsonResult.failure("获取广告数据失败: " + e.getMessage()).toString();
        }
    }

    /**
     * Each counter is read separately, so a failure in one leaves that one at 0 without affecting
     * the other; 1536 uploaded bytes give upload "1.5 KB" and uploadBytes 1536.
     */
    @JavascriptInterface
    public String getTrafficStats() {
        long up = 0;
        long down = 0;

        try {
            up = Engine.getUpload();
        } catch (Exception | Error ignored) {}

        try {
            down = Engine.getDownload();
        } catch (Exception | Error ignored) {}

        try {
            JSONObject statsObj = new JSONObject();
            statsObj.put("upload", formatBytes(up));
            statsObj.put("download", formatBytes(down));
            statsObj.put("uploadBytes", up);
            statsObj.put("downloadBytes", down);
            return JsonResult.success(statsObj, "获取流量成功").toString();
        } catch (Exception e) {
            return JsonResult.failure("获取流量失败: " + e.getMessage()).toString();
        }
    }

    /**
     * Blocks the calling thread while it waits for the service to stop or start; start and restart
     * parse filterConfig first, so a null or malformed value fails before any configuration
     * changes.
     */
    @JavascriptInterface
    public String controlVpn(String action, String proxyConfig, String filterConfig) {
        try {
            if ("stop".equals(action)) {
                boolean success = true;
                // When the VPN is already stopped, no intent is sent and success is reported.
                if (!VpnController.isStopped()) {
                    Intent intent = new Intent(vpnController.context, MyVpnService.class);
                    intent.putExtra("stop", true);
                    // A plain stop also asks the service to clear the stored configuration.
                    intent.putExtra("clearConfig", true);
                    vpnController.context.startService(intent);
                    success = VpnController.waitUntilStopped();
                }
                if (success) {
                    return JsonResult.success(null, "VPN已停止").toString();
                } else {
                    return JsonResult.failure("停止VPN超时，请稍后重试").toString();
                }
            } else if ("start".equals(action) || "restart".equals(action)) {
                JSONObject config = new JSONObject(filterConfig);
                String filter = config.optString("filter", "");
                // Missing keys fall back to mode 0, an empty filter and skipLan false.
                int proxyMode = config.optInt("mode", 0);
                boolean skipLan = config.optBoolean("skipLan", false);
                // The configuration is stored before any stop or start, so on restart the new
                // settings are already in place when the service stops without clearing them.
                vpnController.updateConfig(proxyMode, proxyConfig, filter, skipLan);

                if ("restart".equals(action)) {
                    // 先停止服务但保留配置，停止完成后再启动
                    Intent intent = new Intent(vpnController.context, MyVpnService.class);
                    intent.putExtra("stop", true);
                    intent.putExtra("clearConfig", false);
                    vpnController.context.startService(intent);
                    // The && short-circuits, so startAndWait is not called when the stop wait
                    // times out, and both timeouts return the same failure.
                    boolean success = VpnController.waitUntilStopped() && vpnController.startAndWait();
                    if (success) {
                        return JsonResult.success(null, "VPN已重启").toString();
                    } else {
                        return JsonResult.failure("重启VPN超时，请稍后重试").toString();
                    }
                } else {
                    boolean success = vpnController.startAndWait();
                    if (success) {
                        return JsonResult.success(null, "VPN已启动").toString();
                    } else {
                        return JsonResult.failure("启动VPN超时，请检查线路后重试").toString();
                    }
                }
            } else {
                return JsonResult.failure("未知的操作类型: " + action).toString();
            }
        } catch (Exception e) {
            return JsonResult.failure("操作失败: " + e.getMessage()).toString();
        }
    }

    /**
     * Returns at once without a result of its own; a new thread runs ControlVpnTask with this
     * bridge, the arguments and callbackId.
     */
    @JavascriptInterface
    public void controlVpnAsync(String callbackId, String action, String proxyConfig, String filterConfig) {
        new Thread(new ControlVpnTask(this, action, proxyConfig, filterConfig, callbackId)).start();
    }

    /**
     * Success means only that the worker thread started; if startUpdate returns false,
     * WebViewCallbackTask with selector 3 is posted to the main thread, and a BridgeListener
     * wrapping this bridge is passed as the update callback.
     */
    @JavascriptInterface
    public String downloadUpdate(String url) {
        try {
            new Thread(() -> {
                if (!apkUpdater.startUpdate(url, new BridgeListener(this))) {
                    handler.post(new WebViewCallbackTask(this, 3));
                }
            }).start();
            return JsonResult.success(null, "已开始处理下载请求").toString();
        } catch (Exception e) {
            return JsonResult.failure("启动下载失败: " + e.getMessage()).toString();
        }
    }

    @JavascriptInterface
    public String installDownloadedApk() {
        try {
            // Looks only for the fixed name "app_update.apk" in the updater context's external
            // files directory, and starts installation only when that file exists.
            File apkFile = new File(apkUpdater.context.getExternalFilesDir(null), "app_update.apk");
            boolean launched = false;
            if (apkFile.exists()) {
                apkUpdater.installApk(apkFile);
                launched = true;
            }
            if (launched) {
                return JsonResult.success(null, "正在启动安装").toString();
            } else {
                return JsonResult.failure("未找到已下载的APK文件").toString();
            }
        } catch (Exception e) {
            return JsonResult.failure("启动安装失败: " + e.getMessage()).toString();
        }
    }

    @JavascriptInterface
    public String isApkDownloaded(String url) {
        try {
            // The boolean itself is the data payload, and the message text follows it.
            boolean downloaded = apkUpdater.isUpdateReady(url);
            return JsonResult.success(downloaded, downloaded ? "APK已下载" : "APK未下载").toString();
        } catch (Exception e) {
            return JsonResult.failure("检查失败: " + e.getMessage()).toString();
        }
    }

    @JavascriptInterface
    public String cleanupDownloadedApk() {
        try {
            apkUpdater.deleteUpdateFiles();
            return JsonResult.success(null, "清理成功").toString();
        } catch (Exception e) {
            return JsonResult.failure("清理失败: " + e.getMessage()).toString();
        }
    }

    /**
     * The clearing task is posted to the WebView's thread, so success is returned before it has
     * run.
     */
    @JavascriptInterface
    public String clearCache() {
        try {
            webView.post(new WebViewCallbackTask(this, 1));
            return JsonResult.success(null, "缓存清除成功").toString();
        } catch (Exception e) {
            return JsonResult.failure("清除缓存失败: " + e.getMessage()).toString();
        }
    }

    /**
     * Appends the parsed line with a new id and savedTime, replacing any id in the input;
     * malformed stored JSON or line JSON fails the call before anything is written.
     */
    @JavascriptInterface
    public String saveLine(String lineJson) {
        try {
            // The id is the current time in milliseconds, and savedTime comes from a separate
            // call, so the two can differ.
            String lineId = String.valueOf(System.currentTimeMillis());
            String existing = "";
            try {
                existing = FileHelper.readTextFile(context, "SavedLines");
            } catch (IOException e) {
            }
            // A missing file and an empty file both start a new array.
            JSONArray lines = existing.isEmpty() ? new JSONArray() : new JSONArray(existing);
            JSONObject lineData = new JSONObject(lineJson);
            lineData.put("id", lineId);
            lineData.put("savedTime", System.currentTimeMillis());
            lines.put(lineData);
            FileHelper.writeTextFile(context, "SavedLines", lines.toString());
            JSONObject result = new JSONObject();
            result.put("id", lineId);
            return JsonResult.success(result, "线路保存成功").toString();
        } catch (Exception e) {
            return JsonResult.failure("保存线路失败: " + e.getMessage()).toString();
        }
    }

    /**
     * Replaces exactly six fields of the first entry with a matching id; a field missing from the
     * input becomes "" or port 0 instead of keeping its old value.
     */
    @JavascriptInterface
    public String updateLine(String lineJson) {
        try {
            JSONObject lineData = new JSONObject(lineJson);
            String lineId = lineData.optString("id");
            if (lineId.isEmpty()) {
                return JsonResult.failure("线路ID不能为空").toString();
            }
            // A missing file raises IOException and is reported by the second catch, apart from
            // JSON parse errors.
            String existing = FileHelper.readTextFile(context, "SavedLines");
            JSONArray lines = new JSONArray(existing);
            boolean found = false;
            for (int i = 0; i < lines.length(); i++) {
                JSONObject item = lines.getJSONObject(i);
                if (lineId.equals(item.optString("id"))) {
                    item.put("type", lineData.optString("type"));
                    item.put("ip", lineData.optString("ip"));
                    item.put("port", lineData.optInt("port"));
                    item.put("user", lineData.optString("user"));
                    item.put("pass", lineData.optString("pass"));
                    item.put("name", lineData.optString("name"));
                    found = true;
                    break;
                }
            }
            if (found) {
                FileHelper.writeTextFile(context, "SavedLines", lines.toString());
                return JsonResult.success("", "线路更新成功").toString();
            } else {
                return JsonResult.failure("线路不存在").toString();
            }
        } catch (JSONException e) {
            return JsonResult.failure("解析线路配置失败: " + e.getMessage()).toString();
        } catch (IOException e) {
            return JsonResult.failure("更新线路失败: " + e.getMessage()).toString();
        } catch (Exception e) {
            return JsonResult.failure("更新线路异常: " + e.getMessage()).toString();
        }
    }

    /**
     * Any scheme that Uri.parse accepts is passed to ACTION_VIEW; a null url or no app to handle
     * the intent throws, and the exception is returned as a failure.
     */
    @JavascriptInterface
    public String openBrowser(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
            return JsonResult.success(null, "已打开浏览器").toString();
        } catch (Exception e) {
            return JsonResult.failure("打开浏览器失败: " + e.getMessage()).toString();
        }
    }

    /**
     * Native errors are turned into text beginning with "错误：" and still returned inside a success,
     * so the caller must read the result string to tell a failed test.
     */
    @JavascriptInterface
    public String testLine(String lineJson) {
        try {
            String result = "错误：严重异常";
            try {
                result = Engine.lineTestFunction(lineJson);
            } catch (UnsatisfiedLinkError e) {
                result = "错误：引擎库未加载";
            } catch (Exception e) {
                result = "错误：" + e.getMessage();
            } catch (Error e) {
                result = "错误：严重异常";
            }
            JSONObject resultObj = new JSONObject();
            resultObj.put("result", result);
            return JsonResult.success(resultObj, "测试完成").toString();
        } catch (Exception e) {
            return JsonResult.failure("测试失败: " + e.getMessage()).toString();
        }
    }
}
