/*
 * On click, records the opt-out preference when the checkbox is ticked, then asks the system to
 * exempt this app from battery optimization. If starting that request throws, it opens the general
 * battery optimization settings, and a failure there is ignored.
 */
package app.battery;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

/** 直接请求忽略电池优化（{@code ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS}）的对话框点击监听。 */
public final class RequestIgnoreBatteryListener implements DialogInterface.OnClickListener {
  public final BatteryOptimizer owner;
  public final CheckBox checkBox;

  public RequestIgnoreBatteryListener(BatteryOptimizer batteryOptimizer, CheckBox checkBox) {
    this.owner = batteryOptimizer;
    this.checkBox = checkBox;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int which) {
      BatteryOptimizer batteryOptimizer = owner;
      // The preference is saved before the intent so it persists even when no settings screen
      // opens.
      if (checkBox.isChecked()) {
          batteryOptimizer.activity
              .getSharedPreferences("BatteryOptimizationPrefs", Context.MODE_PRIVATE)
              .edit()
              .putBoolean("no_more_battery_tips", true)
              .apply();
      }
      try {
          Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
          intent.setData(Uri.parse("package:" + batteryOptimizer.activity.getPackageName()));
          // When the optimizer has a launcher, the request goes through it so the result reaches
          // its registered callback; otherwise it is started with no result.
          androidx.activity.result.ActivityResultLauncher<Intent> launcher = batteryOptimizer.settingsLauncher;
          if (launcher != null) {
              launcher.launch(intent);
          } else {
              batteryOptimizer.activity.startActivity(intent);
          }
      } catch (Exception exception) {
          try {
              Intent intent = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
              batteryOptimizer.activity.startActivity(intent);
          } catch (Exception exception2) {
          }
      }
  }
}
