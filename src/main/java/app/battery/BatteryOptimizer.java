/*
 * Guides the user through exempting the app from battery optimization and then through
 * vendor-specific background settings. checkAndPrompt is the entry point: when the app is not
 * exempt it shows a dialog with a "do not ask again" checkbox, and otherwise it goes straight to
 * the vendor tips. Exemption is read from PowerManager on every check. The "do not ask again"
 * choice lives in the BatteryOptimizationPrefs shared preferences under no_more_battery_tips.
 * pendingShow carries the forced flag across a trip to the settings page, so the activity-result
 * callback can decide whether to show vendor tips afterwards.
 */
package app.battery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.CheckBox;

import androidx.activity.result.ActivityResultLauncher;

/**
 * 后台运行检测与权限引导
 */
public final class BatteryOptimizer {

    public final Activity activity;
    /**
     * Set by checkAndPrompt, then read and cleared by the activity-result callback when the user
     * comes back from settings.
     */
    public boolean pendingShow = false;
    public ActivityResultLauncher<Intent> settingsLauncher;

    /**
     * The activity supplies the system services, preferences and resources, and is the context for
     * every dialog.
     */
    public BatteryOptimizer(Activity activity) {
        this.activity = activity;
    }

    /**
     * 主入口：检查并请求后台运行优化白名单
     *
     * @param forceShow 是否强制显示提示
     */
    public final void checkAndPrompt(boolean forceShow) {
        // 记录调用状态
        pendingShow = forceShow;
        boolean ignoringBattery = isIgnoringBattery();

        if (!ignoringBattery) {
            // 如果不在后台白名单中，首先需要请求后台权限
            promptIgnoreBattery(forceShow);
        } else {
            // 已经在白名单中，显示厂商特定设置提示
            showVendorTips(forceShow);
        }
    }

    /**
     * 生成当前后台运行设置的状态说明
     */
    public final String getStatusSummary() {
        boolean ignoringBattery = isIgnoringBattery();
        // True once the user ticked "do not ask again"; it defaults to false when the key was
        // never written.
        boolean hasQuitRequested = activity.getSharedPreferences("BatteryOptimizationPrefs", Activity.MODE_PRIVATE)
                .getBoolean("no_more_battery_tips", false);
        boolean completed = isIgnoringBattery();
        return String.format("详细状态:\n" +
                        "- 在电池优化白名单中: %s\n" +
                        "- 电池优化'不再提示': %s\n" +
                        "- 设置已完成: %s\n" +
                        "- Android版本: %s (要求 >= 6.0)\n" +
                        "注：厂商设置提示现在仅在手动触发时显示",
                ignoringBattery ? "是" : "否", hasQuitRequested ? "是" : "否", completed ? "是" : "否",
                Build.VERSION.RELEASE);
    }

    /**
     * 检测当前是否豁免后台运行优化
     *
     * @return true=已加入白名单（无后台优化），false=存在后台优化
     */
    public final boolean isIgnoringBattery() {
        // 检测是否在白名单
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                return powerManager.isIgnoringBatteryOptimizations(activity.getPackageName());
            }
        }
        // Reached below Android 6.0, where this API does not exist, or when no PowerManager is
        // available. Both cases count as exempt, so callers skip the exemption dialog and go to
        // vendor tips.
        return true;
    }

    /**
     * 引导用户将应用加入电池优化白名单（需跳转系统设置授权）
     */
    public final void promptIgnoreBattery(boolean forceShow) {
        // Exemption cannot be requested before Android 6.0, so nothing is shown there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)   return;
        // Rechecked here because this method is also called directly, not only from
        // checkAndPrompt.
        if (isIgnoringBattery()) {
            // 如果已经在白名单中，直接显示厂商特定设置提示
            showVendorTips(forceShow);
            return;
        }

        SharedPreferences prefs = activity.getSharedPreferences("BatteryOptimizationPrefs", Activity.MODE_PRIVATE);
        boolean hasQuitRequested = prefs.getBoolean("no_more_battery_tips", false);

        // 如果用户选择了"不再提示"且不是手动触发，则不再弹窗
        if (!forceShow && hasQuitRequested) {
            return;
        }

        // 创建带"不再提示"的复选框
        CheckBox checkBox = new CheckBox(activity);
        checkBox.setText("不再提示");
        checkBox.setTextSize(16);

        // 创建一个布局容器来放置复选框，实现左对齐
        android.widget.LinearLayout layout = new android.widget.LinearLayout(activity);
        layout.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        layout.setGravity(android.view.Gravity.START); // 左对齐

        // 添加适当的边距
        int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        // Horizontal padding scales with density (24 dp, for example 48 px at density 2.0), while
        // the top and bottom values of 20 and 10 are raw pixels.
        layout.setPadding(padding, 20, padding, 10);
        layout.addView(checkBox);

        // 显示对话框，提供设置选项
        new AlertDialog.Builder(activity)
                .setTitle("电池优化设置")
                .setMessage("为了确保加速服务能够稳定运行，建议您：\n\n" +
                        "1. 允许应用忽略电池优化\n" +
                        "2. 在后续的厂商设置中允许应用后台运行\n\n")
                .setView(layout)
                .setPositiveButton("去设置", new RequestIgnoreBatteryListener(this, checkBox))
                .setNegativeButton("暂不设置", new BatteryOptimizationDialogListener(this, checkBox, 1))
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * 判断是否需要显示厂商特定的电池优化设置提示
     * @param forceShow 是否强制显示，通常由用户手动触发
     */
    public final void showVendorTips(boolean forceShow) {
        // 只有在用户手动触发时才显示厂商特定的电池优化设置
        if (!forceShow) {
            return;
        }

        // Lowercased so the brand checks below match substrings whatever case the device reports;
        // toLowerCase uses the default locale.
        String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();
        String title = "省电优化建议";
        String message = getBatteryOptimizationMessage(manufacturer);

        // The positive button receives the lowercased manufacturer, and the negative button has no
        // listener, so it only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message + "\n")
                .setPositiveButton("去设置", new BatteryOptimizationDialogListener(this, manufacturer, 0))
                .setNegativeButton("知道了", null)
                .create()
                .show();
    }

    /**
     * 生成设备特定的电池优化引导信息
     *
     * @param manufacturer 设备制造商（已转换为小写）
     * @return 包含oppo/vivo/samsung/xiaomi/huawei等品牌的具体操作指引
     */
    private String getBatteryOptimizationMessage(String manufacturer) {
        // Checks run in order and the first substring match wins, so "honor" gets the Huawei text,
        // and any unmatched name falls through to the generic text at the end.
        if (manufacturer.contains("huawei") || manufacturer.contains("honor")) {
            return "检测到华为/荣耀设备，建议进行以下设置：\n\n" +
                    "1. 设置 → 电池 → 应用启动管理\n" +
                    "2. 找到本应用，设置为手动管理\n" +
                    "3. 允许自启动、关联启动、后台活动\n\n" +
                    "点击\"去设置\"可打开相关设置页面";
        }

        if (manufacturer.contains("xiaomi") || manufacturer.contains("redmi")) {
            return "检测到小米设备，建议进行以下设置：\n\n" +
                    "1. 设置 → 应用设置 → 应用管理\n" +
                    "2. 找到本应用 → 省电策略\n" +
                    "3. 选择\"无限制\"\n" +
                    "4. 开启\"自启动\"权限\n\n" +
                    "点击\"去设置\"可打开相关设置页面";
        }

        if (manufacturer.contains("oppo")) {
            return "检测到OPPO设备，建议进行以下设置：\n\n" +
                    "1. 设置 → 电池 → 应用耗电管理\n" +
                    "2. 找到本应用\n" +
                    "3. 允许后台运行和自启动\n\n" +
                    "点击\"去设置\"可打开相关设置页面";
        }

        if (manufacturer.contains("vivo")) {
            return "检测到VIVO设备，建议进行以下设置：\n\n" +
                    "1. 设置 → 电池 → 后台高耗电\n" +
                    "2. 找到本应用\n" +
                    "3. 允许后台高耗电\n" +
                    "4. 在\"自启动\"中允许本应用\n\n" +
                    "点击\"去设置\"可打开相关设置页面";
        }

        if (manufacturer.contains("samsung")) {
            return "检测到三星设备，建议进行以下设置：\n\n" +
                    "1. 设置 → 应用程序 → 特殊访问\n" +
                    "2. 优化电池使用 → 找到本应用\n" +
                    "3. 选择\"不优化\"\n\n" +
                    "点击\"去设置\"可打开相关设置页面";
        }

        if (manufacturer.contains("oneplus")) {
            return "检测到一加设备，建议进行以下设置：\n\n" +
                    "1. 设置 → 电池 → 电池优化\n" +
                    "2. 找到本应用\n" +
                    "3. 选择\"不优化\"\n" +
                    "4. 允许后台运行\n\n" +
                    "点击\"去设置\"可打开相关设置页面";
        }

        // 默认通用提示
        return "为确保VPN服务稳定运行，建议进行以下设置：\n\n" +
                "1. 在手机设置中找到本应用\n" +
                "2. 设置电池优化为\"不优化\"或\"无限制\"\n" +
                "3. 允许应用后台运行\n" +
                "4. 如有自启动选项，请允许自启动\n\n" +
                "不同手机的设置路径可能不同，请在系统设置中查找相关选项。";
    }

    /**
     * 打开本应用的系统详情设置页
     */
    public final void openAppSettings() {
        // Any failure to start the details page, such as no activity handling the intent, is
        // swallowed, and the user stays where they were.
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package: URI scheme selects this app's own entry on the application details
            // screen.
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Exception ignored) {
        }
    }
}
