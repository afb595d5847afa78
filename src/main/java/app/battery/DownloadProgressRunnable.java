/*
 * Pushes one download-progress snapshot to the web page by calling window.onDownloadProgress in
 * the activity's WebView, if the page defines it.
 */
package app.battery;

import com.ly.proxy.JsBridge;
import com.ly.proxy.ProxyServer;

/**
 * 将下载进度推送到网页的 Runnable
 */
public final class DownloadProgressRunnable implements Runnable {

	public final ProxyServer proxy;
	public final int percent;
	public final long bytesDone;
	public final long bytesTotal;
	public final long elapsedMs;

	public DownloadProgressRunnable(ProxyServer proxy, int percent, long bytesDone, long bytesTotal, long elapsedMs) {
		this.proxy = proxy;
		this.percent = percent;
		this.bytesDone = bytesDone;
		this.bytesTotal = bytesTotal;
		this.elapsedMs = elapsedMs;
	}

	@Override
	public final void run() {
		JsBridge bridge = proxy.activity.jsBridge;
		try {
			// For example, percent 42 with 4200 of 10000 bytes after 1500 ms yields
			// onDownloadProgress(42, 4200, 10000, 1500). The existence guard makes the call a
			// no-op on pages without the hook.
			String script = String.format("if (window.onDownloadProgress) { window.onDownloadProgress(%d, %d, %d, %d); }",
					percent, bytesDone, bytesTotal, elapsedMs);
			bridge.webView.evaluateJavascript(script, null);
		} catch (Exception ignored) {
		}
	}
}
