/*
 * Proxies the frontend's version check to the cloud server by reading the clientVersion query
 * parameter and sending a GET to the cloud's check endpoint. A 2xx body is passed through
 * unchanged. Blank or placeholder versions are answered locally with upgradeAvailable false.
 * Non-2xx replies and every failure become a JSON object with success false, upgradeAvailable
 * false and a message, so the frontend always gets the same fields. One HttpClient and one cloud
 * base URL, fixed at construction, are shared by all requests.
 */
package com.welvero.client.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvero.client.service.CloudApiService;
import com.welvero.client.util.LogUtil;

import io.javalin.http.Context;

import java.net.ConnectException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 版本检测代理控制器
 * <p>
 * 通过本地后端代理转发云端版本检测接口，返回结果给前端。
 */
public class VersionCheckController {

    private static final Logger log = LoggerFactory.getLogger(VersionCheckController.class);

    private final String cloudServerUrl;
    private final ObjectMapper objectMapper;
    /**
     * Reused for every call; its 5 second connect timeout covers only opening the connection,
     * while each request also sets its own 8 second overall timeout.
     */
    private final HttpClient httpClient;

    public VersionCheckController(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .build();
        // The URL is resolved once and kept in a final field, so this controller never picks up
        // later changes.
        this.cloudServerUrl = CloudApiService.resolveCloudUrl();
        LogUtil.info(log, ">>>>> VersionCheckController 初始化完成，云端地址: {} <<<<<", cloudServerUrl);
    }

    /**
     * 代理请求云端版本检测接口，返回升级信息
     */
    public void checkVersion(Context ctx) {
        String clientVersion = ctx.queryParam("clientVersion");
        String remoteIp = ctx.ip();

        LogUtil.info(log, ">>>>> [版本检查] 收到前端请求，clientVersion={}, remoteIp={} <<<<<",
                clientVersion != null ? clientVersion : "null", remoteIp);

        // A missing or blank version counts as success with no upgrade, not as an error.
        if (clientVersion == null || clientVersion.trim().isEmpty()) {
            LogUtil.info(log, ">>>>> [版本检查] clientVersion 为空，跳过检查 <<<<<");
            ctx.json(Map.of("success", true, "upgradeAvailable", false));
            return;
        }

        // The trimmed value is both checked and sent, so " 1.2.0 " goes out as "1.2.0".
        clientVersion = clientVersion.trim();

        // 防御：如果 clientVersion 本身就是占位符未编译注入，跳过检查
        if (clientVersion.contains("${")) {
            LogUtil.info(log, ">>>>> [版本检查] 版本号未编译注入（含占位符），跳过检查: {} <<<<<", clientVersion);
            ctx.json(Map.of("success", true, "upgradeAvailable", false));
            return;
        }

        long startTime = System.currentTimeMillis();
        try {
            // Encoding stops characters such as '+' or '&' from changing the query; for example
            // "1.0+beta" is sent as "1.0%2Bbeta".
            String encodedVersion = URLEncoder.encode(clientVersion, StandardCharsets.UTF_8);
            String targetUrl = cloudServerUrl + "/api/app/version/check?clientVersion=" + encodedVersion;
            LogUtil.info(log, ">>>>> [版本检查] 开始代理请求到远端，targetUrl={} <<<<<", targetUrl);

            // If the joined string is not a valid URI, URI.create throws IllegalArgumentException,
            // which ends up in the final catch.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(targetUrl))
                    .GET()
                    .timeout(Duration.ofSeconds(8))
                    .build();

            // This blocks the handler thread until the reply arrives or the 8 second request
            // timeout expires.
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            long elapsed = System.currentTimeMillis() - startTime;
            String responseBody = response.body();

            LogUtil.info(log, ">>>>> [版本检查] 远端响应 status={}, elapsed={}ms, body={} <<<<<",
                    response.statusCode(), elapsed, responseBody);

            // Only 2xx bodies pass through, and they are neither parsed nor checked; the content
            // type is set explicitly because ctx.result writes the raw string.
            if (response.statusCode() >= 200 && response.statusCode() < 300) {
                // 透传远端 JSON 响应
                ctx.contentType("application/json; charset=utf-8");
                ctx.result(responseBody);
                LogUtil.info(log, ">>>>> [版本检查] 代理成功，已透传响应到前端 <<<<<");
            } else {
                LogUtil.warn(log, ">>>>> [版本检查] 远端返回异常 status={}, body={} <<<<<",
                        response.statusCode(), responseBody);
                // 远端异常时返回默认"无可用更新"
                ctx.json(Map.of("success", false, "upgradeAvailable", false, "message", "远程版本检查服务暂时不可用"));
            }

        } catch (HttpConnectTimeoutException e) {
            // HttpConnectTimeoutException extends HttpTimeoutException, so it must be caught
            // first, or a connect timeout would be reported as a request timeout.
            LogUtil.warn(log, ">>>>> [版本检查] 连接远端超时（8秒）: {} <<<<<", e.getMessage());
            ctx.json(Map.of("success", false, "upgradeAvailable", false, "message", "连接远程版本检查服务超时"));
        } catch (ConnectException e) {
            LogUtil.error(log, ">>>>> [版本检查] 连接被拒绝，cloudServerUrl={}, error={} <<<<<", cloudServerUrl, e.getMessage());
            ctx.json(Map.of("success", false, "upgradeAvailable", false, "message", "无法连接远程版本检查服务: " + cloudServerUrl));
        } catch (HttpTimeoutException e) {
            // Reached when the connection opened but the full response did not arrive within the
            // request timeout.
            LogUtil.warn(log, ">>>>> [版本检查] 请求远端超时: {} <<<<<", e.getMessage());
            ctx.json(Map.of("success", false, "upgradeAvailable", false, "message", "远程版本检查请求超时"));
        } catch (Exception e) {
            // This catches everything else, such as an invalid target URI, and repeats the
            // exception message to the frontend.
            LogUtil.error(log, ">>>>> [版本检查] 代理异常: {} <<<<<", e.getMessage(), e);
            ctx.json(Map.of("success", false, "upgradeAvailable", false, "message", "版本检查服务异常: " + e.getMessage()));
        }
    }
}
