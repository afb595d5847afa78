// Stand-in for the native engine (libgojni), which cannot be had here: a Robolectric shadow of
// engine.Engine. It keeps the direct rules, the inserted Key and the socket protector, checks the
// Key on start, and moves no traffic. lineTestFunction really connects to the line's ip and port.
package shadows;

import engine.Engine;
import engine.Key;
import engine.Rule;
import engine.SocketProtector;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Engine.class)
public class ShadowEngine {
    public static final List<Rule> directRules = new ArrayList<>();
    public static Key inserted;
    public static SocketProtector protector;
    private static volatile boolean started;

    @Resetter
    public static synchronized void reset() {
        directRules.clear();
        inserted = null;
        protector = null;
        started = false;
    }

    @Implementation
    protected static synchronized void addDirectRule(Rule rule) {
        directRules.add(rule);
    }

    @Implementation
    protected static synchronized void emptyDirectRule() {
        directRules.clear();
    }

    @Implementation
    protected static void clearSocketProtector() {
        protector = null;
    }

    @Implementation
    protected static void setSocketProtector(SocketProtector socketProtector) {
        protector = socketProtector;
    }

    @Implementation
    protected static void insert(Key key) {
        inserted = key;
    }

    @Implementation
    protected static void start() throws Exception {
        Key key = inserted;
        if (key == null || key.getDevice() == null || !key.getDevice().matches("fd://\\d+")) {
            throw new Exception("no tun device");
        }
        if (key.getProxy() == null || key.getProxy().isEmpty()) {
            throw new Exception("no proxy");
        }
        started = true;
    }

    @Implementation
    protected static void stop() {
        started = false;
    }

    @Implementation
    protected static boolean isStarted() {
        return started;
    }

    @Implementation
    protected static int getStartState() {
        return started ? 1 : 0;
    }

    @Implementation
    protected static long getUpload() {
        return 0;
    }

    @Implementation
    protected static long getDownload() {
        return 0;
    }

    @Implementation
    protected static String getAdData() {
        return "";
    }

    @Implementation
    protected static String getUpdateUrl(String query) {
        return query != null && query.matches("https?://\\S+") ? query : "";
    }

    /** The maker's update server: the file that -Dengine.versionFile names. */
    @Implementation
    protected static String getVersion() throws IOException {
        String file = System.getProperty("engine.versionFile", "");
        return file.isEmpty() ? "" : new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8).trim();
    }

    @Implementation
    protected static String lineTestFunction(String line) {
        long begin = System.nanoTime();
        try (Socket socket = new Socket()) {
            JSONObject json = new JSONObject(line);
            socket.connect(new InetSocketAddress(json.getString("ip"), json.getInt("port")), 3000);
            return (System.nanoTime() - begin) / 1000000 + "ms";
        } catch (Exception e) {
            return "错误：" + e.getMessage();
        }
    }
}
