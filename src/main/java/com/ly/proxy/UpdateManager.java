/*
 * Downloads an update package, records which version it belongs to and launches the installer.
 * startUpdate resolves the real URL through Engine and queues download on one shared background
 * thread. download streams into app_update.apk in the app's external files directory, reports
 * progress to the page through a ProxyHolder listener, then writes versionName into
 * app_update_version.txt. isUpdateReady accepts the package only when that file matches the
 * requested version, and otherwise deletes both files. A null versionName makes the version write
 * throw, so the download counts as failed.
 */
package com.ly.proxy;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import app.battery.DownloadProgressRunnable;
import app.battery.ProxyHolder;

import engine.Engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UpdateManager {

    /**
     * Static and single-threaded, so downloads from every instance run one at a time in queue
     * order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Context context;
    public UpdateCallback listener;
    public String versionName;

    public UpdateManager(Context context) {
        this.context = context;
    }

    public final boolean startUpdate(String downloadUrl, BridgeListener callback) {
        try {
            String url = Engine.getUpdateUrl(downloadUrl);
            // A null or empty resolved URL returns false with no message; only a thrown exception
            // posts one to the page.
            if (url != null && !url.isEmpty()) {
                executor.execute(() -> download(url, callback));
                return true;
            }
            return false;
        } catch (Exception e) {
            String errorMsg = "解析下载地址失败: " + e.getMessage();
            callback.bridge.handler.post(() -> callback.bridge.showMessage(errorMsg));
            return false;
        }
    }

    /**
     * 下载安装包到 app_update.apk，向页面报告进度；成功后记录版本，失败时删除已写内容并通知页面
     */
    public final void download(String url, BridgeListener callback) {
        File f = new File(context.getExternalFilesDir(null), "app_update.apk");
        long startTime = System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            int code = conn.getResponseCode();
            // Any status other than 200 takes the failure path, which deletes files and notifies
            // the page.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            // This is -1 when the server sends no length, so percent stays 0 until the final
            // report.
            long total = conn.getContentLengthLong();
            long done = 0;
            int lastPercent = -1;
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(f)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    // Example: with total 20000 and 8192-byte reads, the loop reports 40 and 81;
                    // 100 is held back until the version file is written.
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != lastPercent && percent < 100) {
                        reportProgress(percent, done, total, startTime);
                        lastPercent = percent;
                    }
                }
            }
            saveVersion(versionName);
            reportProgress(100, done, total, startTime);
        } catch (Exception e) {
            // Deletes the partial package and any version file, so isUpdateReady cannot accept a
            // broken download.
            deleteUpdateFiles();
            callback.bridge.handler.post(() -> callback.bridge.notifyDownloadFailed(url));
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void reportProgress(int percent, long done, long total, long startTime) {
        // Progress is only delivered when the listener is a ProxyHolder; otherwise the download
        // runs silently.
        if (listener instanceof ProxyHolder) {
            ProxyServer proxy = ((ProxyHolder) listener).proxy;
            proxy.activity.runOnUiThread(new DownloadProgressRunnable(proxy, percent, done, total,
                    System.currentTimeMillis() - startTime));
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
                // The saved text must equal the requested version exactly; it is decoded with the
                // same default charset saveVersion used.
                if (saved.equals(version)) return true;
            }
        } catch (IOException ignored) {
        }

        // A missing or mismatched version file, or a read error, discards the package.
        deleteUpdateFiles();
        return false;
    }

    public final void deleteUpdateFiles() {
        File f = new File(context.getExternalFilesDir(null), "app_update.apk");
        File v = new File(context.getExternalFilesDir(null), "app_update_version.txt");
        if (f.exists()) f.delete();
        if (v.exists()) v.delete();
    }

    /**
     * 写入失败时抛出 IOException，由 download 按下载失败处理
     */
    public final void saveVersion(String version) throws IOException {
        File v = new File(context.getExternalFilesDir(null), "app_update_version.txt");
        try (FileOutputStream fos = new FileOutputStream(v)) {
            fos.write(version.getBytes());
        }
    }

    public final void installApk(File file) {
        if (file.exists()) {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From API 24 the package must be shared through a content URI, here with the
                // package name as the FileProvider authority, plus read permission for the
                // installer.
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName(), file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }

            context.startActivity(intent);
        }
    }

    /**
     * Has no methods; reportProgress only acts when the listener is a ProxyHolder.
     */
    public interface UpdateCallback {
    }
}
