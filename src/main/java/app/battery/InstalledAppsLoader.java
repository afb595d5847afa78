/*
 * Builds a JSON array string of packageName, name and icon objects for the installed apps. It
 * merges the installed-package list with packages that expose a launcher activity, leaving out one
 * excluded package. Two caches cut the cost: the whole result string is kept in static fields for
 * five minutes, and per-package labels and icons are stored in SharedPreferences and reused while
 * a package's version code is unchanged. Each full build rewrites that stored cache, dropping
 * packages no longer listed, and icons come from encodeAppIcon.
 */
package app.battery;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** 已安装应用列表加载（含 5 分钟结果缓存、应用信息缓存与图标 base64 编码）。 */
public final class InstalledAppsLoader {

  /** 应用列表缓存数据类 */
  public static final class CachedAppInfo {
    public String name;
    /**
     * May hold the empty string when encoding failed; it is reused like any other icon until the
     * version code changes.
     */
    public String icon;
    public long versionCode;

    /**
     * 构造函数
     *
     * @param name 应用显示名称
     * @param icon Base64 编码的图标数据
     * @param versionCode 应用版本号
     */
    public CachedAppInfo(String name, String icon, long versionCode) {
      this.name = name;
      this.icon = icon;
      this.versionCode = versionCode;
    }
  }

  /**
   * 300000 ms is five minutes, measured from the start of the build that produced cachedResult.
   */
  private static final long CACHE_DURATION_MS = 300000;
  public static volatile String cachedResult;
  public static volatile long cachedTime;

  public static String loadInstalledApps(
      Context context, PackageManager packageManager, String excludedPackage) {
    long currentTimeMillis = System.currentTimeMillis();
    // The check depends on time only, so within the window the arguments of a later call are
    // ignored. Example: cachedTime 1000000 and now 1250000 give 250000, under the limit, so the
    // stored string is returned.
    if (cachedResult != null && currentTimeMillis - cachedTime < CACHE_DURATION_MS) {
      return cachedResult;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      context.getPackageManager()
          .checkPermission("android.permission.QUERY_ALL_PACKAGES", context.getPackageName());
    }
    // Keyed by package name, this removes duplicates and keeps insertion order, so the output
    // lists installed packages first and extra launcher packages after them.
    LinkedHashMap<String, PackageInfo> packageMap = new LinkedHashMap<>();
    for (PackageInfo packageInfo :
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? packageManager.getInstalledPackages(PackageManager.PackageInfoFlags.of(0L))
            : packageManager.getInstalledPackages(0)) {
      String packageName;
      if (packageInfo != null && (packageName = packageInfo.packageName) != null) {
        packageMap.put(packageName, packageInfo);
      }
    }
    // 补充可能未出现在已安装列表中的启动器应用
    Intent intent = new Intent("android.intent.action.MAIN");
    intent.addCategory("android.intent.category.LAUNCHER");
    for (ResolveInfo resolveInfo :
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? packageManager.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0L))
            : packageManager.queryIntentActivities(intent, 0)) {
      ActivityInfo activityInfo;
      if (resolveInfo != null && (activityInfo = resolveInfo.activityInfo) != null) {
        String launcherPackage = activityInfo.packageName;
        // Only launcher packages not already collected are looked up; a package that vanished in
        // between is skipped.
        if (launcherPackage != null && !packageMap.containsKey(launcherPackage)) {
          try {
            PackageInfo launcherPackageInfo =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? packageManager.getPackageInfo(
                        launcherPackage, PackageManager.PackageInfoFlags.of(0L))
                    : packageManager.getPackageInfo(launcherPackage, 0);
            if (launcherPackageInfo != null) {
              packageMap.put(launcherPackage, launcherPackageInfo);
            }
          } catch (PackageManager.NameNotFoundException ignored) {
          }
        }
      }
    }
    ArrayList<PackageInfo> packageList = new ArrayList<>(packageMap.values());
    HashMap<String, CachedAppInfo> cacheMap = new HashMap<>();
    try {
      SharedPreferences sharedPreferences =
          context.getSharedPreferences("app_info_cache", Context.MODE_PRIVATE);
      // The stored form is an object keyed by package name holding name, icon and versionCode. A
      // malformed entry stops loading, but entries read before it are kept.
      JSONObject cacheJson = new JSONObject(sharedPreferences.getString("cache_data", "{}"));
      JSONArray names = cacheJson.names();
      if (names != null) {
        for (int index = 0; index < names.length(); index++) {
          String key = names.getString(index);
          JSONObject entryJson = cacheJson.getJSONObject(key);
          cacheMap.put(
              key,
              new CachedAppInfo(
                  entryJson.getString("name"),
                  entryJson.getString("icon"),
                  entryJson.getLong("versionCode")));
        }
      }
    } catch (Exception ignored) {
    }
    HashSet<String> installedPackages = new HashSet<>();
    JSONArray resultArray = new JSONArray();
    for (PackageInfo packageInfo : packageList) {
      // An exception anywhere in this body drops just this package from the array; its name is
      // already in installedPackages, so its old cache entry survives.
      try {
        String packageName = packageInfo.packageName;
        // The excluded package is also kept out of installedPackages, so its stored cache entry is
        // removed below.
        if (!packageName.equals(excludedPackage)) {
          installedPackages.add(packageName);
          // From Android P the long version code is used, which includes the major part; earlier
          // versions read the int field.
          long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
          CachedAppInfo cachedAppInfo = cacheMap.get(packageName);
          JSONObject appJson = new JSONObject();
          // A missing or outdated entry triggers a fresh label and icon lookup and replaces the
          // cache entry with the new version code.
          if (cachedAppInfo == null || cachedAppInfo.versionCode != versionCode) {
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            String label =
                applicationInfo != null
                    ? packageManager.getApplicationLabel(applicationInfo).toString()
                    : packageName;
            if (label.isEmpty()) {
              label = packageName;
            }
            String icon = encodeAppIcon(packageManager, packageName);
            appJson.put("packageName", packageName);
            appJson.put("name", label);
            appJson.put("icon", icon);
            cacheMap.put(packageName, new CachedAppInfo(label, icon, versionCode));
          } else {
            appJson.put("packageName", packageName);
            appJson.put("name", cachedAppInfo.name);
            appJson.put("icon", cachedAppInfo.icon);
          }
          resultArray.put(appJson);
        }
      } catch (Exception ignored) {
      }
    }
    // 清理已卸载应用的缓存项
    HashSet<String> stalePackages = new HashSet<>();
    // Stale names are gathered first and removed in a second pass so the key set is not changed
    // while being iterated.
    for (String packageName : cacheMap.keySet()) {
      if (!installedPackages.contains(packageName)) {
        stalePackages.add(packageName);
      }
    }
    for (String stalePackage : stalePackages) {
      cacheMap.remove(stalePackage);
    }
    try {
      JSONObject cacheOut = new JSONObject();
      for (Map.Entry<String, CachedAppInfo> entry : cacheMap.entrySet()) {
        JSONObject entryOut = new JSONObject();
        entryOut.put("name", entry.getValue().name);
        entryOut.put("icon", entry.getValue().icon);
        entryOut.put("versionCode", entry.getValue().versionCode);
        cacheOut.put(entry.getKey(), entryOut);
      }
      // The whole cache is rewritten on each full build; apply writes to disk asynchronously.
      context
          .getSharedPreferences("app_info_cache", Context.MODE_PRIVATE)
          .edit()
          .putString("cache_data", cacheOut.toString())
          .apply();
    } catch (Exception ignored) {
    }
    // The time stored is the one read at entry, not the finish time.
    String result = cachedResult = resultArray.toString();
    cachedTime = currentTimeMillis;
    return result;
  }

  /**
   * Returns the icon as PNG encoded with Base64.NO_WRAP (no line breaks), or "" on any
   * failure. Non-bitmap drawables are drawn at intrinsic size. A size of -1 makes createBitmap
   * throw, which also gives "".
   */
  public static String encodeAppIcon(PackageManager packageManager, String packageName) {
    try {
      Drawable applicationIcon = packageManager.getApplicationIcon(packageName);
      Bitmap bitmap;
      if (applicationIcon instanceof BitmapDrawable) {
        // A BitmapDrawable's own bitmap is used at its own size without redrawing.
        bitmap = ((BitmapDrawable) applicationIcon).getBitmap();
      } else {
        bitmap = Bitmap.createBitmap(applicationIcon.getIntrinsicWidth(), applicationIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        applicationIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        applicationIcon.draw(canvas);
      }
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      // PNG is lossless, so the quality value of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
      return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
    } catch (Exception unused) {
      return "";
    }
  }
}
