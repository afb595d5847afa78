/*
 * Exercises the page's JavaScript bridge under Robolectric. Each test calls JsBridge methods
 * through phone.answer, which yields the reply as a JSONObject, and checks its success, message
 * and data fields. It also checks side effects such as launched activities, shown dialogs, shared
 * preferences and WebView reloads. Setup opens a Phone, takes the opened activity's bridge and
 * drains pending activities and dialogs; teardown closes the phone.
 */
package com.ly.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import host.Phone;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    private Phone phone;
    private JsBridge bridge;

    @Before
    public void open() {
        phone = new Phone();
        phone.open();
        bridge = phone.activity.jsBridge;
        // Opening already shows the battery-settings dialog, so draining here makes newDialogs()
        // and newActivities() report only what each test causes.
        phone.newActivities();
        phone.newDialogs();
    }

    @After
    public void close() {
        phone.close();
    }

    /**
     * The saved list starts as the string "[]". saveLine returns the new id under data.id, and the
     * stored copy gains a savedTime field.
     */
    @Test
    public void linesAreSavedUpdatedAndDeleted() throws Exception {
        assertEquals("[]", phone.answer(bridge::getSavedLines).getString("data"));
        JSONObject saved = phone.answer(() -> bridge.saveLine("{\"name\":\"L1\",\"type\":\"socks5\",\"ip\":\"1.2.3.4\",\"port\":1080}"));
        String id = saved.getJSONObject("data").getString("id");
        JSONObject line = new JSONArray(phone.answer(bridge::getSavedLines).getString("data")).getJSONObject(0);
        assertEquals(id, line.getString("id"));
        assertTrue(line.has("savedTime"));

        // updateLine fails with one message when the JSON lacks an id and with another when no
        // line has that id. A valid update rewrites the line in place, still at index 0.
        assertEquals("线路ID不能为空", phone.answer(() -> bridge.updateLine("{\"ip\":\"5.6.7.8\"}")).getString("message"));
        assertEquals("线路不存在", phone.answer(() -> bridge.updateLine("{\"id\":\"nope\"}")).getString("message"));
        assertTrue(phone.answer(() -> bridge.updateLine("{\"id\":\"" + id + "\",\"type\":\"http\",\"ip\":\"5.6.7.8\",\"port\":8080}"))
                .getBoolean("success"));
        line = new JSONArray(phone.answer(bridge::getSavedLines).getString("data")).getJSONObject(0);
        assertEquals("5.6.7.8", line.getString("ip"));
        assertEquals(8080, line.getInt("port"));

        // Deleting an unknown id fails the same way, while deleting the saved id empties the list
        // again.
        assertEquals("线路不存在", phone.answer(() -> bridge.deleteLine("nope")).getString("message"));
        assertTrue(phone.answer(() -> bridge.deleteLine(id)).getBoolean("success"));
        assertEquals("[]", phone.answer(bridge::getSavedLines).getString("data"));
    }

    /**
     * A ServerSocket on port 0 gets a free port, and testLine reports a time such as "12ms" for
     * it. Once try-with-resources closes the socket, that port refuses connections and the result
     * starts with the error prefix.
     */
    @Test
    public void testLineTimesALocalListenerAndReportsAClosedPort() throws Exception {
        int closedPort;
        try (ServerSocket listener = new ServerSocket(0)) {
            String line = "{\"ip\":\"127.0.0.1\",\"port\":" + listener.getLocalPort() + "}";
            String result = phone.answer(() -> bridge.testLine(line)).getJSONObject("data").getString("result");
            assertTrue(result, result.matches("\\d+ms"));
            closedPort = listener.getLocalPort();
        }
        String line = "{\"ip\":\"127.0.0.1\",\"port\":" + closedPort + "}";
        assertTrue(phone.answer(() -> bridge.testLine(line)).getJSONObject("data").getString("result").startsWith("错误"));
    }

    /**
     * Only the installed game comes back, so the app's own package is left out. The second install
     * is not seen because the first call's list is cached.
     */
    @Test
    public void installedAppsLeaveThisAppOutAndAreCached() throws Exception {
        phone.install("com.example.game", "Game");
        JSONArray apps = new JSONArray(phone.answer(bridge::getInstalledApps).getString("data"));
        assertEquals(1, apps.length());
        assertEquals("Game", apps.getJSONObject(0).getString("name"));
        assertEquals("com.example.game", apps.getJSONObject(0).getString("packageName"));
        assertFalse(apps.getJSONObject(0).getString("icon").isEmpty());

        phone.install("com.example.chat", "Chat");
        assertEquals(1, new JSONArray(phone.answer(bridge::getInstalledApps).getString("data")).length());
    }

    /**
     * Every address must be non-loopback, typed ipv4 or ipv6, and carry an interface name; an
     * empty list passes the loop trivially.
     */
    @Test
    public void deviceAddressesLeaveLoopbackOut() throws Exception {
        JSONArray addresses = phone.answer(bridge::getDeviceIpAddresses).getJSONArray("data");
        for (int i = 0; i < addresses.length(); i++) {
            JSONObject address = addresses.getJSONObject(i);
            assertFalse(address.getString("ip").startsWith("127."));
            assertTrue(address.getString("type").matches("ipv[46]"));
            assertFalse(address.getString("interfaceName").isEmpty());
        }
    }

    /**
     * Reading an empty clipboard is a failure rather than an empty string; copied text is read
     * back unchanged.
     */
    @Test
    public void clipboardCopiesAndRefusesWhenEmpty() throws Exception {
        assertFalse(phone.answer(bridge::getClipboardText).getBoolean("success"));
        assertTrue(phone.answer(() -> bridge.copyToClipboard("{\"ip\":\"1.2.3.4\"}")).getBoolean("success"));
        assertEquals("{\"ip\":\"1.2.3.4\"}", phone.answer(bridge::getClipboardText).getString("data"));
    }

    /**
     * Keys containing a slash, a backslash or a NUL, or equal to "..", are refused by both get and
     * set. A key never written reads as an empty string, and an ordinary key round-trips.
     */
    @Test
    public void localStorageRefusesPathKeys() throws Exception {
        for (String key : new String[] {"a/b", "..", "a\\b", "a\0b"}) {
            assertEquals("无效的键名", phone.answer(() -> bridge.getLocalStorage(key)).getString("message"));
            assertFalse(phone.answer(() -> bridge.setLocalStorage(key, "x")).getBoolean("success"));
        }
        assertEquals("", phone.answer(() -> bridge.getLocalStorage("missing")).getString("data"));
        phone.answer(() -> bridge.setLocalStorage("Theme", "dark"));
        assertEquals("dark", phone.answer(() -> bridge.getLocalStorage("Theme")).getString("data"));
    }

    /**
     * Nothing is set up at first, so completed and ignored are false. Ticking no-more-tips and
     * then choosing not now starts no settings screen but stores no_more_battery_tips in
     * BatteryOptimizationPrefs.
     */
    @Test
    public void batteryDialogNotNowStoresNoMoreTips() throws Exception {
        assertFalse(phone.answer(bridge::isBackgroundSettingsCompleted).getJSONObject("data").getBoolean("completed"));
        assertFalse(phone.answer(bridge::getBatteryOptimizationStatus).getJSONObject("data").getBoolean("ignored"));
        assertTrue(phone.answer(bridge::getBackgroundSettingsStatus).getJSONObject("data").getString("status").contains("详细状态"));

        phone.answer(bridge::checkBackgroundSettingsManually);
        assertTrue(phone.newDialogs().get(0).startsWith("电池优化设置"));
        assertNull(phone.tap("不再提示"));
        assertNull(phone.tap("暂不设置"));
        assertTrue(phone.newActivities().isEmpty());
        assertTrue(phone.activity.getSharedPreferences("BatteryOptimizationPrefs", Context.MODE_PRIVATE)
                .getBoolean("no_more_battery_tips", false));

        // With that flag set, the automatic check stays silent; after the tips are reset, an
        // explicit request shows exactly one dialog again.
        phone.answer(bridge::checkBackgroundSettings);
        assertTrue("no more tips unless asked", phone.newDialogs().isEmpty());
        phone.answer(bridge::resetBackgroundSettingsTips);
        phone.answer(bridge::requestBatteryOptimization);
        assertEquals(1, phone.newDialogs().size());
    }

    /**
     * After checkAndPrompt(true), the first dialog's go-to-settings button leads to the vendor
     * tips dialog, whose own go-to-settings button opens the app details screen.
     */
    @Test
    public void returnFromSettingsShowsVendorTipsWhoseButtonOpensAppSettings() throws Exception {
        phone.activity.batteryOptimizer.checkAndPrompt(true);
        phone.newDialogs();
        assertNull(phone.tap("去设置"));
        assertTrue(phone.newDialogs().get(0).startsWith("省电优化建议"));

        // Drained so that get(0) below is the activity the second tap started.
        phone.newActivities();
        assertNull(phone.tap("去设置"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, phone.newActivities().get(0).getAction());
    }

    /**
     * With no ads stored, the reply carries an empty ad_list and its own message. clearCache
     * reloads the WebView asynchronously, so runUntil polls up to 2000 ms for one reload. The
     * remote API status reports port 22999.
     */
    @Test
    public void adsCacheBrowserAndRemoteApiStatus() throws Exception {
        JSONObject ads = phone.answer(bridge::getAdData);
        assertEquals("暂无广告数据", ads.getString("message"));
        assertEquals(0, ads.getJSONObject("data").getJSONArray("ad_list").length());

        phone.answer(bridge::clearCache);
        assertTrue(phone.runUntil(() -> shadowOf(phone.activity.webViewHolder.webView).getReloadInvocations() == 1, 2000));

        phone.answer(() -> bridge.openBrowser("https://example.com/page"));
        Intent browser = phone.newActivities().get(0);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/page", browser.getDataString());

        assertEquals(22999, phone.answer(bridge::getRemoteApiStatus).getJSONObject("data").getInt("port"));
    }
}
