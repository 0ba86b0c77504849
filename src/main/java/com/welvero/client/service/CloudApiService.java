/*
 * Resolves the cloud service address once, posts the user's tokens to the port-mapping endpoint,
 * and turns the JSON reply into a CloudApiResult. Every HTTP call runs on a shared static pool of
 * daemon threads while the caller waits with a fixed timeout, so a slow server costs the caller at
 * most that wait. A successful reply with data is written to the PortMappingCache singleton before
 * the result is returned. testConnection posts to the same endpoint with an empty token list and
 * treats any non-null reply as reachable.
 */
package com.welvero.client.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvero.client.cache.PortMappingCache;
import com.welvero.client.model.PortMappingRecord;
import com.welvero.client.model.PortMappingResponse;
import com.welvero.client.util.HttpClientUtil;
import com.welvero.client.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 云服务API调用服务
 * 负责调用云服务API获取端口映射数据
 */
public class CloudApiService {

    private static final Logger log = LoggerFactory.getLogger(CloudApiService.class);

    /**
     * Fixed at construction. It is the endpoint base whenever the caller names no other address,
     * and that base is sent in the request body and handed to the cache with the records.
     */
    private final String cloudServerUrl;
    private final HttpClientUtil httpClient;
    private final ObjectMapper objectMapper;


    // 独立的守护线程池，与业务线程隔离
    private static final java.util.concurrent.ExecutorService API_EXECUTOR =
            java.util.concurrent.Executors.newCachedThreadPool(r -> {
                // The pool is static, so every instance shares it. A cached pool reuses idle
                // threads and creates a new one whenever none is free.
                Thread t = new Thread(r, "cloud-api-caller");
                // Daemon threads do not keep the JVM alive, so a call still in flight at exit does
                // not block shutdown.
                t.setDaemon(true);
                return t;
            });

    // API调用结果
    public static class CloudApiResult {
        private final boolean success;
        private final String message;
        private final List<PortMappingRecord> portMappings;
        private final String cloudServerUrl;
        private final List<String> tokens;

        /**
         * Immutable value; only the two factories below build it.
         */
        private CloudApiResult(boolean success, String message,
                               List<PortMappingRecord> portMappings,
                               String cloudServerUrl, List<String> tokens) {
            this.success = success;
            this.message = message;
            this.portMappings = portMappings;
            this.cloudServerUrl = cloudServerUrl;
            this.tokens = tokens;
        }

        public static CloudApiResult success(List<PortMappingRecord> portMappings,
                                             String cloudServerUrl, List<String> tokens) {
            return new CloudApiResult(true, null, portMappings, cloudServerUrl, tokens);
        }

        public static CloudApiResult failure(String message) {
            // A failure carries an empty mapping list, so callers can iterate getPortMappings
            // without a null check, but the URL and tokens are null.
            return new CloudApiResult(false, message, Collections.emptyList(), null, null);
        }

        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
        public List<PortMappingRecord> getPortMappings() { return portMappings; }
        public String getCloudServerUrl() { return cloudServerUrl; }
        public List<String> getTokens() { return tokens; }
    }

    // 默认云服务地址（兜底，实际值由 resolveCloudUrl() 在初始化时确定）
    private static final String DEFAULT_CLOUD_URL = "https://frp-uat.example";

    /**
     * 确定云服务地址，优先级：
     *   1. 运行时系统属性 -Dcloud.server.url=<url>
     *   2. classpath 根目录下的 app.properties 文件
     *   3. 兜底默认值 DEFAULT_CLOUD_URL
     */
    public static String resolveCloudUrl() {
        // 1. 系统属性优先（-Dcloud.server.url=...）
        String runtimeUrl = System.getProperty("cloud.server.url");
        // A non-empty system property wins outright; the properties file is never read in that
        // case.
        if (runtimeUrl != null && !runtimeUrl.isEmpty()) {
            return runtimeUrl.trim();
        }

        // 2. 读取 classpath 中的 app.properties
        try (java.io.InputStream is =
                     CloudApiService.class.getClassLoader().getResourceAsStream("app.properties")) {
            // A missing resource gives a null stream. It falls through to the default, and so does
            // an IOException while loading, which the empty catch swallows.
            if (is != null) {
                java.util.Properties props = new java.util.Properties();
                props.load(is);
                String packagedUrl = props.getProperty("cloud.server.url");
                if (packagedUrl != null && !packagedUrl.isEmpty()) {
                    return packagedUrl.trim();
                }
            }
        } catch (java.io.IOException ignored) {}

        // 3. 兜底默认值
        return DEFAULT_CLOUD_URL;
    }

    public CloudApiService(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        this.httpClient = new HttpClientUtil(objectMapper);
        // Resolved only here, so later changes to the system property have no effect on an
        // existing instance.
        this.cloudServerUrl = resolveCloudUrl();
        LogUtil.info(log, "CloudApiService 初始化完成，云端地址: {}", cloudServerUrl);
    }

    /**
     * 请求端口映射数据
     * 在独立线程中执行 HTTP 调用，调用线程最多等待 8 秒
     *
     * @param tokens 用户token列表
     * @return API调用结果
     */
    public CloudApiResult requestPortMappings(List<String> tokens) {
        return requestPortMappings(tokens, cloudServerUrl);
    }

    /**
     * 向指定的云端地址请求端口映射数据
     *
     * @param tokens    用户token列表
     * @param serverUrl 云端服务器地址
     * @return API调用结果
     */
    public CloudApiResult requestPortMappings(List<String> tokens, String serverUrl) {
        // Null or empty input returns a failure without any HTTP call or thread hand-off.
        if (tokens == null || tokens.isEmpty()) {
            LogUtil.warn(log, "tokens为空，跳过云端API调用");
            return CloudApiResult.failure("tokens为空");
        }

        // 在独立线程中执行 HTTP 调用
        java.util.concurrent.FutureTask<CloudApiResult> task =
                new java.util.concurrent.FutureTask<>(() -> doRequestPortMappings(tokens, serverUrl));
        API_EXECUTOR.execute(task);
        // The caller blocks for at most 8 seconds. On timeout, cancel(true) interrupts the worker
        // thread and the caller gets a failure result instead of the late reply.
        try {
            // 最多等待 8 秒，超时直接放弃
            return task.get(8, java.util.concurrent.TimeUnit.SECONDS);
        } catch (java.util.concurrent.TimeoutException e) {
            task.cancel(true);
            LogUtil.error(log, "云端API调用超时（8秒），已取消");
            return CloudApiResult.failure("云端API调用超时");
        } catch (Exception e) {
            // doRequestPortMappings already turns its own exceptions into failure results, so this
            // branch only sees interruption of the waiting thread or anything thrown outside that
            // catch.
            LogUtil.error(log, "云端API调用异常: {}", e.getMessage());
            return CloudApiResult.failure("云端API调用异常: " + e.getMessage());
        }
    }

    private CloudApiResult doRequestPortMappings(List<String> tokens, String serverUrl) {
        try {
            LogUtil.info(log, "云端服务器地址: {}", serverUrl);
            String apiUrl = serverUrl + "/api/app/port-mapping/load-by-tokens";
            LogUtil.debug(log, "调用云端API: {}", apiUrl);

            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put("tokens", tokens);
            // The body holds two keys: tokens, holding the caller's list, and cloudServerUrl,
            // holding the resolved base address.
            requestBody.put("cloudServerUrl", serverUrl);

            LogUtil.info(log, "发送请求到云端API，token数量: {}", tokens.size());

            String responseJson = httpClient.postForString(apiUrl, requestBody);
            // A reply that cannot be parsed throws here and falls through to the catch below as a
            // failure result.
            PortMappingResponse response = objectMapper.readValue(responseJson, PortMappingResponse.class);

            if (response.isSuccess()) {
                LogUtil.info(log, "云端API调用成功");
                List<PortMappingRecord> records = response.getData();
                // Only a null data field is a failure. An empty list counts as success and is
                // still written to the cache.
                if (records != null) {
                    LogUtil.info(log, "成功获取端口映射数据，共 {} 条记录", records.size());
                    // Caching happens before the result is built. saveToCache swallows its own
                    // errors, so a cache failure never turns a success into a failure.
                    saveToCache(records, tokens, serverUrl);
                    return CloudApiResult.success(records, serverUrl, tokens);
                } else {
                    LogUtil.warn(log, "云端API返回成功但数据为空");
                    return CloudApiResult.failure("云端API返回成功但数据为空");
                }
            } else {
                String msg = response.getMessage() != null ? response.getMessage() : "未知错误";
                LogUtil.error(log, "云端API调用失败: {}", msg);
                return CloudApiResult.failure("云端API调用失败: " + msg);
            }
        } catch (Exception e) {
            LogUtil.error(log, "调用云端API时发生异常", e);
            return CloudApiResult.failure("调用云端API时发生异常: " + e.getMessage());
        }
    }

    /**
     * 将数据保存到缓存
     */
    private void saveToCache(List<PortMappingRecord> records, List<String> tokens, String serverUrl) {
        try {
            // Records, tokens and the server URL go to the cache together, so it always holds the
            // URL the records were fetched from.
            PortMappingCache.getInstance().updatePortMappings(records, tokens, serverUrl);
            LogUtil.info(log, "端口映射数据已保存到缓存");
        } catch (Exception e) {
            LogUtil.error(log, "保存数据到缓存时发生异常", e);
        }
    }

    /**
     * 测试云端API连接性（发送空 tokens 请求到真实接口地址）
     * 在独立线程中执行，避免 HTTP 阻塞调用线程，超时 5 秒
     *
     * @return true 表示服务可达，false 表示不可达
     */
    public boolean testConnection() {
        // Reachability means only that postForString returned non-null within the wait. Any
        // exception inside it surfaces from get as an ExecutionException and yields false.
        java.util.concurrent.FutureTask<Boolean> task = new java.util.concurrent.FutureTask<>(() -> {
            String testUrl = cloudServerUrl + "/api/app/port-mapping/load-by-tokens";
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put("tokens", new ArrayList<>());
            requestBody.put("cloudServerUrl", cloudServerUrl);
            String response = httpClient.postForString(testUrl, requestBody);
            // 能收到响应（哪怕是空数据）即认为可达
            return response != null;
        });
        API_EXECUTOR.execute(task);
        try {
            // Unlike requestPortMappings, a timeout here does not cancel the task, so the request
            // keeps running on its pool thread until the HTTP call returns.
            return task.get(5, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) {
            LogUtil.warn(log, "测试云端API连接失败: {}", e.getMessage());
            return false;
        }
    }
}
