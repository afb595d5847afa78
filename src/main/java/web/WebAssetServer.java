/*
 * Maps asset file names to MIME types by extension; the context is only stored.
 */
package web;

import android.content.Context;

/** 本地页面资源：assets/web 下文件的 MIME 类型 */
public final class WebAssetServer {

    public final Context context;

    public WebAssetServer(Context context) {
        this.context = context;
    }

    public static String getMimeType(String path) {
        // Lower-casing first makes the check case-insensitive, so "INDEX.HTM" gives text/html.
        // Only the ending counts, so "app.min.js" is application/javascript. Any unmatched name,
        // including one with no extension, falls back to application/octet-stream. A null path
        // throws NullPointerException.
        String name = path.toLowerCase();
        if (name.endsWith(".html") || name.endsWith(".htm")) return "text/html";
        if (name.endsWith(".js")) return "application/javascript";
        if (name.endsWith(".css")) return "text/css";
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".svg")) return "image/svg+xml";
        if (name.endsWith(".ico")) return "image/x-icon";
        return "application/octet-stream";
    }
}
