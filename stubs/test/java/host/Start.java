// The start: runs the app inside Robolectric, with Phone playing the device. It reads one call a
// line from standard input, a bridge method's name and then a JSON array of its arguments, calls
// that method on the object the app registered as "Android", and prints the answer, then the
// JavaScript the app evaluated, the toasts, the dialogs, the activities started, the
// notifications and a new tunnel. A line "tap TEXT" taps that button or checkbox in a dialog.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import shadows.ShadowEngine;
import shadows.ShadowRecordingWebView;
import shadows.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String END = new String("end of input");
    private static ShadowVpnServiceBuilder tunnel;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Phone phone = new Phone();
        phone.open();
        Object bridge = shadowOf(phone.activity.webViewHolder.webView).getJavascriptInterface("Android");
        System.out.println("started: " + phone.activity.getClass().getName() + ", page "
                + shadowOf(phone.activity.webViewHolder.webView).getLastLoadedUrl()
                + ", remote API on 127.0.0.1:22999");
        report(phone);
        if (phone.activity.isFinishing()) {
            System.out.println("activity: " + phone.activity.getClass().getName() + " is finishing");
            phone.close();
            return;
        }
        // Input is read on a thread of its own, so that the main looper keeps turning meanwhile.
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String read; (read = in.readLine()) != null; ) {
                    input.add(read);
                }
            } catch (IOException ignored) {
            }
            input.add(END);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        String line;
        while ((line = next(phone, input)) != END) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("tap ")) {
                System.out.println("> " + line);
                String refused = phone.tap(line.substring(4).trim());
                if (refused != null) {
                    System.out.println(refused);
                }
                phone.runUntil(() -> false, 300);
                report(phone);
                continue;
            }
            int space = line.indexOf(' ');
            String name = space < 0 ? line : line.substring(0, space);
            JSONArray args = new JSONArray(space < 0 ? "[]" : line.substring(space + 1));
            Method method = find(bridge, name, args.length());
            if (method == null) {
                System.out.println("> " + line + "\nno bridge method " + name + " with " + args.length() + " arguments");
                continue;
            }
            Object[] values = new Object[args.length()];
            Class<?>[] types = method.getParameterTypes();
            for (int i = 0; i < values.length; i++) {
                values[i] = types[i] == int.class ? args.getInt(i)
                        : types[i] == boolean.class ? args.getBoolean(i) : args.getString(i);
            }
            System.out.println("> " + line);
            Object answer = phone.call(() -> method.invoke(bridge, values));
            System.out.println(answer);
            phone.runUntil(() -> false, 300);
            report(phone);
        }
        phone.close();
    }

    private static String next(Phone phone, BlockingQueue<String> input) {
        String line;
        while ((line = input.poll()) == null) {
            phone.step();
            report(phone);
        }
        return line;
    }

    private static Method find(Object bridge, String name, int arity) {
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == arity
                    && method.isAnnotationPresent(JavascriptInterface.class)) {
                return method;
            }
        }
        return null;
    }

    private static void report(Phone phone) {
        for (String script : ShadowRecordingWebView.takeEvaluated()) {
            System.out.println("js: " + script);
        }
        for (String toast : phone.newToasts()) {
            System.out.println("toast: " + toast);
        }
        for (String dialog : phone.newDialogs()) {
            System.out.println("dialog: " + dialog);
        }
        for (Intent intent : phone.newActivities()) {
            System.out.println("activity: " + intent);
        }
        for (String notification : phone.newNotifications()) {
            System.out.println("notification: " + notification);
        }
        if (ShadowVpnServiceBuilder.last != tunnel) {
            tunnel = ShadowVpnServiceBuilder.last;
            System.out.println("device: " + tunnel);
            System.out.println("engine: direct rules " + ShadowEngine.directRules);
        }
    }
}
