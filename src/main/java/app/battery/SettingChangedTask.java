/*
 * Calls the page's onSettingChanged with a key string and a boolean, and swallows any failure,
 * including a null webView.
 */
package app.battery;

import com.ly.proxy.JsBridge;

public final class SettingChangedTask implements Runnable {
    public final JsBridge host;
    public final String key;
    public final boolean value;

    public SettingChangedTask(JsBridge host, String key, boolean value) {
        this.host = host;
        this.key = key;
        this.value = value;
    }

    @Override
    public void run() {
        try {
            // 转义后放入单引号字符串，避免脚本注入
            String safeKey = key == null ? null : key.replace("\\", "\\\\").replace("'", "\\'");
            String script = String.format("javascript:if(typeof window.onSettingChanged === 'function') { window.onSettingChanged('%s', %b); }",
                    safeKey, value);
            host.webView.evaluateJavascript(script, null);
        } catch (Exception ignored) {
        }
    }
}
