/*
 * Tests VPN control through the JS bridge and MyVpnService, with the tunnel builder and the engine
 * replaced by shadows that record what they were given. Setup opens a ServerSocket so the SOCKS5
 * line names a listening port, opens the phone and installs com.example.game for the per-app
 * filters. Tests call controlVpn through Phone.answer, whose stepping creates MyVpnService for
 * each startService intent and destroys it once it stops itself. They then check
 * ShadowVpnServiceBuilder.last, ShadowEngine's rules and inserted config, the VpnConfig
 * preferences, alarms and notifications. Some tests start the service directly with Robolectric to
 * play a restart by the system.
 */
package com.ly.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.daimatu.lyproxy.R;

import host.Phone;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import shadows.ShadowEngine;
import shadows.ShadowRecordingWebView;
import shadows.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
    /**
     * The app's own package, expected first in every disallowed list.
     */
    private static final String SELF = "com.daimatu.lyproxy";
    private Phone phone;
    private JsBridge bridge;
    private ServerSocket proxy;
    private String socksLine;

    @Before
    public void open() throws Exception {
        proxy = new ServerSocket(0);
        socksLine = "{\"type\":\"socks5\",\"ip\":\"127.0.0.1\",\"port\":" + proxy.getLocalPort() + "}";
        phone = new Phone();
        phone.open();
        bridge = phone.activity.jsBridge;
        phone.install("com.example.game", "Game");
    }

    @After
    public void close() throws Exception {
        phone.close();
        proxy.close();
    }

    /**
     * Sends an action with a line JSON and a mode, filter and skipLan JSON.
     */
    private JSONObject control(String action, String line, String config) throws Exception {
        return phone.answer(() -> bridge.controlVpn(action, line, config));
    }

    private boolean running() throws Exception {
        return phone.answer(bridge::getVpnStatus).getJSONObject("data").getBoolean("running");
    }

    /**
     * Maps the recorded direct rules to their texts, in order, so tests can check both membership
     * and position.
     */
    private List<String> ruleTexts() {
        String[] texts = new String[ShadowEngine.directRules.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = ShadowEngine.directRules.get(i).getRule();
        }
        return Arrays.asList(texts);
    }

    @Test
    public void startThenStopGlobalModeWithLanSkipped() throws Exception {
        // Mode 0 with an empty filter tunnels every app except this one.
        assertEquals("VPN已启动", control("start", socksLine, "{\"mode\":0,\"filter\":\"\",\"skipLan\":true}").getString("message"));
        assertTrue(running());
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.last;
        assertEquals(Collections.singletonList("10.1.1.2/24"), tun.addresses);
        assertEquals(1500, tun.mtu);
        assertEquals(Collections.singletonList("114.114.114.114"), tun.dnsServers);
        assertEquals(Collections.singletonList(SELF), tun.disallowedApplications);
        // Fifteen rules with skipLan on, the last of them the DNS server at index 14.
        assertEquals(15, ShadowEngine.directRules.size());
        assertTrue(ruleTexts().contains("192.168.0.0/16"));
        assertEquals("114.114.114.114", ruleTexts().get(14));
        assertTrue(ShadowEngine.inserted.getDevice().matches("fd://\\d+"));
        assertEquals(socksLine, ShadowEngine.inserted.getProxy());
        SharedPreferences config = phone.app.getSharedPreferences("VpnConfig", Context.MODE_PRIVATE);
        // The saved line is what a restart by the system reads back, as
        // systemRestartRestoresAValidSavedConfig shows.
        assertEquals(socksLine, config.getString("proxyConfig", null));

        MyVpnService service = phone.service.get();
        // While running, the keep-alive manager holds a wake lock and has one alarm scheduled;
        // stop releases all three.
        assertTrue(service.keepAliveManager.started);
        assertTrue(service.keepAliveManager.wakeLock.isHeld());
        AlarmManager alarms = (AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        assertEquals("VPN已停止", control("stop", "", "{}").getString("message"));
        assertFalse(running());
        assertFalse(MyVpnService.isRunning);
        // Phone.step destroys and drops a service once it has stopped itself.
        assertNull("the service stopped itself", phone.service);
        assertFalse(config.contains("proxyConfig"));
        assertEquals(-1, service.tunFd);
        assertFalse(service.keepAliveManager.started);
        assertNull(service.keepAliveManager.wakeLock);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        NotificationManager manager = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(1));
    }

    @Test
    public void allowListThenRestartIntoDenyListWithSslyDns() throws Exception {
        String ssly = socksLine.replace("socks5", "ssly");
        // Two spaces between the names and an app that is not installed: only the installed one
        // ends up allowed.
        String allow = "{\"mode\":1,\"filter\":\"com.example.game  no.such.app\",\"skipLan\":false}";
        assertTrue(control("start", ssly, allow).getBoolean("success"));
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.last;
        assertEquals(Collections.singletonList("8.8.8.8"), tun.dnsServers);
        assertEquals(Collections.singletonList("com.example.game"), tun.allowedApplications);
        // In allow-list mode the app's own package is not added to the disallowed list.
        assertTrue(tun.disallowedApplications.isEmpty());
        assertEquals("no LAN ranges without skipLan, and no 114 rule for ssly", 0, ShadowEngine.directRules.size());

        String deny = "{\"mode\":2,\"filter\":\"com.example.game\",\"skipLan\":false}";
        // Mode 2 turns the filter into a deny list, added after the app's own package.
        assertEquals("VPN已重启", control("restart", ssly, deny).getString("message"));
        assertTrue(running());
        assertEquals(Arrays.asList(SELF, "com.example.game"), ShadowVpnServiceBuilder.last.disallowedApplications);
        assertTrue(phone.app.getSharedPreferences("VpnConfig", Context.MODE_PRIVATE).contains("proxyConfig"));
    }

    @Test
    public void engineRefusingAnEmptyLineTimesOutAndStops() throws Exception {
        // Crashes reaching the application's default handler are collected, so the empty line must
        // fail without one.
        List<Throwable> crashes = new java.util.ArrayList<>();
        ((MyApplication) phone.app).defaultHandler = (t, e) -> crashes.add(e);
        JSONObject answer = control("start", "", "{\"mode\":0}");
        assertTrue("the refusal tears the tunnel down, with no crash", crashes.isEmpty());
        // The message says the VPN start timed out and asks to check the line and retry.
        assertEquals("启动VPN超时，请检查线路后重试", answer.getString("message"));
        assertFalse(running());
        // The service then stops itself, which Phone.step sees within 5 seconds.
        assertTrue(phone.runUntil(() -> phone.service == null, 5000));
    }

    @Test
    public void unknownActionIsRefusedWithItsName() throws Exception {
        assertEquals("未知的操作类型: jump", control("jump", "", "{}").getString("message"));
    }

    @Test
    public void controlVpnAsyncHandsTheResultToThePageCallback() throws Exception {
        ShadowRecordingWebView.takeEvaluated();
        // controlVpnAsync answers nothing itself; its result reaches the page as
        // window.onControlVpnResult with the callback id "cb7".
        phone.call(() -> {
            bridge.controlVpnAsync("cb7", "stop", "", "{}");
            return null;
        });
        assertTrue(phone.runUntil(() -> !ShadowRecordingWebView.takeEvaluated().stream()
                .filter(js -> js.contains("window.onControlVpnResult(\"cb7\"") && js.contains("VPN已停止")).findAny().isEmpty(), 5000));
    }

    @Test
    public void trafficAndNotificationWhileRunning() throws Exception {
        // Before any start, traffic reads zero both formatted and in raw bytes.
        JSONObject traffic = phone.answer(bridge::getTrafficStats).getJSONObject("data");
        assertEquals("0 B", traffic.getString("upload"));
        assertEquals(0, traffic.getLong("downloadBytes"));

        control("start", socksLine, "{\"mode\":0,\"filter\":\"\",\"skipLan\":false}");
        NotificationManager manager = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls until notification 1 carries the traffic text, which starts with the upload label.
        assertTrue(phone.runUntil(() -> shadowOf(manager).getNotification(1) != null
                && String.valueOf(shadowOf(manager).getNotification(1).extras.get(Notification.EXTRA_TEXT)).startsWith("上传："), 5000));
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("vpn_channel", notification.getChannelId());
        assertEquals(R.drawable.notice, notification.getSmallIcon().getResId());
        assertEquals("本次加速流量", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notification.extras.get(Notification.EXTRA_TEXT).toString().contains("已加速时长："));
    }

    @Test
    public void heartbeatArmsTheNextAlarmOnlyWhileRunning() throws Exception {
        AlarmManager alarms = (AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE);
        // While the VPN is not running, a heartbeat schedules nothing.
        new KeepAliveManager.HeartbeatReceiver().onReceive(phone.app, new Intent());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        control("start", socksLine, "{\"mode\":0}");
        // getNextScheduledAlarm consumes the alarm, so the empty list after it shows the start had
        // armed exactly one; a heartbeat while running arms the next.
        assertNotNull("the one-shot alarm went off", shadowOf(alarms).getNextScheduledAlarm());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        new KeepAliveManager.HeartbeatReceiver().onReceive(phone.app, new Intent());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void systemRestartRestoresAValidSavedConfig() throws Exception {
        // The saved type is upper-case SOCKS5; the restored config carries it as lower-case
        // socks5.
        phone.app.getSharedPreferences("VpnConfig", Context.MODE_PRIVATE).edit()
                .putInt("proxyMode", 0).putString("proxyConfig", socksLine.replace("socks5", "SOCKS5"))
                .putString("proxyFilter", "").putBoolean("proxySkipLan", true).commit();
        ServiceController<MyVpnService> controller = Robolectric.buildService(MyVpnService.class).create();
        MyVpnService service = controller.get();
        // A null intent plays a restart of a sticky service by the system: the saved config is
        // read, START_STICKY is returned and the service starts.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertTrue(service.started);
        assertTrue(service.proxyConfig.contains("\"type\":\"socks5\""));
        assertTrue(phone.runUntil(() -> MyVpnService.isRunning, 5000));
        // The saved proxySkipLan of true gives the same fifteen rules as a start from the page.
        assertEquals(15, ShadowEngine.directRules.size());
        controller.destroy();
        assertFalse(MyVpnService.isRunning);

        // A start that carries no config, as the system's always-on VPN sends, restores it too.
        ServiceController<MyVpnService> alwaysOn = Robolectric.buildService(MyVpnService.class).create();
        // An intent with no extras must also fall back to the saved config.
        alwaysOn.get().onStartCommand(new Intent(phone.app, MyVpnService.class), 0, 1);
        assertTrue(alwaysOn.get().proxyConfig.contains("\"type\":\"socks5\""));
        assertTrue(phone.runUntil(() -> MyVpnService.isRunning, 5000));
        alwaysOn.destroy();
    }

    @Test
    public void aCrashWhileStartedSetsTheRestartAsAnAlarmThatOutlivesTheProcess() throws Exception {
        control("start", socksLine, "{\"mode\":0}");
        // Calling the default handler directly plays a crash on this thread while the VPN is
        // started.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        AlarmManager alarms = (AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE);
        // The restart must be an alarm whose PendingIntent starts MyVpnService as a foreground
        // service.
        assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(alarm -> alarm.operation != null
                && shadowOf(alarm.operation).isForegroundServiceIntent()
                && MyVpnService.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())));
    }

    @Test
    public void systemRestartClearsAnInvalidSavedConfig() {
        SharedPreferences config = phone.app.getSharedPreferences("VpnConfig", Context.MODE_PRIVATE);
        // A line of unknown type "ftp" is refused: START_NOT_STICKY, no start, and the saved
        // config is removed.
        config.edit().putString("proxyConfig", "{\"type\":\"ftp\",\"ip\":\"1.2.3.4\",\"port\":1}").commit();
        MyVpnService service = Robolectric.buildService(MyVpnService.class).create().get();
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertFalse(service.started);
        assertFalse(config.contains("proxyConfig"));
    }
}
