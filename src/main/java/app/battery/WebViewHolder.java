/*
 * Ties a WebView to a Handler on the constructing thread's Looper and to a settable asset server
 * read by the client.
 */
package app.battery;

import android.os.Handler;
import android.webkit.WebView;

import web.WebAssetServer;

/** 持有 WebView、其 Handler 与本地资源处理器。 */
public final class WebViewHolder {
  public final WebView webView;
  public WebAssetServer pageHandler;
  public final Handler handler;

  public WebViewHolder(WebView webView) {
    this.webView = webView;
    handler = new Handler();
  }
}
