// The phone that the app runs on, played inside Robolectric for the start and the tests: it
// installs the apps that -Dphone.apps names, opens MainActivity, answers the VPN consent (granted
// unless -Dphone.vpnConsent=refused) and the battery optimization request (allowed), turns the main
// looper, hands every startService intent to one MyVpnService and lists it as running while it
// runs, taps dialogs' buttons, and runs bridge calls on a thread of their own, as the WebView's
// bridge thread does.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ly.proxy.MainActivity;
import com.ly.proxy.MyVpnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public final class Phone {
    private static final long STEP_MS = 10;

    public final Application app = RuntimeEnvironment.getApplication();
    public MainActivity activity;
    public ServiceController<MyVpnService> service;
    private ActivityController<MainActivity> controller;
    private int startId;
    private int toastsSeen;
    private int dialogsSeen;
    private final List<Intent> started = new ArrayList<>();
    private Map<Integer, String> notificationsSeen = new HashMap<>();
    /** Whether the user grants the VPN consent: -Dphone.vpnConsent=refused refuses it. */
    public boolean grantsVpnConsent = !"refused".equals(System.getProperty("phone.vpnConsent"));

    static {
        // The phone's own handler for a crash on a worker thread: report it and go on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> System.out.println("crash in " + t.getName() + ": " + e));
    }

    /** Installs the -Dphone.apps apps, opens MainActivity and waits for the update check to load the page. */
    public MainActivity open() {
        for (String installed : System.getProperty("phone.apps", "").split(",")) {
            if (!installed.isEmpty()) {
                String[] packageAndLabel = installed.split("=", 2);
                install(packageAndLabel[0], packageAndLabel[packageAndLabel.length - 1]);
            }
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        answerScreens();
        runUntil(() -> activity.jsBridge != null, 10000);
        return activity;
    }

    /** Installs an app with this package name and label, and a plain icon in a colour of its own. */
    public void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(0xFF000000 | packageName.hashCode());
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new BitmapDrawable(app.getResources(), icon));
    }

    /** Taps the button or checkbox with this text in the newest dialog still showing: null, or why it could not. */
    public String tap(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                View view = find(shown.get(i).getWindow().getDecorView(), text);
                if (view == null) {
                    return "the dialog showing has no \"" + text + "\" to tap";
                }
                view.performClick();
                step();
                return null;
            }
        }
        return "no dialog is showing";
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isClickable() && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void close() {
        if (service != null) {
            service.destroy();
            service = null;
        }
        controller.pause().stop().destroy();
        activity.versionInfo.executor.shutdownNow();
    }

    /** Runs the call on a thread of its own while the main looper turns, and answers its result. */
    public <T> T call(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "JavaBridge").start();
        runUntil(task::isDone, 120000);
        step(); // what the call posted to the main thread
        return task.get();
    }

    /** A bridge call's JSON answer, called as the page's JavaScript would. */
    public JSONObject answer(Callable<String> call) throws Exception {
        return new JSONObject(call(call));
    }

    /** Turns the main looper until the condition holds or the time is up. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        for (long waited = 0; waited < timeoutMs; waited += STEP_MS) {
            if (condition.getAsBoolean()) {
                return true;
            }
            step();
        }
        return condition.getAsBoolean();
    }

    public void step() {
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(MyVpnService.class, intent).create();
                setRunning(true);
            }
            service.get().onStartCommand(intent, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
            setRunning(false);
        }
        answerScreens();
    }

    /** The user's answers to the screens that the app opens: the VPN consent and the battery optimization request. */
    private void answerScreens() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            started.add(intent);
            if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(intent.getAction())) {
                shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                        .setIgnoringBatteryOptimizations(app.getPackageName(), true);
            }
        }
        ShadowActivity.IntentForResult request;
        while (activity != null && (request = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(request.intent.getAction())) {
                shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, null);
            } else if (request.intent.filterEquals(VpnService.prepare(app))) {
                shadowOf(activity).receiveResult(request.intent,
                        grantsVpnConsent ? android.app.Activity.RESULT_OK : android.app.Activity.RESULT_CANCELED, null);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void setRunning(boolean running) {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, MyVpnService.class);
            list.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    /** The toasts shown since the previous call. */
    public List<String> newToasts() {
        List<Toast> shown = shadowOf(app).getShownToasts();
        List<String> texts = new ArrayList<>();
        for (Toast toast : shown.subList(toastsSeen, shown.size())) {
            texts.add(ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        toastsSeen = shown.size();
        return texts;
    }

    /** The dialogs shown since the previous call, as title and message. */
    public List<String> newDialogs() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        List<String> texts = new ArrayList<>();
        for (Dialog dialog : shown.subList(dialogsSeen, shown.size())) {
            ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
            texts.add(alert.getTitle() + ": " + alert.getMessage());
        }
        dialogsSeen = shown.size();
        return texts;
    }

    /** The activities started since the previous call. */
    public List<Intent> newActivities() {
        answerScreens();
        List<Intent> intents = new ArrayList<>(started);
        started.clear();
        return intents;
    }

    /** The notifications posted or changed since the previous call, as id, title and text. */
    public List<String> newNotifications() {
        List<String> texts = new ArrayList<>();
        Map<Integer, String> showing = new HashMap<>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
            Bundle extras = posted.getNotification().extras;
            String text = posted.getId() + " " + extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + extras.getCharSequence(Notification.EXTRA_TEXT);
            showing.put(posted.getId(), text);
            if (!text.equals(notificationsSeen.get(posted.getId()))) {
                texts.add(text);
            }
        }
        notificationsSeen = showing;
        return texts;
    }
}
