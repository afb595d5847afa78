// The phone that the app runs on, played inside Robolectric for the start and the tests: it opens
// MainActivity, grants the VPN consent, turns the main looper, hands every startService intent to
// one MyVpnService and lists it as running while it runs, and runs bridge calls on a thread of
// their own, as the WebView's bridge thread does.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.ly.proxy.MainActivity;
import com.ly.proxy.MyVpnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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

    static {
        // The phone's own handler for a crash on a worker thread: report it and go on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> System.out.println("crash in " + t.getName() + ": " + e));
    }

    /** Opens MainActivity, grants the VPN consent and waits for the update check to load the page. */
    public MainActivity open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        if (consent != null) {
            shadowOf(activity).receiveResult(consent.intent, android.app.Activity.RESULT_OK, null);
        }
        runUntil(() -> activity.jsBridge != null, 10000);
        return activity;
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
        List<Intent> intents = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            intents.add(intent);
        }
        return intents;
    }
}
