/*
 * Runnable that pushes one connection flag into the bridge's WebView as script, swallowing any
 * failure.
 */
package app.battery;

import com.ly.proxy.JsBridge;

/**
 * 将 VPN 状态变化通知给页面中的 {@code window.onVpnStatusChanged} 回调。
 */
public final class VpnStatusNotifier implements Runnable {
    public final JsBridge bridge;
    public final boolean connected;

    public VpnStatusNotifier(JsBridge jsBridge, boolean connected) {
        this.bridge = jsBridge;
        this.connected = connected;
    }

    @Override
    public void run() {
        try {
            // %b writes true or false as a script boolean; the typeof guard skips pages lacking
            // the callback.
            String script = String.format("javascript:if(typeof window.onVpnStatusChanged === 'function') { window.onVpnStatusChanged(%b); }", connected);
            bridge.webView.evaluateJavascript(script, null);
        } catch (Exception unused) {
        }
    }
}
