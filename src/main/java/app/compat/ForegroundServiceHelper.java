package app.compat;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ly.proxy.KeepAliveManager;

/**
 * 前台服务启动与动态广播注册的辅助方法。
 */
public final class ForegroundServiceHelper {

  // ========== 前台服务相关 ==========

  /**
   * 通过 {@link Context#startForegroundService(Intent)} 启动前台服务。
   *
   * @param context 上下文
   * @param intent 服务 Intent
   */
  public static void startService(Context context, Intent intent) {
    // startForegroundService needs API 26 or later. The started service must call startForeground
    // soon after it starts, or the system stops it with an error.
    context.startForegroundService(intent);
  }

  // ========== 动态广播注册接口 ==========

  /**
   * 以 RECEIVER_NOT_EXPORTED 注册动态广播接收者。
   *
   * @param context 上下文
   * @param receiver 广播接收者
   * @param filter IntentFilter
   */
  public static void registerReceiverCompat(
      Context context,
      KeepAliveManager.ScreenStateReceiver receiver,
      IntentFilter filter) {
      // RECEIVER_NOT_EXPORTED lets only this app and the system deliver to the receiver. Apps
      // targeting API 34 must pass an export flag for non-system broadcasts.
      context.registerReceiver(
          receiver, filter, Context.RECEIVER_NOT_EXPORTED);
  }
}
