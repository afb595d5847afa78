package com.ly.proxy;

public final class BridgeListener implements UpdateManager.UpdateCallback {
    private final JsBridge bridge;
    public BridgeListener(JsBridge bridge) { this.bridge = bridge; }
}
