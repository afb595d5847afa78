/*
 * Parses a proxy config JSON string with Gson and returns either an error message or a normalized
 * copy of the object. Checks run in a fixed order and the first failure wins: non-empty text, a
 * JSON object, type/ip/user/pass neither object nor array, a supported type, a non-blank ip, and
 * an integer port in 1-65535. On success type is trimmed and lower-cased, ip is trimmed, user and
 * pass are trimmed or set to empty strings, and port is left as given.
 */
package com.ly.proxy;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.Arrays;
import java.util.List;

public class ProxyConfigValidator {
    private static final Gson gson = new Gson();
    /**
     * Compared after trimming and lower-casing, so " SOCKS5 " passes as socks5.
     */
    private static final List<String> VALID_TYPES = 
        Arrays.asList("socks5", "http", "https", "ssly");

    /**
     * 校验结果类
     */
    public static class ValidationResult {
        /**
         * The factories set valid true only with a config and no message, and false only with a
         * message and no config.
         */
        public final boolean valid;
        public final String errorMessage;
        public final JsonObject config;

        private ValidationResult(boolean valid, String errorMessage, JsonObject config) {
            this.valid = valid;
            this.errorMessage = errorMessage;
            this.config = config;
        }

        public static ValidationResult error(String message) {
            return new ValidationResult(false, message, null);
        }

        public static ValidationResult success(JsonObject config) {
            return new ValidationResult(true, null, config);
        }
    }

    /**
     * 校验线路配置JSON
     * @param configStr 配置JSON字符串
     * @return 校验结果
     */
    public static ValidationResult validate(String configStr) {
        // 检查配置字符串是否为空
        if (TextUtils.isEmpty(configStr)) {
            return ValidationResult.error("配置不能为空");
        }

        // 解析JSON
        JsonObject json;
        try {
            json = gson.fromJson(configStr, JsonObject.class);
            // Gson returns null when the text holds no JSON value, such as whitespace only.
            if (json == null) {
                return ValidationResult.error("配置解析失败");
            }
        } catch (JsonSyntaxException e) {
            return ValidationResult.error("配置JSON格式错误: " + e.getMessage());
        }

        // type、ip、user、pass 须为字符串，不能是对象或数组
        for (String key : new String[]{"type", "ip", "user", "pass"}) {
            // Checked up front so the getAsString calls below cannot fail on these keys; numbers
            // and booleans pass and are read as their text.
            if (json.has(key) && (json.get(key).isJsonObject() || json.get(key).isJsonArray())) {
                return ValidationResult.error("参数" + key + "格式错误，必须为字符串");
            }
        }

        // 校验type字段
        if (!json.has("type") || json.get("type").isJsonNull()) {
            return ValidationResult.error("缺少线路类型(type)参数");
        }
        String type = json.get("type").getAsString().trim().toLowerCase();
        if (TextUtils.isEmpty(type)) {
            return ValidationResult.error("线路类型不能为空");
        }
        if (!VALID_TYPES.contains(type)) {
            return ValidationResult.error("不支持的线路类型: " + type + "，仅支持: " + TextUtils.join(", ", VALID_TYPES));
        }
        // 更新type为小写字符串
        json.addProperty("type", type);

        // 校验ip字段
        if (!json.has("ip") || json.get("ip").isJsonNull()) {
            return ValidationResult.error("缺少IP地址(ip)参数");
        }
        String ip = json.get("ip").getAsString().trim();
        if (TextUtils.isEmpty(ip)) {
            return ValidationResult.error("IP地址不能为空");
        }
        // 更新ip为字符串
        json.addProperty("ip", ip);

        // 校验port字段
        if (!json.has("port") || json.get("port").isJsonNull()) {
            return ValidationResult.error("缺少端口(port)参数");
        }
        int port;
        try {
            // Gson also converts a numeric string, so "8080" is accepted; any value it cannot
            // convert gives the format error.
            port = json.get("port").getAsInt();
        } catch (Exception e) {
            return ValidationResult.error("端口格式错误，必须为整数");
        }
        if (port < 1 || port > 65535) {
            return ValidationResult.error("端口号无效，必须在1-65535之间，当前值: " + port);
        }

        // 校验user字段（可选，缺失或为null时置为空字符串）
        if (json.has("user")) {
            if (json.get("user").isJsonNull()) {
                // A JSON null is replaced with an empty string, the same as a missing key below.
                json.addProperty("user", "");
            } else {
                String user = json.get("user").getAsString().trim();
                json.addProperty("user", user);
            }
        } else {
            json.addProperty("user", "");
        }

        // 校验pass字段（可选，缺失或为null时置为空字符串）
        if (json.has("pass")) {
            if (json.get("pass").isJsonNull()) {
                json.addProperty("pass", "");
            } else {
                String pass = json.get("pass").getAsString().trim();
                json.addProperty("pass", pass);
            }
        } else {
            json.addProperty("pass", "");
        }

        return ValidationResult.success(json);
    }
}
