/*
 * Checks how MainActivity starts and wires itself. The WebView loads the local page with the
 * bridge registered as "Android". The asset WebViewClient serves local URLs, hands outside links
 * to the browser and reloads after main-frame errors. The tests also cover the startup battery
 * prompt, a refused VPN consent, a busy remote API port and the crash handler chain, each creating
 * and closing its own Phone.
 */
package com.ly.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import app.battery.CrashLogHandler;

import host.Phone;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Builds a plain GET request with no headers, redirect or gesture, in which only the URL and
     * the main-frame flag vary.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Reads the whole response stream as UTF-8; the stream is consumed, so each response can be
     * read only once.
     */
    private static String body(WebResourceResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        response.getData().transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * After open() the page is shown and the loading view hidden. getVersionInfo gives the
     * installed version 1.0 but no versionInfo key. The remote API on port 22999 is already
     * listening and answers 403, as it does while the API is disabled.
     */
    @Test
    public void onCreateLoadsThePageWithTheBridgeAndTheRemoteApi() throws Exception {
        Phone phone = new Phone();
        MainActivity activity = phone.open();
        assertEquals("http://127.0.0.1/app", shadowOf(activity.webViewHolder.webView).getLastLoadedUrl());
        assertSame(activity.jsBridge, shadowOf(activity.webViewHolder.webView).getJavascriptInterface("Android"));
        assertEquals(View.VISIBLE, activity.contentView.getVisibility());
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        assertTrue(phone.answer(activity.jsBridge::getVpnStatus).getBoolean("success"));
        JSONObject version = phone.answer(activity.jsBridge::getVersionInfo).getJSONObject("data");
        assertEquals("1.0", version.getString("currentVersion"));
        assertFalse("no versionInfo without engine.versionFile", version.has("versionInfo"));
        int code = phone.call(() -> ((HttpURLConnection) new URL("http://127.0.0.1:22999/api/proxy/status").openConnection()).getResponseCode());
        assertEquals(403, code);
        phone.close();
    }

    /**
     * Local URLs are answered from assets: the page as text/html with the onControlVpnResult hook,
     * and an unknown path with the same page body. An outside URL is not intercepted, since null
     * lets the WebView fetch it. Overriding it returns true and opens it in the browser without
     * changing the loaded URL, while a local URL with a query loads in the WebView itself.
     */
    @Test
    public void assetClientServesThePageAndReloadsOnMainFrameErrors() throws Exception {
        Phone phone = new Phone();
        MainActivity activity = phone.open();
        WebViewClient client = shadowOf(activity.webViewHolder.webView).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(activity.webViewHolder.webView, request("http://127.0.0.1/app", true));
        assertEquals("text/html", page.getMimeType());
        String html = body(page);
        assertTrue(html.contains("window.onControlVpnResult"));
        WebResourceResponse unknown = client.shouldInterceptRequest(activity.webViewHolder.webView, request("http://127.0.0.1/none.js", false));
        assertEquals(html, body(unknown));
        assertNull(client.shouldInterceptRequest(activity.webViewHolder.webView, request("https://example.com/", true)));
        phone.newActivities();
        assertTrue(client.shouldOverrideUrlLoading(activity.webViewHolder.webView, request("https://example.com/", true)));
        assertEquals("an outside link opens in the browser", "https://example.com/", phone.newActivities().get(0).getDataString());
        assertEquals("http://127.0.0.1/app", shadowOf(activity.webViewHolder.webView).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(activity.webViewHolder.webView, request("http://127.0.0.1/app?x=1", true));
        assertEquals("http://127.0.0.1/app?x=1", shadowOf(activity.webViewHolder.webView).getLastLoadedUrl());

        // A main-frame connection error schedules a delayed reload on the main looper; advancing
        // the clock by 2100 ms runs it, giving exactly one reload.
        client.onReceivedError(activity.webViewHolder.webView, request("http://127.0.0.1/app", true), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "refused"; }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(1, shadowOf(activity.webViewHolder.webView).getReloadInvocations());
        phone.close();
    }

    /**
     * Choosing no-more-tips and then go-to-settings in the startup dialog launches the request to
     * ignore battery optimizations, and no vendor tips follow. The status text then reports the
     * app as whitelisted with no-more-tips set, and the settings count as completed.
     */
    @Test
    public void startupBatteryCheckGoesToTheSettingsAndBack() throws Exception {
        Phone phone = new Phone();
        MainActivity activity = phone.open();
        assertTrue(phone.newDialogs().get(0).startsWith("电池优化设置"));
        phone.newActivities();
        assertNull(phone.tap("不再提示"));
        assertNull(phone.tap("去设置"));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, phone.newActivities().get(0).getAction());
        assertTrue("no vendor tips unless asked", phone.newDialogs().isEmpty());
        String status = phone.answer(activity.jsBridge::getBackgroundSettingsStatus).getJSONObject("data").getString("status");
        assertTrue(status, status.contains("白名单中: 是") && status.contains("'不再提示': 是"));
        assertTrue(phone.answer(activity.jsBridge::isBackgroundSettingsCompleted).getJSONObject("data").getBoolean("completed"));
        phone.close();
    }

    /**
     * With VPN consent refused, open() ends with a toast saying the program will exit, and the
     * activity is finishing.
     */
    @Test
    public void refusedVpnConsentFinishesTheActivity() {
        Phone phone = new Phone();
        phone.grantsVpnConsent = false;
        MainActivity activity = phone.open();
        assertEquals("未授权创建代理连接，程序即将退出", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        phone.close();
    }

    /**
     * Holding port 22999 on all interfaces for the whole test makes the remote API fail to bind;
     * runUntil waits up to 3000 ms for the toast reporting the failure.
     */
    @Test
    public void busyPortShowsTheRemoteApiError() throws Exception {
        try (ServerSocket busy = new ServerSocket(22999, 50, InetAddress.getByName("0.0.0.0"))) {
            Phone phone = new Phone();
            phone.open();
            assertTrue(phone.runUntil(() -> phone.newToasts().stream().anyMatch(t -> t.startsWith("远程API启动失败")), 3000));
            phone.close();
        }
    }

    /**
     * MyApplication.onCreate has installed CrashLogHandler. Replacing app.defaultHandler
     * afterwards still receives the same throwable, so the handler reads that field when an
     * exception arrives.
     */
    @Test
    public void crashLogHandlerHandsOnToThePreviousHandler() {
        MyApplication app = (MyApplication) org.robolectric.RuntimeEnvironment.getApplication();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashLogHandler);
        Throwable[] seen = new Throwable[1];
        app.defaultHandler = (t, e) -> seen[0] = e;
        RuntimeException crash = new RuntimeException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, seen[0]);
    }
}
