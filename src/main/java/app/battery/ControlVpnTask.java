/*
 * Calls the bridge's controlVpn on whatever thread runs this task, then hands the returned string
 * and the callbackId to the page's onControlVpnResult function. The result reaches the page only
 * when webView is non-null and the bridge's context is a MainActivity; otherwise it is computed
 * and dropped.
 */
package app.battery;

import android.content.Context;

import com.ly.proxy.JsBridge;
import com.ly.proxy.MainActivity;

import org.json.JSONObject;

/**
 * Runs controlVpn, then posts a task carrying host, callbackId and the result onto the UI
 * thread.
 */
public final class ControlVpnTask implements Runnable {
    public final JsBridge host;
    public final String action;
    public final String proxyConfig;
    public final String filterConfig;
    public final String callbackId;

    public ControlVpnTask(JsBridge host, String action, String proxyConfig, String filterConfig, String callbackId) {
        this.host = host;
        this.action = action;
        this.proxyConfig = proxyConfig;
        this.filterConfig = filterConfig;
        this.callbackId = callbackId;
    }

    @Override
    public void run() {
        // controlVpn runs on the calling thread, and only the script evaluation is moved to the UI
        // thread, as WebView calls require.
        String result = host.controlVpn(action, proxyConfig, filterConfig);
        if (host.webView != null) {
            Context context = host.context;
            // JSONObject.quote turns both values into valid JavaScript string literals, so quotes
            // or backslashes inside callbackId or result cannot break out of the script.
            if (context instanceof MainActivity) {
                ((MainActivity) context).runOnUiThread(() -> host.webView.evaluateJavascript(
                        "javascript:if(typeof window.onControlVpnResult === 'function') { window.onControlVpnResult("
                                + JSONObject.quote(callbackId) + ", " + JSONObject.quote(result) + "); }", null));
            }
        }
    }
}
