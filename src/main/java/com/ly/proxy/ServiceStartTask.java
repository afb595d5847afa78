package com.ly.proxy;

import android.content.Context;

import app.battery.FlagConstants;
import app.battery.MainActionRunnable;
import app.battery.ProxyHolder;

import ui.ErrorRunnable;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class ServiceStartTask implements Runnable {

    public final ServiceConnector loader;
    public final Context context;
    public final String url;
    public final ServiceConnector.ServiceCallback listener;

    public ServiceStartTask(ServiceConnector connector, Context context, String url, StartCallback callback) {
        this.loader = connector;
        this.context = context;
        this.url = url;
        this.listener = callback;
    }

    @Override
    public final void run() {
        loader.bind(context, url, true);
        loader.handler.post(new Runnable() {
            @Override
            public final void run() {
                ServiceConnector.ServiceCallback listener = ServiceStartTask.this.listener;
                if (listener != null) {
                    final StartCallback startCallback = (StartCallback) listener;
                    synchronized (startCallback.updater.lock) {
                        startCallback.updater.lastUrl = startCallback.updater.info.url;
                        startCallback.updater.lastVersion = startCallback.updater.info.version;
                    }

                    startCallback.updater.executor = Executors.newScheduledThreadPool(1);
                    startCallback.updater.executor.scheduleWithFixedDelay(new androidx.activity.h_2(8, startCallback.updater), 30L, 30L, TimeUnit.MINUTES);

                    if (startCallback.updaterCallback != null) {
                        MainActivityCallback callback = (MainActivityCallback) startCallback.updaterCallback;

                        callback.activity.installedAppsProvider = new InstalledAppsProvider(callback.activity, callback.activity.settings, callback.activity.proxyManager, callback.activity.connectionMonitor, callback.activity.updateManager);
                        callback.activity.webViewHolder.webView.addJavascriptInterface(callback.activity.installedAppsProvider, "Android");
                        callback.activity.connectionMonitor.listener = new ProxyHolder(callback);

                        callback.activity.webViewHolder.webView.clearCache(true);
                        callback.activity.webViewHolder.webView.loadUrl(callback.activity.homeUrl);

                        callback.activity.runOnUiThread(new MainActionRunnable(callback.activity, 0));

                        if (FlagConstants.remoteApiEnabled) {
                            try {
                                callback.activity.remoteApiServer = new RemoteApiServer(callback.activity, callback.activity.proxyManager);
                                callback.activity.remoteApiServer.startServer();
                            } catch (Exception e) {
                                callback.activity.runOnUiThread(new ErrorRunnable(2, callback.activity, e));
                            }
                        }
                    }
                }
            }
        });
    }
}
