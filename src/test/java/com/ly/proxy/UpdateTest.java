/*
 * Tests the app-update flow of the JS bridge against a local HTTP server that serves a zero-filled
 * APK at /app.apk and a 404 for any other path. Setup writes a version JSON file naming that APK
 * and passes its path in the engine.versionFile property before Phone opens MainActivity, so the
 * bridge's version info reports it. Each test calls the bridge through Phone.answer, which runs
 * the call on its own thread while turning the main looper and parses the JSON reply. Scripts the
 * page received are read through ShadowRecordingWebView.
 */
package com.ly.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import host.Phone;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shadows.ShadowRecordingWebView;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Byte count of the served APK, used both as its Content-Length and in the expected final
     * progress call, e.g. "onDownloadProgress(100, 200000, 200000".
     */
    private static final int APK_SIZE = 200000;
    private HttpServer server;
    private String apkUrl;
    private Phone phone;
    private JsBridge bridge;
    /**
     * Kept for the whole test, so a hook found in an earlier poll still counts and later checks
     * see every script gathered so far.
     */
    private final List<String> scripts = new ArrayList<>();

    @Before
    public void open() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/app.apk");
            // A length of -1 sends no body, so a 404 carries headers only.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? APK_SIZE : -1);
            if (found) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(new byte[APK_SIZE]);
                }
            }
            exchange.close();
        });
        server.start();
        // Built from the port the server was actually given.
        apkUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
        File versionFile = File.createTempFile("version", ".json");
        Files.write(versionFile.toPath(), ("{\"version\":\"2.0\",\"url\":\"" + apkUrl + "\"}").getBytes(StandardCharsets.UTF_8));
        // Must be set before phone.open, so the file is in place when MainActivity starts.
        System.setProperty("engine.versionFile", versionFile.getPath());
        phone = new Phone();
        phone.open();
        bridge = phone.activity.jsBridge;
    }

    @After
    public void close() {
        System.clearProperty("engine.versionFile");
        phone.close();
        server.stop(0);
    }

    private boolean pageGot(String hook) {
        // Polls for up to 10 seconds, adding each batch of evaluated scripts before checking for
        // the hook.
        return phone.runUntil(() -> {
            scripts.addAll(ShadowRecordingWebView.takeEvaluated());
            return scripts.stream().anyMatch(js -> js.contains(hook));
        }, 10000);
    }

    private boolean downloaded(String version) throws Exception {
        return phone.answer(() -> bridge.isApkDownloaded(version)).getBoolean("data");
    }

    @Test
    public void versionCheckGivesBothVersionsAndRepeats() throws Exception {
        JSONObject data = phone.answer(bridge::getVersionInfo).getJSONObject("data");
        assertEquals("1.0", data.getString("currentVersion"));
        assertEquals("2.0", data.getJSONObject("versionInfo").getString("version"));
        assertEquals(apkUrl, data.getJSONObject("versionInfo").getString("url"));
        // The single entry in the executor's queue is the scheduled repeat of the version check.
        assertEquals(1, ((ScheduledThreadPoolExecutor) phone.activity.versionInfo.executor).getQueue().size());
    }

    @Test
    public void downloadReportsProgressThenInstalls() throws Exception {
        phone.answer(() -> bridge.setUpdateTargetVersion("2.0"));
        assertEquals("2.0", phone.activity.updateManager.versionName);
        assertFalse(downloaded("2.0"));
        assertTrue(phone.answer(() -> bridge.downloadUpdate(apkUrl)).getBoolean("success"));
        assertTrue(pageGot("window.onDownloadProgress(100, " + APK_SIZE + ", " + APK_SIZE));
        assertTrue(scripts.size() > 2);
        assertTrue(downloaded("2.0"));

        // Drains activities started earlier, so get(0) below is the install intent.
        phone.newActivities();
        assertTrue(phone.answer(bridge::installDownloadedApk).getBoolean("success"));
        Intent install = phone.newActivities().get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        // Without this flag the installer could not read the content Uri.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Only 2.0 was targeted, and after installing, 2.0 is no longer reported as downloaded
        // either.
        assertFalse(downloaded("3.0"));
        assertFalse(downloaded("2.0"));
    }

    @Test
    public void failedDownloadIsDeletedAndReported() throws Exception {
        phone.answer(() -> bridge.setUpdateTargetVersion("2.0"));
        // Any path other than /app.apk gets a 404 from the server.
        String missing = apkUrl.replace("app.apk", "missing.apk");
        phone.answer(() -> bridge.downloadUpdate(missing));
        // JSONObject.quote gives the URL as a quoted JSON string, as it appears in the script sent
        // to the page.
        assertTrue(pageGot("window.onDownloadFailed(" + JSONObject.quote(missing)));
        assertFalse(downloaded("2.0"));
        assertFalse(new File(phone.app.getExternalFilesDir(null), "app_update.apk").exists());
        // The message says no downloaded APK file was found.
        assertEquals("未找到已下载的APK文件", phone.answer(bridge::installDownloadedApk).getString("message"));
    }

    @Test
    public void unparsableUrlShowsTheParseFailure() throws Exception {
        phone.newToasts();
        phone.answer(() -> bridge.downloadUpdate("not-a-url"));
        // The toast says the download address could not be parsed.
        assertTrue(phone.runUntil(() -> phone.newToasts().contains("解析下载地址失败"), 5000));
    }

    @Test
    public void cleanupRemovesTheDownload() throws Exception {
        // Sets the target version directly instead of through setUpdateTargetVersion.
        phone.activity.updateManager.versionName = "2.0";
        phone.answer(() -> bridge.downloadUpdate(apkUrl));
        assertTrue(pageGot("window.onDownloadProgress(100"));
        phone.answer(bridge::cleanupDownloadedApk);
        assertFalse(new File(phone.app.getExternalFilesDir(null), "app_update.apk").exists());
    }
}
