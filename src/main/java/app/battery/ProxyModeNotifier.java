/*
 * Runnable that pushes one mode value into the bridge's WebView, swallowing any failure.
 */
package app.battery;

import com.ly.proxy.JsBridge;

/**
 * 将代理模式变化通知给页面中的 {@code window.onProxyModeChanged} 回调。
 */
public final class ProxyModeNotifier implements Runnable {
    public final JsBridge bridge;
    public final int mode;

    public ProxyModeNotifier(JsBridge jsBridge, int mode) {
        this.bridge = jsBridge;
        this.mode = mode;
    }

    @Override
    public void run() {
        try {
            // %d writes the mode as a decimal literal, so mode 2 calls onProxyModeChanged(2); the
            // typeof guard keeps pages without the callback from erroring.
            String script = String.format("javascript:if(typeof window.onProxyModeChanged === 'function') { window.onProxyModeChanged(%d); }", mode);
            bridge.webView.evaluateJavascript(script, null);
        } catch (Exception unused) {
        }
    }
}
