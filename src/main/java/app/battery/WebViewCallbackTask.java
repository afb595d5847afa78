/*
 * Runs one WebView update, chosen by action. Actions 0 and 2 call onConfigUpdated or
 * onLinesUpdated if the page defines them. Action 1 clears the cache, including disk files, and
 * reloads. Any other value shows a message that the download address could not be parsed.
 */
package app.battery;

import com.ly.proxy.JsBridge;

public final class WebViewCallbackTask implements Runnable {
    public final int action;
    public final JsBridge host;

    public WebViewCallbackTask(JsBridge host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public void run() {
        switch (action) {
            // Only the two script calls are guarded; an exception from clearCache, reload or
            // showMessage propagates to whoever runs the task.
            case 0:
                try {
                    host.webView.evaluateJavascript("javascript:if(typeof window.onConfigUpdated === 'function') { window.onConfigUpdated(); }",
                            null);
                } catch (Exception ignored) {
                }
                return;
            case 1:
                host.webView.clearCache(true);
                host.webView.reload();
                return;
            case 2:
                try {
                    host.webView.evaluateJavascript("javascript:if(typeof window.onLinesUpdated === 'function') { window.onLinesUpdated(); }",
                            null);
                } catch (Exception ignored) {
                }
                return;
            default:
                host.showMessage("解析下载地址失败");
        }
    }
}
