/*
 * Abstract WebViewClient subclass that declares no members of its own.
 */
package app.battery;

import android.webkit.WebViewClient;

public abstract class BaseWebViewClient extends WebViewClient {
}
