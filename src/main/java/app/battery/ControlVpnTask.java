package app.battery;

import android.content.Context;

import com.ly.proxy.JsBridge;
import com.ly.proxy.MainActivity;

import org.json.JSONObject;

/**
 * Runs controlVpn, then posts a task carrying host, callbackMessage and the result onto the UI
 * thread.
 */
public final class ControlVpnTask implements Runnable {
    public final JsBridge host;
    public final String proxyMode;
    public final String proxyConfig;
    public final String proxyFilter;
    public final String callbackMessage;

    public ControlVpnTask(JsBridge host, String proxyMode, String proxyConfig, String proxyFilter, String callbackMessage) {
        this.host = host;
        this.proxyMode = proxyMode;
        this.proxyConfig = proxyConfig;
        this.proxyFilter = proxyFilter;
        this.callbackMessage = callbackMessage;
    }

    @Override
    public void run() {
        String result = host.controlVpn(proxyMode, proxyConfig, proxyFilter);
        // Without a WebView or a MainActivity context, the result is dropped.
        if (host.webView != null) {
            Context context = host.context;
            if (context instanceof MainActivity) {
                ((MainActivity) context).runOnUiThread(() -> host.webView.evaluateJavascript(
                        "javascript:if(typeof window.onControlVpnResult === 'function') { window.onControlVpnResult("
                                + JSONObject.quote(callbackMessage) + ", " + JSONObject.quote(result) + "); }", null));
            }
        }
    }
}
