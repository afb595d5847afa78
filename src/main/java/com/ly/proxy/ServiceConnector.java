/*
 * bind() fills two volatile fields on the calling thread: version with this package's versionName
 * from the package manager, and info with the text Engine.getVersion() returns. If either lookup
 * fails, its field becomes an empty string instead of the failure propagating.
 */
package com.ly.proxy;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import engine.Engine;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 版本检查：取已安装版本与引擎给出的最新版本信息
 */
public final class ServiceConnector {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** 已安装版本（versionName） */
    public volatile String version = "";
    /** 最新版本的 JSON 文本，由引擎返回 */
    public volatile String info = "";

    public interface ServiceCallback {
    }

    public final void bind(Context context, String appName, boolean firstCheck) {
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        try {
            info = Engine.getVersion();
        } catch (Exception | Error e) {
            info = "";
        }
    }
}
