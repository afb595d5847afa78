/*
 * Implements the update callback interface and carries the JsBridge given to its constructor.
 */
package com.ly.proxy;

public final class BridgeListener implements UpdateManager.UpdateCallback {
    public final JsBridge bridge;
    public BridgeListener(JsBridge bridge) { this.bridge = bridge; }
}
