/*
 * Runs one UI action on the host screen, chosen by an action code. Code 0 swaps the loading view
 * for the content view. Codes 1 to 4 each build a fresh BatteryOptimizer for an automatic or
 * forced prompt, and any other code shows vendor tips.
 */
package app.battery;

import android.view.View;

import com.ly.proxy.MainActivity;

/**
 * MainActivity 界面切换与电池优化用户操作 Runnable
 */
public final class MainActionRunnable implements Runnable {

	public final int action;
	public final MainActivity host;

	public MainActionRunnable(MainActivity host, int action) {
		this.action = action;
		this.host = host;
	}

	@Override
	public final void run() {
		switch (action) {
			case 0:
				host.loadingView.setVisibility(View.GONE);
				host.contentView.setVisibility(View.VISIBLE);
				break;
			case 1:
				new BatteryOptimizer(host).checkAndPrompt(false);
				break;
			case 2:
				new BatteryOptimizer(host).checkAndPrompt(true);
				break;
			case 3:
				new BatteryOptimizer(host).promptIgnoreBattery(false);
				break;
			case 4:
			default:
				new BatteryOptimizer(host).showVendorTips(true);
				break;
		}
	}
}
