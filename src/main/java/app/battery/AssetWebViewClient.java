/*
 * Routes a WebView's navigation and resource loading around the local host 127.0.0.1. Navigation
 * to that host loads in the WebView, and any other URL goes to an ACTION_VIEW intent. Requests to
 * that host are answered from APK assets under web/, through the context of the holder's asset
 * server. Main-frame load errors schedule a reload on the holder's handler. The holder's
 * pageHandler must be set before requests are intercepted; while it is null, every request takes
 * the default path.
 */
package app.battery;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

import web.WebAssetServer;

public final class AssetWebViewClient extends BaseWebViewClient {
  public final WebViewHolder holder;

  public AssetWebViewClient(WebViewHolder webViewHolder) {
    holder = webViewHolder;
  }

  @Override
  public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
    // Delegates to the string overload so both callback versions apply the same rule.
    return shouldOverrideUrlLoading(webView, webResourceRequest.getUrl().toString());
  }

  @Override
  public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
    // 只有本地页面在 WebView 中打开；外部网址交给浏览器，不让它拿到 Android 接口
    Uri uri = Uri.parse(url);
    if ("127.0.0.1".equals(uri.getHost())) {
      webView.loadUrl(url);
    } else {
      try {
        webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
      } catch (ActivityNotFoundException ignored) {
      }
    }
    // Returning true in both branches stops the WebView from navigating by itself; the local case
    // proceeds only through the explicit loadUrl.
    return true;
  }

  @Override
  public final void onPageFinished(WebView webView, String url) {
    super.onPageFinished(webView, url);
  }

  @Override
  public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
    super.onReceivedError(webView, webResourceRequest, webResourceError);
    if (webResourceRequest.isForMainFrame()) {
      // Only main-frame failures retry. Each failure posts one reload of holder.webView after 2000
      // ms, so a page that keeps failing is retried every two seconds.
      holder.handler.postDelayed(() -> holder.webView.reload(), 2000L);
    }
  }

  @Override
  public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
    WebAssetServer assetServer = holder.pageHandler;
    if (assetServer != null) {
      String host = webResourceRequest.getUrl().getHost();
      WebResourceResponse response = null;
      // 本地地址的请求由 assets/web 下的文件应答
      if (host != null && host.equals("127.0.0.1")) {
        try {
            String path = webResourceRequest.getUrl().getPath();
          // Example traces: "/" and "/app" become "index.html", and "/css/a.css" becomes the asset
          // "web/css/a.css".
          if (path == null || path.isEmpty() || path.equals("/") || path.equals("/app")) {
            path = "/index.html";
          }
          if (path.startsWith("/")) {
            path = path.substring(1);
          }
          if (path.equals("app")) {
            path = "index.html";
          }
            String assetPath = "web/" + path;
          InputStream assetStream = assetServer.context.getAssets().open(assetPath);
            String mimeType = WebAssetServer.getMimeType(path);
            response = new WebResourceResponse(mimeType, "UTF-8", assetStream);
        } catch (IOException e) {
         // A missing asset is answered with web/index.html as text/html, whatever was requested;
         // if that also fails, response stays null and the default handler runs.
         try {
            InputStream indexStream = assetServer.context.getAssets().open("web/index.html");
              response = new WebResourceResponse("text/html", "UTF-8", indexStream);
          } catch (IOException unused) {
            }
        }
      }
      if (response != null) {
        return response;
      }
    }
    return super.shouldInterceptRequest(webView, webResourceRequest);
  }
}
