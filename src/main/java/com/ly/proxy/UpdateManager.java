package com.ly.proxy;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import engine.Engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tasks.CallbackTask;

public final class UpdateManager {

    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Context context;
    public UpdateNotifier.UpdateListener listener;
    public String versionName;

    public UpdateManager(Context context) {
        this.context = context;
    }

    public final boolean startUpdate(String downloadUrl, InstalledAppsProvider.DownloadCallback callback) {
        try {
            String url = Engine.getUpdateUrl(downloadUrl);
            if (url != null && !url.isEmpty()) {
                executor.execute(new androidx.emoji2.text.g_2(this, url, callback, 1));
                return true;
            }
            return false;
        } catch (Exception e) {
            String errorMsg = "解析下载地址失败: " + e.getMessage();
            callback.owner.handler.post(new CallbackTask(callback, errorMsg, 2));
            return false;
        }
    }

    public final boolean isUpdateReady(String version) {
        File f = new File(context.getExternalFilesDir(null), "app_update.apk");
        if (!f.exists()) return false;


        try {
            File v = new File(context.getExternalFilesDir(null), "app_update_version.txt");
            if (v.exists()) {
                FileInputStream fis = new FileInputStream(v);
                byte[] b = new byte[(int) v.length()];
                fis.read(b);
                fis.close();
                String saved = new String(b);
                if (saved.equals(version)) return true;
            }
        } catch (IOException ignored) {
        }

        deleteUpdateFiles();
        return false;
    }

    public final void deleteUpdateFiles() {
        File f = new File(context.getExternalFilesDir(null), "app_update.apk");
        File v = new File(context.getExternalFilesDir(null), "app_update_version.txt");
        if (f.exists()) f.delete();
        if (v.exists()) v.delete();
    }

    public final void saveVersion(String version) {
        try {
            File v = new File(context.getExternalFilesDir(null), "app_update_version.txt");
            FileOutputStream fos = new FileOutputStream(v);
            fos.write(version.getBytes());
            fos.close();
        } catch (IOException ignored) {
        }
    }

    public final void installApk(File file) {
        if (file.exists()) {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri = FileProvider.a(context, context.getPackageName()).b(file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                Objects.toString(uri);
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                file.getPath();
            }

            context.startActivity(intent);
        }
    }

    public interface UpdateCallback {
    }
}
