// Stand-in for gomobile's go.Seq. There is no Go side here, so it only keeps the Java objects that
// the bindings register, with a count of their references.
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
    private static final Map<Integer, Proxy> refs = new HashMap<>();
    private static final Map<Integer, Integer> counts = new HashMap<>();

    public interface Proxy {
        int incRefnum();
    }

    public static void touch() {
    }

    public static synchronized void trackGoRef(int refnum, Proxy obj) {
        refs.put(refnum, obj);
    }

    public static synchronized void incGoRef(int refnum, Proxy obj) {
        counts.merge(refnum, 1, Integer::sum);
    }
}
