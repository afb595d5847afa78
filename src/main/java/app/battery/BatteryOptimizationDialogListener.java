/*
 * Click handler shared by two battery-tip dialogs, chosen by target. With target 0 it opens a
 * settings screen picked from a manufacturer string, falling back to the optimizer's
 * openAppSettings. With any other target it only records the opt-out preference when the passed
 * checkbox is ticked.
 */
package app.battery;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

public final class BatteryOptimizationDialogListener implements DialogInterface.OnClickListener {
  public final int target;
  public final BatteryOptimizer holder;
  /**
   * Holds a String manufacturer when target is 0 and a CheckBox otherwise; a mismatched pairing
   * fails at the cast.
   */
  public final Object deviceType;

  public BatteryOptimizationDialogListener(BatteryOptimizer batteryOptimizer, Object deviceType, int target) {
    this.target = target;
    holder = batteryOptimizer;
    this.deviceType = deviceType;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int which) {
    switch (target) {
      case 0:
        BatteryOptimizer batteryOptimizer = holder;
        String manufacturer = (String) deviceType;
        try {
          Intent intent = null;
          // Matching is by case-sensitive substring and the first matching branch wins, so a
          // mixed-case "Xiaomi" matches nothing and ends in openAppSettings.
          if (manufacturer.contains("huawei") || manufacturer.contains("honor")) {
            intent = new Intent();
            intent.setAction("huawei.intent.action.HSM_BOOTAPP_MANAGER");
          } else if (manufacturer.contains("xiaomi") || manufacturer.contains("redmi")) {
            intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(
                Uri.parse("package:" + batteryOptimizer.activity.getPackageName()));
          } else if (manufacturer.contains("oppo")) {
            intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(
                Uri.parse("package:" + batteryOptimizer.activity.getPackageName()));
          } else if (manufacturer.contains("vivo")) {
            intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(
                Uri.parse("package:" + batteryOptimizer.activity.getPackageName()));
          } else if (manufacturer.contains("samsung")) {
            // Samsung gets the general battery optimization list rather than this app's details
            // page.
            intent = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
          } else if (manufacturer.contains("oneplus")) {
            intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(
                Uri.parse("package:" + batteryOptimizer.activity.getPackageName()));
          }
          if (intent != null) {
            batteryOptimizer.activity.startActivity(intent);
          } else {
            batteryOptimizer.openAppSettings();
          }
        } catch (Exception e) {
          // Any failure, such as no activity for the vendor action or a null manufacturer, falls
          // back to openAppSettings.
          batteryOptimizer.openAppSettings();
        }
        break;
      default:
        // The pressed button is ignored; the preference key matches the one written by
        // RequestIgnoreBatteryListener.
        if (((CheckBox) deviceType).isChecked()) {
          holder
              .activity
              .getSharedPreferences("BatteryOptimizationPrefs", Context.MODE_PRIVATE)
              .edit()
              .putBoolean("no_more_battery_tips", true)
              .apply();
        }
        break;
    }
  }
}
