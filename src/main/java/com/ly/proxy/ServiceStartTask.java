/*
 * Binds through the ServiceConnector with appName, then posts the rest to the connector's handler.
 * There, if a callback was given, it copies the connector's version and info into the callback's
 * VersionInfo and schedules the same refresh, binding with false, every 30 minutes. When an
 * updater callback exists, it also wires the JavaScript bridge into the WebView, loads the home
 * page and, if the flag is set, starts the remote API server.
 */
package com.ly.proxy;

import android.content.Context;

import app.battery.FlagConstants;
import app.battery.MainActionRunnable;
import app.battery.ProxyHolder;
import app.battery.ToastRunnable;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class ServiceStartTask implements Runnable {

    public final ServiceConnector loader;
    public final Context context;
    public final String appName;
    public final ServiceConnector.ServiceCallback listener;

    public ServiceStartTask(ServiceConnector connector, Context context, String appName, StartCallback callback) {
        this.loader = connector;
        this.context = context;
        this.appName = appName;
        this.listener = callback;
    }

    @Override
    public final void run() {
        loader.bind(context, appName, true);
        loader.handler.post(new Runnable() {
            @Override
            public final void run() {
                ServiceConnector.ServiceCallback listener = ServiceStartTask.this.listener;
                if (listener != null) {
                    // The constructor only accepts a StartCallback for this field, so the cast
                    // holds.
                    final StartCallback startCallback = (StartCallback) listener;
                    copyResults(startCallback.updater);

                    startCallback.updater.executor = Executors.newScheduledThreadPool(1);
                    // The first refresh comes 30 minutes after scheduling, and each later one 30
                    // minutes after the previous one finishes.
                    startCallback.updater.executor.scheduleWithFixedDelay(() -> {
                        loader.bind(context, appName, false);
                        copyResults(startCallback.updater);
                    }, 30L, 30L, TimeUnit.MINUTES);

                    if (startCallback.updaterCallback != null) {
                        ProxyServer callback = startCallback.updaterCallback;

                        callback.activity.jsBridge = new JsBridge(callback.activity, callback.activity.webViewHolder.webView, callback.activity.vpnController, callback.activity.updateManager, callback.activity.versionInfo);
                        // The bridge only becomes visible to page scripts, as window.Android, on
                        // the next page load, so it is added before loadUrl.
                        callback.activity.webViewHolder.webView.addJavascriptInterface(callback.activity.jsBridge, "Android");
                        callback.activity.updateManager.listener = new ProxyHolder(callback);

                        // true also clears cached files on disk, so the home page is fetched
                        // fresh.
                        callback.activity.webViewHolder.webView.clearCache(true);
                        callback.activity.webViewHolder.webView.loadUrl(callback.activity.homeUrl);

                        callback.activity.runOnUiThread(new MainActionRunnable(callback.activity, 0));

                        if (FlagConstants.DEFAULT_VALUE) {
                            try {
                                callback.activity.remoteApiServer = new RemoteApiServer(callback.activity, callback.activity.vpnController);
                                callback.activity.remoteApiServer.startServer();
                            } catch (Exception e) {
                                // Failure only shows a toast on the UI thread; the rest of startup
                                // has already run.
                                callback.activity.runOnUiThread(new ToastRunnable(callback.activity, "远程API启动失败: " + e.getMessage()));
                            }
                        }
                    }
                }
            }
        });
    }

    private void copyResults(VersionInfo versionInfo) {
        // Written together under the lock so readers never see a version from one refresh with
        // info from another.
        synchronized (versionInfo.lock) {
            versionInfo.version = loader.version;
            versionInfo.info = loader.info;
        }
    }
}
