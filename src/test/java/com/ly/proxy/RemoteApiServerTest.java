/*
 * Drives the app's HTTP API on port 22999 with HttpURLConnection while a Phone is open. Each
 * exchange goes through http(). enable() turns the API on by writing a RemoteApiConfig entry
 * through the bridge's local storage and reloading it. pageCalled() looks for a page callback
 * among the scripts the recording WebView shadow captured. The tests cover the enabled and
 * password gates, line import, proxy config with start and stop, the app list and settings.
 */
package com.ly.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import app.battery.FileHelper;

import host.Phone;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shadows.ShadowRecordingWebView;

@RunWith(RobolectricTestRunner.class)
public class RemoteApiServerTest {
    private Phone phone;

    @Before
    public void open() {
        phone = new Phone();
        phone.open();
    }

    @After
    public void close() {
        phone.close();
    }

    /** An HTTP exchange with the app's server: status code, then the body. */
    private String[] http(String method, String path, String password, String body) throws Exception {
        // The password travels as a request header named password and is left out when null. For
        // codes of 400 and up getInputStream throws, so the body comes from the error stream,
        // which may be null.
        return phone.call(() -> {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:22999" + path).openConnection();
            conn.setRequestMethod(method);
            conn.setRequestProperty("Connection", "close"); // a refused POST leaves its body unread
            if (password != null) conn.setRequestProperty("password", password);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) in.transferTo(text);
            return new String[] {String.valueOf(code), text.toString(StandardCharsets.UTF_8)};
        });
    }

    /**
     * The password is inserted into the JSON unescaped, so it must not contain quotes or
     * backslashes; the config is stored first and then reloadRemoteApiConfig is called.
     */
    private void enable(String password) throws Exception {
        phone.call(() -> phone.activity.jsBridge.setLocalStorage("RemoteApiConfig",
                "{\"remoteApiEnabled\":true,\"remoteApiPassword\":\"" + password + "\"}"));
        phone.call(phone.activity.jsBridge::reloadRemoteApiConfig);
    }

    /**
     * True if any script the recording shadow hands back contains hook as a substring.
     */
    private boolean pageCalled(String hook) {
        List<String> scripts = ShadowRecordingWebView.takeEvaluated();
        return scripts.stream().anyMatch(js -> js.contains(hook));
    }

    /**
     * The enabled check comes before the password check. While the API is disabled, every request
     * gets 403, except the OPTIONS preflight on /AddLine, which returns 200. Once enabled with
     * password pw, a missing password gives 401 and the right one stores the posted line in the
     * SavedLines file.
     */
    @Test
    public void disabledApiRefusesAllButTheAddLinePreflight() throws Exception {
        assertEquals("403", http("GET", "/api/proxy/status", null, null)[0]);
        String[] options = http("OPTIONS", "/AddLine", null, null);
        assertEquals("200", options[0]);
        String line = "{\"data\":[{\"ip\":\"10.0.0.9\",\"port\":\"1080\"}]}";
        assertEquals("403", http("POST", "/AddLine", null, line)[0]);
        enable("pw");
        assertEquals("401", http("POST", "/AddLine", null, line)[0]);
        assertEquals("200", http("POST", "/AddLine", "pw", line)[0]);
        assertEquals(1, new JSONArray(FileHelper.readTextFile(phone.app, "SavedLines")).length());
    }

    /**
     * Missing and wrong passwords both give 401. With the right one, the status reports the VPN as
     * not running and an unknown path gives 404.
     */
    @Test
    public void passwordIsCheckedOnceEnabled() throws Exception {
        enable("pw");
        assertEquals("401", http("GET", "/api/proxy/status", null, null)[0]);
        assertEquals("401", http("GET", "/api/proxy/status", "wrong", null)[0]);
        String[] ok = http("GET", "/api/proxy/status", "pw", null);
        assertEquals("200", ok[0]);
        assertFalse(new JSONObject(ok[1]).getJSONObject("data").getBoolean("running"));
        assertEquals("404", http("GET", "/api/none", "pw", null)[0]);
    }

    /**
     * enable("") sets an empty password, and these requests send no password header yet succeed.
     * Of the three entries, the one with an empty ip is skipped, so two are imported and the page
     * is told through onLinesUpdated. The area becomes the name, and "HTTPS" is stored as
     * lowercase https.
     */
    @Test
    public void addLineImportsConvertsReplacesAndSkips() throws Exception {
        enable("");
        String first = "{\"replace\":true,\"data\":[{\"area\":\"东京\",\"ip\":\"10.0.0.9\",\"port\":\"1080\",\"account\":\"u1\","
                + "\"password\":\"p\",\"end_time\":\"2027-01-01\",\"type\":\"1\"},{\"ip\":\"\",\"port\":\"1\"},"
                + "{\"ip\":\"10.0.0.8\",\"port\":\"8443\",\"type\":\"HTTPS\"}]}";
        String[] added = http("POST", "/AddLine", null, first);
        assertEquals("200", added[0]);
        assertEquals("新增导入 2 条线路", added[1]);
        assertTrue(pageCalled("window.onLinesUpdated()"));

        // This entry has the same ip and account as the first line, so with replace set it updates
        // that line instead of adding one. The count stays 2, the port changes, the unknown type
        // falls back to socks5 and the earlier name is kept.
        String again = "{\"replace\":true,\"data\":[{\"ip\":\"10.0.0.9\",\"port\":\"2080\",\"account\":\"u1\",\"type\":\"weird\"}]}";
        assertEquals("更新导入 1 条线路", http("POST", "/AddLine", null, again)[1]);
        JSONArray lines = new JSONArray(FileHelper.readTextFile(phone.app, "SavedLines"));
        assertEquals(2, lines.length());
        JSONObject replaced = lines.getJSONObject(0);
        assertEquals("socks5", replaced.getString("type"));
        assertEquals(2080, replaced.getInt("port"));
        assertEquals("东京", replaced.getString("name"));
        assertEquals("https", lines.getJSONObject(1).getString("type"));

        // An empty data array and a body without data are both rejected with 400.
        assertEquals("400", http("POST", "/AddLine", null, "{\"data\":[]}")[0]);
        assertEquals("400", http("POST", "/AddLine", null, "{\"replace\":false}")[0]);
    }

    /**
     * Starting without a configured line fails with 400. Config rejects an unsupported type, a
     * port above 65535 and an ip given as an array, each with 400 and its own message. A local
     * ServerSocket then gives a reachable line. Config, start, status and stop succeed in that
     * order, each state change notifies the page, and a second stop answers that nothing is
     * running.
     */
    @Test
    public void proxyConfigStartStopAndStatus() throws Exception {
        enable("");
        assertEquals("400", http("POST", "/api/proxy/start", "", null)[0]);
        String[] badType = http("POST", "/api/proxy/config", "", "{\"type\":\"ftp\",\"ip\":\"1.2.3.4\",\"port\":1}");
        assertEquals("400", badType[0]);
        assertTrue(badType[1].contains("不支持的线路类型: ftp"));
        assertTrue(http("POST", "/api/proxy/config", "", "{\"type\":\"http\",\"ip\":\"1.2.3.4\",\"port\":70000}")[1]
                .contains("端口号无效"));
        String[] arrayIp = http("POST", "/api/proxy/config", "", "{\"type\":\"socks5\",\"ip\":[\"a\",\"b\"],\"port\":1}");
        assertEquals("400", arrayIp[0]);
        assertTrue(arrayIp[1].contains("参数ip格式错误"));

        try (ServerSocket line = new ServerSocket(0)) {
            String config = "{\"type\":\"socks5\",\"ip\":\"127.0.0.1\",\"port\":" + line.getLocalPort() + "}";
            assertEquals("200", http("POST", "/api/proxy/config", "", config)[0]);
            assertTrue(pageCalled("window.onConfigUpdated()"));
            String[] started = http("POST", "/api/proxy/start", "", null);
            assertEquals("加速已启动", new JSONObject(started[1]).getString("message"));
            assertTrue(pageCalled("window.onVpnStatusChanged(true)"));
            assertTrue(new JSONObject(http("GET", "/api/proxy/status", "", null)[1]).getJSONObject("data").getBoolean("running"));
            assertEquals("加速已停止", new JSONObject(http("POST", "/api/proxy/stop", "", null)[1]).getString("message"));
            assertTrue(pageCalled("window.onVpnStatusChanged(false)"));
            assertEquals("当前未在加速中", new JSONObject(http("POST", "/api/proxy/stop", "", null)[1]).getString("message"));
        }
    }

    /**
     * Over HTTP, the app list likewise holds only the installed package.
     */
    @Test
    public void installedAppsAreListed() throws Exception {
        phone.install("com.example.game", "Game");
        enable("");
        String[] apps = http("GET", "/api/apps", "", null);
        assertEquals("200", apps[0]);
        JSONArray list = new JSONObject(apps[1]).getJSONArray("data");
        assertEquals(1, list.length());
        assertEquals("com.example.game", list.getJSONObject(0).getString("packageName"));
    }

    /**
     * A body missing skipLan is refused; values that are set are read back, and the page gets
     * onSettingChanged. proxyMode 3 is invalid, and modes 1 and 2 need a whitelist. The accepted
     * whitelist is stored in AppProxyFilter joined by spaces, together with the skipLan value set
     * earlier in this test.
     */
    @Test
    public void settingsAreReadWrittenAndChecked() throws Exception {
        enable("");
        assertEquals("400", http("POST", "/api/settings/skip-lan", "", "{}")[0]);
        assertEquals("200", http("POST", "/api/settings/skip-lan", "", "{\"skipLan\":true}")[0]);
        assertTrue(pageCalled("window.onSettingChanged('skipLan', true)"));
        assertTrue(new JSONObject(http("GET", "/api/settings/skip-lan", "", null)[1]).getJSONObject("data").getBoolean("skipLan"));
        assertEquals("200", http("POST", "/api/settings/auto-proxy", "", "{\"autoProxy\":true}")[0]);
        assertTrue(new JSONObject(http("GET", "/api/settings/auto-proxy", "", null)[1]).getJSONObject("data").getBoolean("autoProxy"));

        assertEquals("400", http("POST", "/api/settings/proxy-mode", "", "{\"proxyMode\":3}")[0]);
        assertEquals("400", http("POST", "/api/settings/proxy-mode", "", "{\"proxyMode\":1}")[0]);
        assertEquals("400", http("POST", "/api/settings/proxy-mode", "", "{\"proxyMode\":2}")[0]);
        assertEquals("200", http("POST", "/api/settings/proxy-mode", "", "{\"proxyMode\":1,\"whitelist\":[\"a.b\",\"c.d\"]}")[0]);
        assertTrue(pageCalled("window.onProxyModeChanged(1)"));
        JSONObject filter = new JSONObject(FileHelper.readTextFile(phone.app, "AppProxyFilter"));
        assertEquals("a.b c.d", filter.getString("filter"));
        assertTrue(filter.getBoolean("skipLan"));
        JSONObject mode = new JSONObject(http("GET", "/api/settings/proxy-mode", "", null)[1]).getJSONObject("data");
        assertEquals(2, mode.getJSONArray("whitelist").length());
    }
}
