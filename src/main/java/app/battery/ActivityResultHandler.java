/*
 * Receives activity results for the host screen and branches on the mode fixed at construction.
 * Mode 0 handles the return from the battery-optimization settings page. Every other mode treats
 * the result as the answer to the proxy-connection permission request and closes the activity when
 * it was not granted.
 */
package app.battery;

import android.app.Activity;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.ly.proxy.MainActivity;

/**
 * MainActivity 的 Activity 结果回调
 */
public final class ActivityResultHandler implements ActivityResultCallback<ActivityResult> {

	public final int mode;
	public final MainActivity host;

	public ActivityResultHandler(MainActivity host, int mode) {
		this.mode = mode;
		this.host = host;
	}

	@Override
	public final void onActivityResult(ActivityResult result) {
		switch (mode) {
			case 0: {
				// 从电池优化设置页返回后的处理
				BatteryOptimizer optimizer = host.batteryOptimizer;
				if (optimizer.isIgnoringBattery() && optimizer.pendingShow) {
					optimizer.showVendorTips(true);
				}
				// Cleared whatever the outcome, so vendor tips appear at most once per trip to the
				// settings page.
				optimizer.pendingShow = false;
				break;
			}
			default: {
				// 代理连接授权结果回调，未授权则退出
				VpnPermissionLauncher requester = host.vpnPermissionRequester;
				if (result.getResultCode() != Activity.RESULT_OK) {
					Toast.makeText(requester.activity, "未授权创建代理连接，程序即将退出", Toast.LENGTH_SHORT).show();
					requester.activity.finish();
				}
				break;
			}
		}
	}
}
