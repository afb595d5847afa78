/*
 * Pairs a VersionInfo with a ProxyServer as a ServiceConnector callback, storing only the two
 * references.
 */
package com.ly.proxy;

public final class StartCallback implements ServiceConnector.ServiceCallback {

    public final VersionInfo updater;
    public final ProxyServer updaterCallback;

    public StartCallback(VersionInfo updater, ProxyServer updaterCallback) {
        this.updater = updater;
        this.updaterCallback = updaterCallback;
    }
}
