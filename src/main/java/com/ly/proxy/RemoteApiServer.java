/*
 * Runs an embedded NanoHTTPD server on a fixed port so that a remote HTTP client can start and
 * stop the proxy service, edit its settings and import lines. serve() answers the /AddLine CORS
 * preflight without checks. It gates every other request first on the cached enabled flag and then
 * on the password header. It then sends POST /AddLine to handleAddLine and everything else through
 * routeRequest, which picks one handler per exact path and method pair. Handlers read and write
 * the text files AppProxyConfig, AppProxyFilter and SavedLines through FileHelper, and drive the
 * service through VpnController and MyVpnService intents. When the context is MainActivity, they
 * post a notifier runnable to the UI thread so the web front end can update.
 */
package com.ly.proxy;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import engine.Engine;

import fi.iki.elonen.NanoHTTPD;

import app.battery.FileHelper;
import app.battery.InstalledAppsLoader;
import app.battery.ProxyModeNotifier;
import app.battery.SettingChangedTask;
import app.battery.VpnController;
import app.battery.VpnStatusNotifier;
import app.battery.WebViewCallbackTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteApiServer extends NanoHTTPD {
    /**
     * Passed to the NanoHTTPD constructor, so every instance listens on this one port; it is
     * package-private static, so other classes in the package can read it without an instance.
     */
    static final int PORT = 22999;
    /**
     * Also used to decide whether front-end notifications are sent: the handlers only post UI
     * updates when this context is a MainActivity.
     */
    private final Context context;
    /**
     * Its context is the one used to send stop intents to MyVpnService, while its updateConfig and
     * startAndWait calls start the service.
     */
    private final VpnController vpnController;
    /**
     * One Gson instance serves all request threads; it parses request bodies, the API config and
     * the filter config, and serializes validated configs back to text.
     */
    private final Gson gson;
    
    // 配置缓存（避免每次请求都读取文件）
    private volatile boolean cachedApiEnabled = false;
    /**
     * An empty value means no password is required, because validatePassword lets every request
     * through in that case.
     */
    private volatile String cachedApiPassword = "";
    /**
     * Set to true on each normal exit from loadConfigToCache and after any caught exception. This
     * stops the lazy loads in isApiEnabled and validatePassword from retrying a broken file on
     * every request; only reloadConfig reads the file again.
     */
    private volatile boolean configLoaded = false;
    
    // 应用列表缓存（5分钟）
    private volatile String cachedAppListJson = null;
    /**
     * Millisecond timestamp taken just before the cached app list was built; 0 together with a
     * null cachedAppListJson means no cache.
     */
    private volatile long appListCacheTime = 0;
    /**
     * 5 * 60 * 1000 = 300000 ms; a cached list is reused while its age is strictly below this.
     */
    private static final long APP_LIST_CACHE_DURATION = 300000; // 5分钟
    
    private static final String TAG = "LYProxy-RemoteAPI";
    
    /**
     * The NanoHTTPD constructor only records the port; nothing listens until startServer is
     * called. The API config is read here, so the enabled flag and password are fixed from
     * construction until reloadConfig runs.
     */
    public RemoteApiServer(Context context, VpnController vpnController) {
        super(PORT);
        this.context = context;
        this.vpnController = vpnController;
        this.gson = new Gson();
        
        // 启动时加载配置到缓存
        loadConfigToCache();
    }
    
    /**
     * 加载配置到缓存
     */
    private void loadConfigToCache() {
        // The result defaults to disabled with no password. A missing file gives an empty string
        // through the swallowed IOException. Malformed JSON, or a key holding the wrong type,
        // lands in the outer catch. Example: {"remoteApiEnabled":true} with no password key
        // enables the API and accepts any request.
        try {
            String configJson = "";
            try {
                configJson = FileHelper.readTextFile(context, "RemoteApiConfig");
            } catch (IOException e) {
                // 文件不存在，使用空配置
            }
            if (TextUtils.isEmpty(configJson)) {
                cachedApiEnabled = false;
                cachedApiPassword = "";
                configLoaded = true;
                return;
            }
            
            JsonObject config = gson.fromJson(configJson, JsonObject.class);
            // The has() check only covers an absent key; a key holding JSON null or an array makes
            // the getter throw, and the outer catch then turns the API off.
            cachedApiEnabled = config.has("remoteApiEnabled") ? config.get("remoteApiEnabled").getAsBoolean() : false;
            cachedApiPassword = config.has("remoteApiPassword") ? config.get("remoteApiPassword").getAsString() : "";
            configLoaded = true;
        } catch (Exception e) {
            cachedApiEnabled = false;
            cachedApiPassword = "";
            configLoaded = true;
        }
    }
    
    /**
     * 清除应用列表缓存
     */
    private void clearAppListCache() {
        // 清除RemoteApiServer自己的缓存
        if (cachedAppListJson != null) {
            // Both this class's copy and InstalledAppsLoader's static cachedResult and cachedTime
            // are reset together, so clearing one cache does not leave the other in place.
            cachedAppListJson = null;
            appListCacheTime = 0;
        }
        
        // 清除InstalledAppsLoader的缓存
        if (InstalledAppsLoader.cachedResult != null) {
            InstalledAppsLoader.cachedResult = null;
            InstalledAppsLoader.cachedTime = 0;
        }
    }
    
    /**
     * 公共方法：清除应用列表缓存
     */
    public void invalidateAppListCache() {
        // Public entry point for other code to drop both app list caches, for example after the
        // set of installed apps changes.
        clearAppListCache();
    }
    
    /**
     * 公共方法：重新加载配置
     */
    public void reloadConfig() {
        // Must be called after RemoteApiConfig is rewritten; otherwise serve keeps using the flag
        // and password cached at construction.
        loadConfigToCache();
    }
    
    /**
     * The order of checks matters. The preflight is answered before authentication because a
     * browser preflight carries no password header. The enabled check comes before the password
     * check, so a disabled API returns 403 even when the right password is sent. Any exception a
     * handler lets escape, including parseBody's ResponseException and IOException, becomes a 500
     * with the exception message.
     */
    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        Method method = session.getMethod();
        Map<String, String> headers = session.getHeaders();
        
        try {
            // AddLine接口的CORS预检请求不带密码，直接应答
            if (uri.equals("/AddLine") && method == Method.OPTIONS) {
                // 处理CORS预检请求
                Response response = newFixedLengthResponse(Response.Status.OK, "text/plain", "");
                // Only the /AddLine responses carry CORS headers. The routed JSON endpoints add
                // none, so browsers on other origins can only use /AddLine.
                response.addHeader("Access-Control-Allow-Origin", "*");
                response.addHeader("Access-Control-Allow-Methods", "POST, OPTIONS");
                response.addHeader("Access-Control-Allow-Headers", "Content-Type, password");
                return response;
            }
            
            // 所有接口（包括AddLine）：先检查API是否启用
            if (!isApiEnabled()) {
                // 403 with a JSON body; the password is not looked at while the API is disabled.
                return newFixedLengthResponse(Response.Status.FORBIDDEN, "application/json; charset=utf-8", 
                    RemoteApiResponse.apiDisabled());
            }
            
            // 所有接口（包括AddLine）：验证密码
            if (!validatePassword(headers)) {
                return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "application/json; charset=utf-8", 
                    RemoteApiResponse.invalidPassword());
            }
            
            // POST /AddLine bypasses routeRequest, and its responses are plain text with a CORS
            // header rather than RemoteApiResponse JSON; a GET on /AddLine falls through to
            // routeRequest and gets 404.
            if (uri.equals("/AddLine") && method == Method.POST) {
                return handleAddLine(session);
            }
            
            // 路由到具体接口
            return routeRequest(session, uri, method);
            
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json; charset=utf-8", 
                RemoteApiResponse.error("服务器内部错误: " + e.getMessage()));
        }
    }
    
    /**
     * 检查API是否启用（优先使用缓存）
     */
    private boolean isApiEnabled() {
        // The constructor already loads the config, so this branch only matters if configLoaded
        // were ever false again.
        if (!configLoaded) {
            loadConfigToCache();
        }
        return cachedApiEnabled;
    }
    
    /**
     * 验证密码（优先使用缓存）
     */
    private boolean validatePassword(Map<String, String> headers) {
        // 如果配置未加载，先加载
        if (!configLoaded) {
            loadConfigToCache();
        }
        
        // 如果没有设置密码，直接通过
        if (TextUtils.isEmpty(cachedApiPassword)) {
            // With no password configured, any header value or none at all passes.
            return true;
        }
        
        // 获取header中的密码（HTTP头大小写不敏感，但Map是大小写敏感的）
        String headerPassword = headers.get("password");
        // Only the all-lowercase key and the capitalized key are tried; other spellings such as
        // PASSWORD are not looked up here.
        if (headerPassword == null) {
            headerPassword = headers.get("Password");
        }
        // Once a password is configured, a missing or empty header fails the check and serve
        // answers 401.
        if (TextUtils.isEmpty(headerPassword)) {
            return false;
        }
        // Exact, case-sensitive comparison against the cached password.
        return cachedApiPassword.equals(headerPassword);
    }
    
    /**
     * 路由请求到具体接口
     */
    private Response routeRequest(IHTTPSession session, String uri, Method method) throws ResponseException, IOException {
        // 代理控制接口
        if (uri.equals("/api/proxy/config") && method == Method.POST) {
            // Matching is exact on both path and method. A trailing slash, a query-free path
            // variant or the wrong verb matches nothing and ends at the 404 below.
            return handleUpdateProxyConfig(session);
        }
        if (uri.equals("/api/proxy/start") && method == Method.POST) {
            return handleStartProxy(session);
        }
        if (uri.equals("/api/proxy/stop") && method == Method.POST) {
            return handleStopProxy(session);
        }
        
        // 应用列表接口
        if (uri.equals("/api/apps") && method == Method.GET) {
            return handleGetInstalledApps(session);
        }
        
        // 全局设置接口
        if (uri.equals("/api/settings/skip-lan") && method == Method.GET) {
            return handleGetSkipLan(session);
        }
        if (uri.equals("/api/settings/skip-lan") && method == Method.POST) {
            return handleSetSkipLan(session);
        }
        if (uri.equals("/api/settings/auto-proxy") && method == Method.GET) {
            return handleGetAutoProxy(session);
        }
        if (uri.equals("/api/settings/auto-proxy") && method == Method.POST) {
            return handleSetAutoProxy(session);
        }
        if (uri.equals("/api/settings/proxy-mode") && method == Method.GET) {
            return handleGetProxyMode(session);
        }
        if (uri.equals("/api/settings/proxy-mode") && method == Method.POST) {
            return handleSetProxyMode(session);
        }
        
        // 加速状态接口
        if (uri.equals("/api/proxy/status") && method == Method.GET) {
            return handleGetVpnStatus(session);
        }
        
        // Reached for any unmatched pair, for example GET /api/proxy/start or /api/apps/ with a
        // trailing slash; the unknown path is echoed in the message.
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/json; charset=utf-8", 
            RemoteApiResponse.error("接口不存在: " + uri));
    }
    
    /**
     * 更新代理配置
     */
    private Response handleUpdateProxyConfig(IHTTPSession session) throws ResponseException, IOException {
        // 读取请求体
        Map<String, String> files = new HashMap<>();
        // For a body that is neither multipart nor form-encoded, NanoHTTPD's parseBody puts the
        // raw text under the key postData. A form-encoded body goes into the parameters instead,
        // so postData stays empty and the request gets 400.
        session.parseBody(files);
        String postData = files.get("postData");
        
        if (TextUtils.isEmpty(postData)) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json; charset=utf-8", 
                RemoteApiResponse.error("请求体不能为空"));
        }
        
        // The validator decides validity and supplies the parsed config object; its error message
        // is returned as is with 400.
        ProxyConfigValidator.ValidationResult result = ProxyConfigValidator.validate(postData);
        if (!result.valid) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json; charset=utf-8",
                RemoteApiResponse.invalidConfig(result.errorMessage));
        }
        
        // 序列化校验后的配置
        String validatedJson = gson.toJson(result.config);
        
        // 保存到文件
        try {
            // The file is rewritten, not merged. handleStartProxy reads this file, so a running
            // service keeps its old lines until the next start, as the success message says.
            FileHelper.writeTextFile(context, "AppProxyConfig", validatedJson);
            
            // 通知前端刷新线路列表
            if (context instanceof MainActivity) {
                // UI updates are posted with runOnUiThread because Android WebView calls must run
                // on the main thread. This endpoint passes 0 to WebViewCallbackTask, while
                // handleAddLine passes 2.
                JsBridge jsBridge = ((MainActivity) context).jsBridge;
                if (jsBridge != null && jsBridge.webView != null && jsBridge.context instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) jsBridge.context;
                    if (mainActivity != null) {
                        mainActivity.runOnUiThread(new WebViewCallbackTask(jsBridge, 0));
                    }
                }
            }
            
            return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", 
                RemoteApiResponse.success("线路配置已更新，需要重新加速才生效"));
        } catch (IOException e) {
            // A write failure gives 500 with the IOException message, and the front end is not
            // notified.
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json; charset=utf-8", 
                RemoteApiResponse.error("保存配置失败: " + e.getMessage()));
        }
    }
    
    /**
     * AddLine接口：快速添加线路，与其他接口一样需API已启用并验证密码；同时只处理一个请求，以免并发读写线路文件时丢失线路
     * 接收JSON格式：{"replace":true, "data":[{"area":..., "ip":..., "port":..., "account":..., "password":..., "end_time":..., "type":...}]}
     */
    private synchronized Response handleAddLine(IHTTPSession session) {
        // synchronized on this server, so concurrent /AddLine calls run one at a time. That is
        // what keeps the read of SavedLines, the merge and the write from interleaving between two
        // requests; the other handlers do not lock.
        String requestBody = null;
        
        // 先尝试直接从输入流读取请求体（JSON body）- 适用于Content-Type: application/json
        Map<String, String> headers = session.getHeaders();
        // Only the lowercase content-length key is read. Without it the length is 0, the direct
        // read is skipped and the parseBody fallback runs.
        String contentLength = headers.get("content-length");
        
        try {
            InputStream inputStream = session.getInputStream();
            if (inputStream != null) {
                // A non-numeric header makes parseInt throw; the catch below swallows it and the
                // parseBody fallback takes over.
                int length = contentLength != null ? Integer.parseInt(contentLength) : 0;
                if (length > 0) {
                    // 按实际收到的数据分块读满 length 字节，不按声明的长度预先分配
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    // Each read asks for at most the remaining byte count, capped at the 8192-byte
                    // buffer. Example: length 20000 reads 8192, 8192, then 3616. A read returning
                    // 0 or -1 ends the loop early, and whatever arrived is still decoded.
                    while (body.size() < length
                            && (bytesRead = inputStream.read(buffer, 0, Math.min(buffer.length, length - body.size()))) > 0) {
                        body.write(buffer, 0, bytesRead);
                    }
                    // Decoded as UTF-8 whatever charset the Content-Type declares.
                    requestBody = body.toString("UTF-8");
                }
            }
        } catch (Exception e) {
            // 如果直接读取失败，尝试通过parseBody读取（表单数据）
        }
        
        // 如果直接读取失败，尝试使用parseBody（适用于application/x-www-form-urlencoded）
        if (TextUtils.isEmpty(requestBody)) {
            // Runs only when the direct read produced nothing, for instance with no content-length
            // header or a failed stream read.
            Map<String, String> files = new HashMap<>();
            try {
                session.parseBody(files);
                requestBody = files.get("postData");
            } catch (Exception e) {
                // A parseBody failure returns 400 in plain text with the CORS header, like every
                // other /AddLine response.
                Response response = newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain; charset=utf-8",
                    "解析请求体失败: " + e.getMessage());
                response.addHeader("Access-Control-Allow-Origin", "*");
                return response;
            }
        }
        
        if (TextUtils.isEmpty(requestBody)) {
            Response response = newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain; charset=utf-8",
                "请求体不能为空");
            response.addHeader("Access-Control-Allow-Origin", "*");
            return response;
        }
        
        try {
            // 解析JSON
            JsonObject jsonRequest = gson.fromJson(requestBody, JsonObject.class);
            // An absent replace means false. A boolean primitive is used as is; a string is
            // parsed, so "true" gives true and other strings give false.
            boolean replace = jsonRequest.has("replace") && jsonRequest.get("replace").getAsBoolean();
            
            // A missing data key and an explicit JSON null are both rejected with 400 before any
            // file is read.
            if (!jsonRequest.has("data") || jsonRequest.get("data").isJsonNull()) {
                Response response = newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain; charset=utf-8",
                    "缺少data参数");
                response.addHeader("Access-Control-Allow-Origin", "*");
                return response;
            }
            
            // If data is not an array, getAsJsonArray throws and the request ends in the 400 catch
            // at the end.
            JsonArray dataArray = jsonRequest.getAsJsonArray("data");
            if (dataArray.size() == 0) {
                Response response = newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain; charset=utf-8",
                    "data数组不能为空");
                response.addHeader("Access-Control-Allow-Origin", "*");
                return response;
            }
            
            // 读取现有线路列表
            String existingJson = "";
            try {
                // A missing SavedLines file starts an empty list. A file holding invalid JSON
                // makes the JSONArray constructor throw, so the request fails with 400 and nothing
                // is written.
                existingJson = FileHelper.readTextFile(context, "SavedLines");
            } catch (IOException e) {
                // 文件不存在，使用空数组
            }
            JSONArray lineList = TextUtils.isEmpty(existingJson) ? new JSONArray() : new JSONArray(existingJson);
            
            int importedCount = 0;
            int updatedCount = 0;
            
            // 处理每条线路
            for (int i = 0; i < dataArray.size(); i++) {
                // Any item that is not an object throws and aborts the whole request. The file is
                // only written after the loop, so either all items are applied or none are.
                JsonObject dataItem = dataArray.get(i).getAsJsonObject();
                
                // Fields are read with getAsString, so numeric JSON values are accepted too: port
                // 1080 becomes "1080" and is parsed back to an int below.
                String ip = dataItem.has("ip") ? dataItem.get("ip").getAsString() : "";
                String port = dataItem.has("port") ? dataItem.get("port").getAsString() : "";
                String account = dataItem.has("account") ? dataItem.get("account").getAsString() : "";
                String password = dataItem.has("password") ? dataItem.get("password").getAsString() : "";
                String endTime = dataItem.has("end_time") ? dataItem.get("end_time").getAsString() : "";
                String type = dataItem.has("type") ? dataItem.get("type").getAsString() : "socks5";
                String area = dataItem.has("area") ? dataItem.get("area").getAsString() : "";
                
                // Items without ip or port are skipped and counted in neither total.
                if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(port)) {
                    continue;
                }
                
                // 转换协议类型
                String lineType = convertLineType(type);
                
                // 查找是否已存在相同account的线路（用于替换）
                boolean found = false;
                // Replacement needs replace=true and a non-empty account. It matches the first
                // saved line whose user equals the account, and the break means later duplicates
                // with the same user are left untouched.
                if (replace && !TextUtils.isEmpty(account)) {
                    for (int j = 0; j < lineList.length(); j++) {
                        JSONObject existingLine = lineList.getJSONObject(j);
                        String existingAccount = existingLine.optString("user", "");
                        if (account.equals(existingAccount)) {
                            // 找到相同account的线路，更新它
                            existingLine.put("type", lineType);
                            existingLine.put("ip", ip);
                            // A non-numeric port such as "80a" throws NumberFormatException. That
                            // aborts the whole request with 400, even for items already merged in
                            // memory.
                            existingLine.put("port", Integer.parseInt(port));
                            existingLine.put("user", account);
                            existingLine.put("pass", password);
                            // endTime and name are only overwritten when the request supplies
                            // them. The existing id and savedTime are kept.
                            if (!TextUtils.isEmpty(endTime)) {
                                existingLine.put("endTime", endTime);
                            }
                            if (!TextUtils.isEmpty(area)) {
                                existingLine.put("name", area);
                            }
                            updatedCount++;
                            found = true;
                            break;
                        }
                    }
                }
                
                // 如果没找到相同account的线路，或者replace=false，则新增
                if (!found) {
                    // 生成线路ID
                    String checkId = String.valueOf(System.currentTimeMillis()) + "_" + i;
                    
                    // 创建新的线路对象
                    JSONObject newLine = new JSONObject();
                    // The id is the current milliseconds, an underscore and the item index, for
                    // example <millis>_3. The index suffix keeps ids distinct when several items
                    // are created within the same millisecond.
                    newLine.put("id", checkId);  // AddLine接口生成的线路也需要id属性
                    newLine.put("type", lineType);
                    newLine.put("ip", ip);
                    newLine.put("port", Integer.parseInt(port));
                    newLine.put("user", account);
                    newLine.put("pass", password);
                    // savedTime is set only on newly created lines; updated lines keep their
                    // earlier value.
                    newLine.put("savedTime", System.currentTimeMillis());
                    
                    // 添加可选字段
                    if (!TextUtils.isEmpty(endTime)) {
                        newLine.put("endTime", endTime);
                    }
                    if (!TextUtils.isEmpty(area)) {
                        newLine.put("name", area);
                    }
                    
                    // 添加到列表
                    lineList.put(newLine);
                    // importedCount counts created lines and updatedCount counts replaced ones;
                    // together they build the reply text.
                    importedCount++;
                }
            }
            
            // 保存到文件
            FileHelper.writeTextFile(context, "SavedLines", lineList.toString());
            
            // 通知前端刷新
            if (context instanceof MainActivity) {
                // Posted only after SavedLines has been written, with WebViewCallbackTask argument
                // 2, and only when the context is a MainActivity.
                JsBridge jsBridge = ((MainActivity) context).jsBridge;
                if (jsBridge != null && jsBridge.webView != null && jsBridge.context instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) jsBridge.context;
                    if (mainActivity != null) {
                        mainActivity.runOnUiThread(new WebViewCallbackTask(jsBridge, 2));
                    }
                }
            }
            
            // 构建结果提示文本
            StringBuilder resultMsg = new StringBuilder();
            // Example: 2 new and 1 replaced produce the two phrases joined by one space. If every
            // item was skipped, the fallback text below is sent, still with 200 and after
            // rewriting the file.
            if (importedCount > 0) {
                resultMsg.append("新增导入 ").append(importedCount).append(" 条线路");
            }
            if (updatedCount > 0) {
                if (resultMsg.length() > 0) resultMsg.append(" ");
                resultMsg.append("更新导入 ").append(updatedCount).append(" 条线路");
            }
            
            String resultText = resultMsg.length() > 0 ? resultMsg.toString() : "没有有效的线路被导入";
            
            Response response = newFixedLengthResponse(Response.Status.OK, "text/plain; charset=utf-8", resultText);
            response.addHeader("Access-Control-Allow-Origin", "*");
            return response;
            
        } catch (Exception e) {
            // Any failure after reading the body, whether in JSON parsing, a bad item, a bad port
            // or a file write, ends here as 400 with the exception text.
            Response response = newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain; charset=utf-8",
                "web接口，解析json失败 \r\n " + e.getMessage());
            response.addHeader("Access-Control-Allow-Origin", "*");
            return response;
        }
    }
    
    /**
     * 转换线路类型
     */
    private String convertLineType(String type) {
        // Codes 0 to 3 map to the four names, and names are matched case-insensitively, so "HTTP"
        // gives "http". Anything else, such as "5" or an unknown name, falls back to socks5.
        if (TextUtils.isEmpty(type)) return "socks5";
        
        // 如果是数字类型
        switch (type) {
            case "0":
                return "socks5";
            case "1":
                return "http";
            case "2":
                return "https";
            case "3":
                return "ssly";
        }
        
        // 如果是字符串类型
        String lowerType = type.toLowerCase();
        switch (lowerType) {
            case "socks5":
            case "http":
            case "https":
            case "ssly":
                return lowerType;
            default:
                return "socks5";
        }
    }
    
    /**
     * 启动加速
     * 如正在加速则先停止原加速服务，再读取配置并启动
     */
    private Response handleStartProxy(IHTTPSession session) {
        // 正在加速时先停止原加速服务
        if (!VpnController.isStopped()) {
            // When a service is running, it is stopped and awaited first, so the new start reads
            // the files as they are now. A stop that does not finish in time returns 500 without
            // attempting a start.
            boolean stopped;
            if (VpnController.isStopped()) {
                stopped = true;
            } else {
                // The stop request goes to MyVpnService as an intent with stop and clearConfig
                // extras. waitUntilStopped then blocks this request thread and reports whether the
                // service stopped.
                Intent intent = new Intent(vpnController.context, MyVpnService.class);
                intent.putExtra("stop", true);
                intent.putExtra("clearConfig", true);
                vpnController.context.startService(intent);
                stopped = VpnController.waitUntilStopped();
            }
            if (!stopped) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json; charset=utf-8", 
                    RemoteApiResponse.error("停止原加速服务超时，请稍后重试"));
            }
        }
        
        // 读取代理配置
        String proxyConfig = "";
        try {
            // The line config must be present and non-empty; otherwise 400 is returned and nothing
            // is started.
            proxyConfig = FileHelper.readTextFile(context, "AppProxyConfig");
        } catch (IOException e) {
            // 文件不存在，使用空配置
        }
        
        if (TextUtils.isEmpty(proxyConfig)) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json; charset=utf-8", 
                RemoteApiResponse.error("未找到代理配置，请先配置线路"));
        }
        
        // 读取过滤配置
        int proxyMode = 0;
        String filter = "";
        boolean skipLan = false;
        // Defaults are mode 0, empty filter and skipLan false. The keys are read one after
        // another, so if proxyMode parses but skipLan throws, proxyMode keeps its parsed value
        // while the rest keep their defaults.
        try {
            String filterJson = "";
            try {
                filterJson = FileHelper.readTextFile(context, "AppProxyFilter");
            } catch (IOException e) {
                // 文件不存在，使用默认值
            }
            if (!TextUtils.isEmpty(filterJson)) {
                JsonObject filterConfig = gson.fromJson(filterJson, JsonObject.class);
                proxyMode = filterConfig.has("proxyMode") ? filterConfig.get("proxyMode").getAsInt() : 0;
                skipLan = filterConfig.has("skipLan") ? filterConfig.get("skipLan").getAsBoolean() : false;
                filter = filterConfig.has("filter") ? filterConfig.get("filter").getAsString() : "";
            }
        } catch (Exception e) {
            // 配置读取失败，使用默认值
        }
        
        // 更新配置并启动
        vpnController.updateConfig(proxyMode, proxyConfig, filter, skipLan);
        // updateConfig must run before startAndWait so the service starts with these values.
        // startAndWait blocks, and a false result becomes a 500 without a UI notification.
        if (vpnController.startAndWait()) {
            // 通知vue加速状态改变
            if (context instanceof MainActivity) {
                JsBridge jsBridge = ((MainActivity) context).jsBridge;
                if (jsBridge != null && jsBridge.webView != null && jsBridge.context instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) jsBridge.context;
                    if (mainActivity != null) {
                        // VpnStatusNotifier with true tells the front end that the service is
                        // running.
                        mainActivity.runOnUiThread(new VpnStatusNotifier(jsBridge, true));
                    }
                }
            }
            return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", 
                RemoteApiResponse.success("加速已启动"));
        } else {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json; charset=utf-8", 
                RemoteApiResponse.error("启动加速超时，请检查线路后重试"));
        }
    }
    
    /**
     * 停止加速
     */
    private Response handleStopProxy(IHTTPSession session) {
        // 检查是否未运行
        if (VpnController.isStopped()) {
            // Stopping when already stopped succeeds with 200 and sends no intent.
            return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", 
                RemoteApiResponse.success("当前未在加速中"));
        }
        
        // 发送停止指令并等待服务停止
        boolean stopped = true;
        // isStopped is checked again here; if the service stopped in the meantime, stopped stays
        // true and no intent is sent.
        if (!VpnController.isStopped()) {
            Intent intent = new Intent(vpnController.context, MyVpnService.class);
            intent.putExtra("stop", true);
            intent.putExtra("clearConfig", true);
            vpnController.context.startService(intent);
            stopped = VpnController.waitUntilStopped();
        }
        if (stopped) {
            // 通知vue加速状态改变
            if (context instanceof MainActivity) {
                JsBridge jsBridge = ((MainActivity) context).jsBridge;
                if (jsBridge != null && jsBridge.webView != null && jsBridge.context instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) jsBridge.context;
                    if (mainActivity != null) {
                        mainActivity.runOnUiThread(new VpnStatusNotifier(jsBridge, false));
                    }
                }
            }
            return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", 
                RemoteApiResponse.success("加速已停止"));
        } else {
            // On timeout the front end is not notified and the caller gets 500.
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json; charset=utf-8", 
                RemoteApiResponse.error("停止加速超时，请稍后重试"));
        }
    }
    
    /**
     * 获取已安装应用列表（带缓存）
     */
    private Response handleGetInstalledApps(IHTTPSession session) {
        try {
            // One timestamp serves both the age check and the new cache time, so the cache age
            // counts from before the list was built.
            long currentTime = System.currentTimeMillis();
            
            // 检查缓存是否有效
            if (cachedAppListJson != null && (currentTime - appListCacheTime) < APP_LIST_CACHE_DURATION) {
                // Example: a list built at time t is served from cache up to t+299999 ms; a
                // request at t+300000 rebuilds it.
                return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", cachedAppListJson);
            }
            
            // 缓存过期或不存在，重新加载
            
            // 创建JsBridge实例
            JsBridge jsBridge = new JsBridge(context, null, vpnController, null, null);
            // A throwaway JsBridge, built with nulls apart from context and vpnController,
            // produces a JSON string with success, message and a data field that itself holds JSON
            // text.
            String resultJson = jsBridge.getInstalledApps();
            
            // 解析结果
            JsonObject resultObj = gson.fromJson(resultJson, JsonObject.class);
            // A missing success field gives a NullPointerException, which the catch turns into
            // 500.
            boolean success = resultObj.get("success").getAsBoolean();
            
            if (success) {
                // 提取data字段（已经是JSON字符串）
                String dataJson = resultObj.get("data").getAsString();
                
                // 构建标准化响应并缓存
                String responseJson = RemoteApiResponse.success(gson.fromJson(dataJson, Object.class), "获取应用列表成功");
                // Only successful results are cached, so a failure is retried on the next request.
                cachedAppListJson = responseJson;
                appListCacheTime = currentTime;
                
                return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", responseJson);
            } else {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json; charset=utf-8", 
                    RemoteApiResponse.error("获取应用列表失败: " + resultObj.get("message").getAsString()));
            }
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json; charset=utf-8", 
                RemoteApiResponse.error("获取应用列表失败: " + e.getMessage()));
        }
    }
    
    /**
     * 获取局域网放行设置
     */
    private Response handleGetSkipLan(IHTTPSession session) {
        try {
            // 读取过滤配置
            JsonObject filterConfig = getCurrentFilterConfig();
            // Defaults to false when the filter config has no skipLan key.
            boolean skipLan = filterConfig.has("skipLan") ? filterConfig.get("skipLan").getAsBoolean() : false;
            
            Map<String, Object> data = new HashMap<>();
            // The map becomes the data part of RemoteApiResponse.success, giving {"skipLan":...}.
            data.put("skipLan", skipLan);
            
            return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", 
                RemoteApiResponse.success(data, "获取成功"));
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json; charset=utf-8", 
                RemoteApiResponse.error("获取失败: " + e.getMessage()));
        }
    }
    
    /**
     * 设置局域网放行
     */
    private Response handleSetSkipLan(IHTTPSession session) throws ResponseException, IOException {
        Map<String, String> files = new HashMap<>();
        // parseBody exceptions are not caught in this method; they reach serve's catch and become
        // 500 rather than 400.
        session.parseBody(files);
        String postData = files.get("postData");
        
        if (TextUtils.isEmpty(postData)) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json; charset=utf-8", 
                RemoteApiResponse.error("请求体不能为空"));
        }
        
        try {
            JsonObject config = gson.fromJson(postData, JsonObject.class);
            
            // A missing key gives 400. getAsBoolean parses a string value, so "true" gives true
            // and other strings false; an array or object throws and ends in the 400 catch.
            if (!config.has("skipLan")) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json; charset=utf-8", 
                    RemoteApiResponse.error("缺少skipLan参数"));
            }
            
            boolean skipLan = config.get("skipLan").getAsBoolean();
            
            // 读取现有配置并更新
            JsonObject filterConfig = getCurrentFilterConfig();
            // Read-modify-write of AppProxyFilter, so proxyMode, filter and autoProxy keep their
            // stored values.
            filterConfig.addProperty("skipLan", skipLan);
            
            // 保存配置
            saveFilterConfig(filterConfig);
            
            // 通知前端设置改变
            if (context instanceof MainActivity) {
                JsBridge jsBridge = ((MainActivity) context).jsBridge;
                if (jsBridge != null && jsBridge.webView != null && jsBridge.context instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) jsBridge.context;
                    if (mainActivity != null) {
                        // SettingChangedTask receives the key name and new value so the front end
                        // can update just that setting.
                        mainActivity.runOnUiThread(new SettingChangedTask(jsBridge, "skipLan", skipLan));
                    }
                }
            }
            
            return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", 
                RemoteApiResponse.success("设置成功，如正在加速中需要重新加速才会生效"));
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json; charset=utf-8", 
                RemoteApiResponse.error("设置失败: " + e.getMessage()));
        }
    }
    
    /**
     * 获取智能加速设置
     */
    private Response handleGetAutoProxy(IHTTPSession session) {
        try {
            JsonObject config = getCurrentFilterConfig();
            // Defaults to false when absent; the value is only stored here, and this handler
            // starts nothing.
            boolean autoProxy = config.has("autoProxy") ? config.get("autoProxy").getAsBoolean() : false;
            
            Map<String, Object> data = new HashMap<>();
            data.put("autoProxy", autoProxy);
            
            return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", 
                RemoteApiResponse.success(data, "获取成功"));
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json; charset=utf-8", 
                RemoteApiResponse.error("获取失败: " + e.getMessage()));
        }
    }
    
    /**
     * 设置智能加速
     */
    private Response handleSetAutoProxy(IHTTPSession session) throws ResponseException, IOException {
        Map<String, String> files = new HashMap<>();
        session.parseBody(files);
        String postData = files.get("postData");
        
        if (TextUtils.isEmpty(postData)) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json; charset=utf-8", 
                RemoteApiResponse.error("请求体不能为空"));
        }
        
        try {
            JsonObject config = gson.fromJson(postData, JsonObject.class);
            
            if (!config.has("autoProxy")) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json; charset=utf-8", 
                    RemoteApiResponse.error("缺少autoProxy参数"));
            }
            
            boolean autoProxy = config.get("autoProxy").getAsBoolean();
            
            // 读取现有配置并更新
            JsonObject filterConfig = getCurrentFilterConfig();
            // Only autoProxy changes, and the other filter keys are written back unchanged.
            filterConfig.addProperty("autoProxy", autoProxy);
            
            // 保存配置
            saveFilterConfig(filterConfig);
            
            // 通知前端设置改变
            if (context instanceof MainActivity) {
                JsBridge jsBridge = ((MainActivity) context).jsBridge;
                if (jsBridge != null && jsBridge.webView != null && jsBridge.context instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) jsBridge.context;
                    if (mainActivity != null) {
                        mainActivity.runOnUiThread(new SettingChangedTask(jsBridge, "autoProxy", autoProxy));
                    }
                }
            }
            
            return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", 
                RemoteApiResponse.success("设置成功，下次启动时自动开始加速"));
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json; charset=utf-8", 
                RemoteApiResponse.error("设置失败: " + e.getMessage()));
        }
    }
    
    /**
     * 获取代理模式设置
     */
    private Response handleGetProxyMode(IHTTPSession session) {
        try {
            JsonObject config = getCurrentFilterConfig();
            int proxyMode = config.has("proxyMode") ? config.get("proxyMode").getAsInt() : 0;
            String filter = config.has("filter") ? config.get("filter").getAsString() : "";
            
            Map<String, Object> data = new HashMap<>();
            // Only mode 1 adds whitelist and only mode 2 adds blacklist. The stored filter is
            // split on single spaces, so "a b" gives ["a","b"] and an empty filter gives an empty
            // array. Mode 0 or any other stored number returns no list.
            data.put("proxyMode", proxyMode);
            
            // 根据模式返回相应的列表
            if (proxyMode == 1) {
                // 白名单模式：返回白名单列表
                data.put("whitelist", TextUtils.isEmpty(filter) ? new String[0] : filter.split(" "));
            } else if (proxyMode == 2) {
                // 黑名单模式：返回黑名单列表
                data.put("blacklist", TextUtils.isEmpty(filter) ? new String[0] : filter.split(" "));
            }
            
            return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", 
                RemoteApiResponse.success(data, "获取成功"));
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json; charset=utf-8", 
                RemoteApiResponse.error("获取失败: " + e.getMessage()));
        }
    }
    
    /**
     * 设置代理模式
     */
    private Response handleSetProxyMode(IHTTPSession session) throws ResponseException, IOException {
        Map<String, String> files = new HashMap<>();
        session.parseBody(files);
        String postData = files.get("postData");
        
        if (TextUtils.isEmpty(postData)) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json; charset=utf-8", 
                RemoteApiResponse.error("请求体不能为空"));
        }
        
        try {
            JsonObject config = gson.fromJson(postData, JsonObject.class);
            
            if (!config.has("proxyMode")) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json; charset=utf-8", 
                    RemoteApiResponse.error("缺少proxyMode参数"));
            }
            
            // getAsInt accepts numbers and numeric strings; non-numeric values throw and give 400.
            int proxyMode = config.get("proxyMode").getAsInt();
            
            // 验证proxyMode值（0-2）
            if (proxyMode < 0 || proxyMode > 2) {
                // Only 0, 1 and 2 are accepted; out-of-range values are rejected before anything
                // is read or written.
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json; charset=utf-8", 
                    RemoteApiResponse.error("proxyMode必须为0(全局)、1(白名单)或2(黑名单)"));
            }
            
            // 根据proxyMode处理不同的参数
            String filter = "";
            // The list is joined with single spaces, for example ["com.a","com.b"] gives "com.a
            // com.b". An empty array stores an empty filter, and non-string or nested elements
            // throw and give 400.
            if (proxyMode == 1) {
                // 白名单模式
                if (!config.has("whitelist")) {
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json; charset=utf-8", 
                        RemoteApiResponse.error("白名单模式需要提供whitelist参数"));
                }
                // 将白名单数组转换为空格分隔的字符串
                StringBuilder whitelistStr = new StringBuilder();
                config.getAsJsonArray("whitelist").forEach(element -> {
                    if (whitelistStr.length() > 0) {
                        whitelistStr.append(" ");
                    }
                    whitelistStr.append(element.getAsString());
                });
                filter = whitelistStr.toString();
            } else if (proxyMode == 2) {
                // 黑名单模式
                if (!config.has("blacklist")) {
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json; charset=utf-8", 
                        RemoteApiResponse.error("黑名单模式需要提供blacklist参数"));
                }
                // 将黑名单数组转换为空格分隔的字符串
                StringBuilder blacklistStr = new StringBuilder();
                config.getAsJsonArray("blacklist").forEach(element -> {
                    if (blacklistStr.length() > 0) {
                        blacklistStr.append(" ");
                    }
                    blacklistStr.append(element.getAsString());
                });
                filter = blacklistStr.toString();
            }
            // proxyMode == 0时，filter保持为空字符串
            
            // 读取现有配置并更新
            JsonObject filterConfig = getCurrentFilterConfig();
            filterConfig.addProperty("proxyMode", proxyMode);
            // Mode 0 stores an empty filter, which erases any previously saved list.
            filterConfig.addProperty("filter", filter);
            
            // 保存配置
            saveFilterConfig(filterConfig);
            
            // 通知前端设置改变
            if (context instanceof MainActivity) {
                JsBridge jsBridge = ((MainActivity) context).jsBridge;
                if (jsBridge != null && jsBridge.webView != null && jsBridge.context instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) jsBridge.context;
                    if (mainActivity != null) {
                        // ProxyModeNotifier passes only the new mode number to the front end.
                        mainActivity.runOnUiThread(new ProxyModeNotifier(jsBridge, proxyMode));
                    }
                }
            }
            
            return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", 
                RemoteApiResponse.success("设置成功，如正在加速中需要重新加速才会生效"));
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json; charset=utf-8", 
                RemoteApiResponse.error("设置失败: " + e.getMessage()));
        }
    }
    
    /**
     * 获取加速状态
     */
    private Response handleGetVpnStatus(IHTTPSession session) {
        try {
            // 同步读取服务和引擎状态
            boolean isRunning = false;
            if (MyVpnService.isRunning) {
                // 再检查引擎是否已完全启动
                boolean engineStarted = false;
                try {
                    // Running means the service flag is set and the engine also reports started.
                    // Both Exceptions and Errors from Engine.isStarted are swallowed and counted
                    // as not running.
                    engineStarted = Engine.isStarted();
                } catch (Exception e) {

                } catch (Error e) {

                }
                if (engineStarted) {
                    isRunning = true;
                }
            }
            
            // 构建返回数据
            Map<String, Object> data = new HashMap<>();
            // The reply holds only the running flag, and the message text is chosen from the same
            // value.
            data.put("running", isRunning);
            
            String message = isRunning ? "加速服务正在运行" : "加速服务已停止";
            
            return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", 
                RemoteApiResponse.success(data, message));
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json; charset=utf-8", 
                RemoteApiResponse.error("获取状态失败: " + e.getMessage()));
        }
    }

    /**
     * 获取当前过滤配置
     */
    private JsonObject getCurrentFilterConfig() {
        String filterJson = "";
        try {
            // Shared by every settings handler. A missing or empty file gives a default object
            // with all four keys, so getters can report defaults and setters add to a full object.
            filterJson = FileHelper.readTextFile(context, "AppProxyFilter");
        } catch (IOException e) {
            // 文件不存在，使用空配置
        }
        
        if (TextUtils.isEmpty(filterJson)) {
            JsonObject defaultConfig = new JsonObject();
            defaultConfig.addProperty("proxyMode", 0);
            defaultConfig.addProperty("skipLan", false);
            defaultConfig.addProperty("filter", "");
            defaultConfig.addProperty("autoProxy", false);
            return defaultConfig;
        }
        
        // Invalid JSON in the file throws JsonSyntaxException to the caller; the getters then
        // answer 500 and the setters 400.
        return gson.fromJson(filterJson, JsonObject.class);
    }
    
    /**
     * 保存过滤配置
     */
    private void saveFilterConfig(JsonObject config) throws IOException {
        // The whole object is written back and replaces the file contents.
        String configJson = gson.toJson(config);
        FileHelper.writeTextFile(context, "AppProxyFilter", configJson);
    }
    
    /**
     * 启动服务器
     */
    public void startServer() throws IOException {
        // Uses NanoHTTPD's standard socket read timeout with non-daemon threads; a port that is
        // already in use surfaces as the IOException.
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
    }
    
    /**
     * 停止服务器
     */
    public void stopServer() {
        // Clearing both app list caches after stopping means a restarted server builds a fresh
        // list on its first /api/apps request.
        stop();
        // 清除应用列表缓存
        clearAppListCache();
    }
}
