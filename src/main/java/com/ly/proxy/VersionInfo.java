/*
 * Plain holder of the current version, the latest-version JSON (both empty at first), an executor
 * and a separate lock object.
 */
package com.ly.proxy;

import java.util.concurrent.ScheduledExecutorService;

/**
 * 版本信息：当前版本与最新版本 JSON，JsBridge.getVersionInfo 读取
 */
public final class VersionInfo {

    public final Object lock = new Object();
    public String version = "";
    public String info = "";
    public ScheduledExecutorService executor;
}
