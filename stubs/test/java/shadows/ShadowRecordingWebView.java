// Part of the phone that the host plays: Robolectric's WebView runs no JavaScript and keeps only
// the last script it was given. This shadow keeps every script the app evaluates, in order.
package shadows;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowRecordingWebView extends ShadowWebView {
    private static final List<String> evaluated = new ArrayList<>();

    @Resetter
    public static void resetEvaluated() {
        synchronized (evaluated) {
            evaluated.clear();
        }
    }

    /** The scripts evaluated since the previous call. */
    public static List<String> takeEvaluated() {
        synchronized (evaluated) {
            List<String> taken = new ArrayList<>(evaluated);
            evaluated.clear();
            return taken;
        }
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (evaluated) {
            evaluated.add(script);
        }
        super.evaluateJavascript(script, callback);
    }
}
