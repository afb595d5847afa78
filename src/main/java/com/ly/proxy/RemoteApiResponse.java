/*
 * Builds the JSON reply text for the remote API. Each factory wraps a success flag, optional data
 * and a message in a private instance and serializes it with Gson, which leaves out fields that
 * are null, such as data in error replies.
 */
package com.ly.proxy;

import com.google.gson.Gson;

public class RemoteApiResponse {
    private static final Gson gson = new Gson();

    private boolean success;
    private Object data;
    private String message;

    private RemoteApiResponse(boolean success, Object data, String message) {
        this.success = success;
        this.data = data;
        this.message = message;
    }

    public static String success(Object data, String message) {
        return gson.toJson(new RemoteApiResponse(true, data, message));
    }

    public static String success(String message) {
        return success(null, message);
    }

    public static String error(String message) {
        return gson.toJson(new RemoteApiResponse(false, null, message));
    }

    public static String invalidPassword() {
        return error("管理密码验证失败，请检查密码是否正确");
    }

    public static String apiDisabled() {
        return error("未开启Api接口，请在设置中启用");
    }

    public static String invalidConfig(String reason) {
        // The reason is appended to a fixed prefix; a null reason is printed as the text null.
        return error("配置无效: " + reason);
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
