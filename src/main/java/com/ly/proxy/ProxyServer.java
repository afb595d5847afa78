/*
 * Only keeps a final reference to the MainActivity given to its constructor.
 */
package com.ly.proxy;

/**
 * MainActivity 的回调持有者
 */
public final class ProxyServer {

    public final MainActivity activity;

    public ProxyServer(MainActivity activity) {
        this.activity = activity;
    }
}
